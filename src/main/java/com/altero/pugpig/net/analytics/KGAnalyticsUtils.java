/*
 * Turns the current reachability state into a short label used in analytics values.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.NetworkReachability;

/**
 * Small helpers for analytics values.
 */
public class KGAnalyticsUtils {

    /**
     * "WiFi", "Mobile", "None" or "Unknown", for the current network connection.
     */
    public static String nameForConnection() {
        switch (NetworkReachability.networkReachabilityState()) {
            case Wifi:
                return "WiFi";
            case Mobile:
                return "Mobile";
            case Unreachable:
                return "None";
            // Any reachability state other than the three listed reports Unknown.
            default:
                return "Unknown";
        }
    }
}
