package com.altero.pugpig.products;

import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;

/**
 * PugpigProducts API.
 *
 */
public class PugpigProducts {

    /**
     * Handle a URI.
     *
     * @param uri A URI like pugpig://content/0FBF1D5E-6E36-4F24-8F49-F8EFA65DBDB3/OEBPS/content.opf?page=21&position=-1:-1
     */
    public static boolean handleURI(Uri uri) {
        // Returns false when no delegate exists rather than throwing.
        return (appDelegate() != null && appDelegate().routeInternalAppUri(uri));
    }

    /**
     * Open a URL in the browser.
     *
     * @param url A URL link.
     */
    public static boolean openURL(URL url) {
        return PPBrowserHelper.openURL(url);
    }

    /**
     * Get the content font size.
     *
     * @return Font size.
     */
    public static int contentFontSize() {
        // Returns 0 when there is no delegate, so callers cannot tell that from a real size of 0.
        return (appDelegate() != null ? appDelegate().contentFontSize() : 0);
    }

    /**
     * Set the global content font size.
     *
     * @param fontSize Font size.
     */
    public static boolean setContentFontSize(int fontSize) {
        // False means either no delegate exists or the delegate rejected the size.
        return (appDelegate() != null && appDelegate().setContentFontSize(fontSize));
    }

    /**
     * Get the night mode state.
     *
     * @return YES if night mode is on.
     */
    public static boolean contentNightMode() {
        UserDefaults defaults = new UserDefaults();
        // Read straight from stored defaults, so this works without a delegate, unlike the setter.
        return defaults.boolForKey("KGNightMode");
    }

    /**
     * Set the global night mode state.
     *
     * @param nightMode YES if night mode is on.
     */
    public static boolean setContentNightMode(boolean nightMode) {
        // Writing goes through the delegate, so this returns false when there is none.
        return (appDelegate() != null && appDelegate().setNightMode(nightMode));
    }

    /**
     * Identify the application delegate.
     *
     * @return The application delegate.
     */
    private static AppDelegate appDelegate() {
        // The cast throws if the application delegate is not an AppDelegate.
        return (AppDelegate)Application.delegate();
    }
}
