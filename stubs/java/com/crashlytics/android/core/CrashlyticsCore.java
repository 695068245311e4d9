// Stand-in for CrashlyticsCore (crashlytics-core): not served here; keeps the crash listener, marks an uncaught crash in a file and tells the listener about it on the next start.
package com.crashlytics.android.core;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    static final String CRASH_MARKER = "crashlytics_crash_marker";

    private final CrashlyticsListener listener;
    private final Map<String, String> keys = new HashMap<String, String>();

    CrashlyticsCore(CrashlyticsListener listener) {
        this.listener = listener;
    }

    public static class Builder {
        private CrashlyticsListener listener;

        public Builder listener(CrashlyticsListener listener) {
            this.listener = listener;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(listener);
        }
    }

    public CrashlyticsListener getListener() {
        return listener;
    }

    public synchronized void setString(String key, String value) {
        // Values are kept only in memory here, while the real kit attaches these keys to crash
        // reports.
        keys.put(key, value);
    }

    public synchronized String getString(String key) {
        return keys.get(key);
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android.crashlytics-core";
    }

    /** Started by the Crashlytics kit that holds this core. */
    public void onStartFromKit(Context context) {
        onStart(context);
    }

    @Override
    protected void onStart(Context context) {
        final File marker = new File(context.getFilesDir(), CRASH_MARKER);

        if (marker.exists()) {
            marker.delete();
            if (listener != null)
                listener.crashlyticsDidDetectCrashDuringPreviousExecution();
        }

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    // Only an empty marker file is written here, while the real kit also saves a
                    // crash report and uploads it later.
                    marker.createNewFile();
                } catch (IOException e) {
                    // nothing more can be done here
                }
                if (previous != null)
                    previous.uncaughtException(thread, ex);
            }
        });
    }
}
