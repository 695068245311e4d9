/*
 * Defines the string names of the app's notifications for night mode, text size, document set and
 * search query changes as shared constants.
 */
package com.altero.pugpig.util;

public class PPNotifications {
    public static final String NightModeChange    = "PPNightModeChangeNotification";
    public static final String TextSizeChange     = "PPTextSizeChangeNotification";
    public static final String DocumentSetChanged = "PPDocumentSetChanged";
    public static final String SearchQueryChanged = "PPSearchQueryChanged";
}
