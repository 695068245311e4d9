// Stand-in for Crashlytics' CrashlyticsListener (crashlytics-core): not served here.
package com.crashlytics.android.core;

public interface CrashlyticsListener {

    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
