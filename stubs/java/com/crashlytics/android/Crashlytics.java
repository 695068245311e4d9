// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics): not served here; the kit that holds a CrashlyticsCore, started by Fabric.with.
package com.crashlytics.android;

import android.content.Context;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }

    /** The kit Fabric started, or null before Fabric.with. */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static void setString(String key, String value) {
        Crashlytics instance = getInstance();
        // Before Fabric.with, this stub silently ignores the key, unlike Crashlytics, which throws
        // IllegalStateException when setString is called without an initialized kit.
        if (instance != null)
            instance.core.setString(key, value);
    }

    @Override
    public String getVersion() {
        return core.getVersion();
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    protected void onStart(Context context) {
        core.onStartFromKit(context);
    }
}
