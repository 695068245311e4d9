/*
 * Base class for banners shown in the table of contents. initFromType maps "text" to the built-in
 * text banner and looks up any other name through the custom class helper, in this package.
 * Subclasses read their settings through the typed lookup helpers. Each helper checks the feed
 * configuration under the lowercased key and otherwise falls back to the theme, under the
 * "TableOfContents.Banner." prefix with the key as given. setFeedConfiguration must be called
 * before any lookup.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;

abstract class PPTableOfContentsBanner {

    static PPTableOfContentsBanner initFromType(String type) {
        // A null type means no banner.
        if (type == null) return null;

        // Only "text" is matched without regard to case; any other name is passed on to the class
        // helper unchanged.
        switch (type.toLowerCase()) {
            case "text":
                return new PPTableOfContentsBannerText();
            default:
                return (PPTableOfContentsBanner)PPCustomClassHelper.instanceFromName(type,
                        "com.altero.pugpig.ui",
                        PPTableOfContentsBanner.class);
        }

    }

    protected Dictionary _feedConfiguration;
    protected Dictionary feedConfiguration() {
        return _feedConfiguration;
    }
    public void setFeedConfiguration(Dictionary value) {
        _feedConfiguration = value;
    }

    protected String themeNamespace() {
        return "TableOfContents.Banner.";
    }

    protected int integerForConfigurationKey(String key, int defaultValue) {

        // A missing key gives null, so parseInt throws. That case is logged too, and then the
        // theme value is used.
        String stringValue = (String) feedConfiguration().objectForKey(key.toLowerCase());
        try {
            return Integer.parseInt(stringValue);
        }
        catch (Exception ex) {
            PPLog.Log("PPTableOfContentsBanner: Invalid int in banner_style at key: ", key);
        }

        return PPTheme.currentTheme().intForKey(themeNamespace().concat(key), defaultValue);
    }

    protected  boolean booleanForConfigurationKey(String key, boolean defaultValue) {

        Object o = feedConfiguration().objectForKey(key.toLowerCase());
        if (o != null) {
            // A value found in the configuration must be a Boolean for this cast to work.
            return (boolean) o;
        }
        else
            return PPTheme.currentTheme().booleanForKey(themeNamespace().concat(key),defaultValue);
    }

    protected String stringForConfigurationKey(String key, String defaultValue) {
        Object o = feedConfiguration().objectForKey(key.toLowerCase());
        if (o != null) {
            return (String) o;
        }
        else {
            return PPTheme.currentTheme().stringForKey(themeNamespace().concat(key), defaultValue);
        }
    }

    protected int colorForConfigurationKey(String key, int defaultValue) {

        // The key is lowercased here and again inside the string lookup. For "TextColor" the order
        // is: configuration "textcolor", theme "TableOfContents.Banner.textcolor", then theme
        // colour "TableOfContents.Banner.TextColor".
        String colorName = stringForConfigurationKey(key.toLowerCase(), null);

        if (colorName != null) {
            int color = PPColorUtils.colorFromString(colorName);
            // A colour name that cannot be parsed returns the given default, not the theme colour.
            if (color==ColorUtils.NO_COLOR_PROVIDED) {
                return defaultValue;
            }
            else
                return color;
        }

        return PPTheme.currentTheme().colorForKey(themeNamespace().concat(key), defaultValue);
    }

    abstract View contentView();

    abstract ViewGroup.LayoutParams layoutParams();

    abstract void configureWithDocument(Document document);


}
