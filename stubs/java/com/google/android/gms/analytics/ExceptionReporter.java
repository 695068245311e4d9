// Stand-in for Google Analytics' ExceptionReporter (play-services-analytics-impl): not served here; sends a fatal exception hit, then passes the crash on.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler originalHandler;

    /**
     * This stub ignores the context, while the real reporter uses it to build the exception
     * description.
     */
    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        this.tracker = tracker;
        this.originalHandler = originalHandler;
    }

    public Thread.UncaughtExceptionHandler getDefaultHandler() {
        return originalHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String description = throwable.getClass().getSimpleName()
                + (throwable.getMessage() != null ? " (" + throwable.getMessage() + ")" : "")
                + " (@" + thread.getName() + ")";
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(true).build());

        if (originalHandler != null)
            originalHandler.uncaughtException(thread, throwable);
    }
}
