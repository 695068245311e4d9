// Stand-in for Google Analytics' Tracker (play-services-analytics-impl): not served here; holds the tracker's fields and keeps every accepted hit in a list.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private boolean advertisingIdCollection;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        if (value == null)
            fields.remove(key);
        else
            fields.put(key, value);
    }

    public String get(String key) {
        return fields.get(key);
    }

    public void setAnonymizeIp(boolean anonymize) {
        set("&aip", anonymize ? "1" : null);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        // This stub only stores a flag, while the real tracker adds the advertising ID to hits.
        advertisingIdCollection = enabled;
    }

    public boolean isAdvertisingIdCollectionEnabled() {
        return advertisingIdCollection;
    }

    public void setAppVersion(String version) {
        set("&av", version);
    }

    public void setAppName(String appName) {
        set("&an", appName);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /** The hit's parameters over the tracker's fields; dropped while the app has opted out. */
    public synchronized void send(Map<String, String> params) {
        if (analytics.getAppOptOut())
            return;
        Map<String, String> hit = new HashMap<String, String>(fields);
        if (params != null)
            hit.putAll(params);
        // The hit is only kept in a list and logged, while the real tracker queues it for dispatch
        // to the Analytics servers.
        hits.add(hit);
        Log.d("GAv4", "Hit: " + hit);
    }

    public synchronized List<Map<String, String>> hits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
    }
}
