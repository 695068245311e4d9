// Stand-in for FirebaseAnalytics (firebase-analytics): not served here; keeps logged events, the current screen and user properties locally.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<Object[]> events = new ArrayList<Object[]>();  // {name, params}
    private final Map<String, String> userProperties = new HashMap<String, String>();
    private String currentScreen;
    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!collectionEnabled)
            return;
        // Events are only kept in memory here, while the real library checks event names and
        // uploads the events.
        events.add(new Object[] { name, params == null ? new Bundle() : new Bundle(params) });
        Log.d("FA", "Logging event: " + name + ", " + params);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        // The activity and class override are ignored and any thread may call this, while the real
        // method works only on the main thread.
        currentScreen = screenName;
        Log.d("FA", "Setting current screen to " + screenName);
    }

    public synchronized void setUserProperty(String name, String value) {
        if (value == null)
            userProperties.remove(name);
        else
            userProperties.put(name, value);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }

    public String currentScreen() {
        return currentScreen;
    }

    public synchronized List<Object[]> loggedEvents() {
        return new ArrayList<Object[]>(events);
    }

    public synchronized Map<String, String> userProperties() {
        return new HashMap<String, String>(userProperties);
    }
}
