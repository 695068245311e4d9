/*
 * Sends the shared analytics events, screens, version and enable switch to Firebase Analytics.
 * init first makes sure a default Firebase app exists, then fetches the analytics instance that
 * every other method uses, so init must run before anything else. Event names and parameter keys
 * are rewritten to fit Firebase naming limits, and a property map becomes a Bundle of at most 25
 * string parameters.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class KGFirebaseAnalytics extends SimpleAnalytics {

    public Object init(Dictionary options){
        super.init(options);

        // Runs before FirebaseAnalytics.getInstance so that a default FirebaseApp is in place.
        startFirebase();
        _firebaseAnalytics = FirebaseAnalytics.getInstance(Application.context());

        if (PPConfig.isDevelopmentMode()){

            PPLog.Log("KGFirebaseAnalytics: To enable Firebase's analytics logging use these adb commands:\n" +
                    "adb shell setprop log.tag.FA VERBOSE\n" +
                    "adb shell setprop log.tag.FA-SVC VERBOSE");
        }
        return this;
    }

    public void trackEvent(String category, HashMap<String,Object> dict) {
        Bundle bundle = dimensions(dict);
        _firebaseAnalytics.logEvent(escapedKey(category), bundle);
    }

    public void trackScreen(final String screen, HashMap<String, Object> properties) {
        Activity activity = Application.topActivity();
        if (activity != null) {
            // Without a foreground activity the screen is not recorded, and the properties
            // argument is never sent.
            _firebaseAnalytics.setCurrentScreen(activity, escapedScreenName(screen), null);
        }
    }

    public void setVersion(String version) {
        super.setVersion(version);
        // Shortens the version label for the user property, so "Android PP X rev Y" becomes "A.PP
        // X rY".
        String shortVersion = version.replace("Android PP ", "A.PP ")
                .replace( " rev ", " r");
        _firebaseAnalytics.setUserProperty("PP_Version", shortVersion);
    }

    public void setEnabled(boolean isEnabled){
        _firebaseAnalytics.setAnalyticsCollectionEnabled(isEnabled);
    }

    private static String escapedScreenName(String screen) {
        // Screen names are cut to their first 100 characters.
        if (screen.length()>100)
            return screen.substring(0, 100);
        else
            return screen;
    }

    private static String escapedKey(String key)
    {
        // Known prefixes are swapped for short tags. For example, KGAnalyticsContextIssue becomes
        // KGIssue, and a custom tags URL ending in my-tag becomes KGT_my-tag, then KGT_my_tag in
        // the loop below.
        if (key.startsWith("KGAnalyticsContext")) {
            key = "KG" + key.substring(18);
        } else if (key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
            key = "KGU_" + key.substring(42);
        } else if (key.startsWith("http://schema.pugpig.com/custom_tags/")) {
            key = "KGT_" + key.substring(37);
        }
        // Names that start with the reserved prefixes get pp_ in front, so firebase_x becomes
        // pp_firebase_x.
        if (key.startsWith("google_") || key.startsWith("ga_") || key.startsWith("firebase")) {
            key = "pp_" + key;
        }

        // underscore and alphanumerics only, no leading underscores
        StringBuilder output = new StringBuilder(key.length());
        for (int i=0; i<key.length(); i++) {
            char ch = key.charAt(i);
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits, and those pass
            // through unchanged.
            if (!Character.isLetterOrDigit(ch))
                ch = '_';
            // Underscores, including replaced characters, are dropped until the first kept
            // character, so "-abc" becomes "abc".
            if (ch != '_' || output.length() > 0)
                output.append(ch);
        }
        key = output.toString();
        // Keys are cut to 40 chars
        if (key.length() > 40) {
            key = key.substring(0, 40);
        }
        return(key);
    }

    private static String escapedValue(String val)
    {
        // Values are cut to 100 chars
        if (val.length() > 100){
            val = val.substring(0, 100);
        }
        return (val);
    }

    private Bundle dimensions(HashMap<String, Object> values) {
        Bundle data = new Bundle();
        Iterator i = values.keySet().iterator();
        int count = 0;
        while (i.hasNext()) {
            // Keys already set as screen or user properties are left out; only string values are sent
            String key = (String)i.next();
            String escapedKey = key;
            // Keys already sent as screen properties are skipped, and so are user property keys,
            // except document custom analytics keys.
            if (customScreenProperties().objectForKey(key) != null)
                escapedKey = null;
            else if (customUserProperties().objectForKey(key) != null
                    && !key.startsWith("http://schema.pugpig.com/custom_analytics/")) // doc custom keys are still sent
                escapedKey = null;
            Object obj = escapedKey != null ? values.get(key) : null;
            if (obj != null) {
                // List values are joined with commas, so a list of a and b becomes "a,b".
                if (obj instanceof ArrayList)
                    obj = StringUtils.componentsJoinedByString((ArrayList) obj, ",");
                if (obj instanceof String) {
                    data.putString(escapedKey(escapedKey), escapedValue((String) obj));
                }
                // Every non-null value counts, even one not put because it is not a string, so
                // fewer than 25 entries may be written. HashMap order is unspecified, so which
                // keys fit under the cap is not fixed, and keys that escape to the same name
                // overwrite each other.
                ++count;
            }
            if (count == 25)
                break;
        }
        return data;
    }

    private void startFirebase() {

        try {
            // getInstance throws IllegalStateException when no default app exists, and that is the
            // signal to initialise one from the application context.
            com.google.firebase.FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            // Initialize Firebase if there is no default instance yet
            FirebaseApp.initializeApp(Application.context());

        }
    }
    private FirebaseAnalytics _firebaseAnalytics;
}
