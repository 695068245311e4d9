/*
 * Loads the configuration dictionary lazily behind a synchronized singleton and answers each
 * setting through a few typed look-ups that ignore values of the wrong type. Feature switches use
 * a two-argument boolean look-up, so a missing key gets that switch's own default. Lists of
 * entries are filtered down to their dictionaries. Static helpers alongside report the app,
 * framework, platform, device and web view versions, taken from the package manager and build
 * constants rather than from the dictionary.
 */
package com.altero.pugpig.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.Version;

import java.util.ArrayList;

/**
 * The app's settings, read from Config.plist (the active dynamic bundle's copy, else the app
 * assets). Each getter maps a key to a typed value with a default when the key is missing or its
 * value has the wrong type.
 */
public class PPConfig {

    /**
     * Created on first use and replaced by reloadConfig; both run under the class lock.
     */
    private static PPConfig sharedConfig;

    /**
     * Never null: a null load gives an empty dictionary, so every look-up falls to its default.
     */
    private final Dictionary values;

    private PPConfig(Dictionary values) {
        this.values = values != null ? values : new Dictionary();
    }

    public static synchronized PPConfig sharedConfig() {
        if (sharedConfig == null)
            sharedConfig = new PPConfig(PPTheme.loadPlist("Config.plist"));
        return sharedConfig;
    }

    public static synchronized void reloadConfig() {
        // References taken earlier keep the previous object; only later sharedConfig calls see the
        // newly loaded file.
        sharedConfig = new PPConfig(PPTheme.loadPlist("Config.plist"));
    }

    // Versions and device

    public static boolean isDevelopmentMode() {
        // Reads through sharedConfig, so it loads the configuration if that has not happened yet.
        return sharedConfig().booleanForKey("Development Mode");
    }

    /** The framework's version. */
    public static String versionName() {
        return Version.displayVersion;
    }

    public static String versionString() {
        return Version.productVersion;
    }

    public static String versionBuild() {
        return Version.build;
    }

    /**
     * Null when the package manager does not know this package; the callers below then fall back
     * to defaults.
     */
    private static PackageInfo packageInfo() {
        try {
            return Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The app's version name; numbersOnly drops any suffix after the dotted numbers ("1.2.3-beta" gives "1.2.3"). */
    public static String appVersionName(boolean numbersOnly) {
        PackageInfo info = packageInfo();
        // A missing version name is treated as 0.
        String name = (info != null && info.versionName != null) ? info.versionName : "0";
        if (numbersOnly) {
            int end = 0;
            // Takes the leading run of digits and dots: 10.4rc1 gives 10.4, and a name starting
            // with a letter, such as v2, gives 0.
            while (end < name.length() && (Character.isDigit(name.charAt(end)) || name.charAt(end) == '.'))
                end++;
            name = end > 0 ? name.substring(0, end) : "0";
        }
        return name;
    }

    /** The version name, with the version code in brackets when withCode. */
    @SuppressWarnings("deprecation")
    public static String appVersionExpanded(boolean withCode) {
        PackageInfo info = packageInfo();
        String name = appVersionName(false);
        // The code is added only when asked for and when package info exists, as in 2.1 (45).
        return (withCode && info != null) ? name + " (" + info.versionCode + ")" : name;
    }

    /** The package name and the manifest meta-data of the application. */
    public static String appMetaData() {
        StringBuilder result = new StringBuilder(Application.context().getPackageName());
        try {
            // GET_META_DATA is needed for metaData to be filled in.
            ApplicationInfo info = Application.context().getPackageManager().getApplicationInfo(Application.context().getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                // Each entry is appended as key=value after a space, with the value printed
                // through its string form.
                for (String key : metaData.keySet())
                    result.append(' ').append(key).append('=').append(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only the package name is given.
        }
        return result.toString();
    }

    public static String androidVersion() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String deviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + (PPTheme.isTablet() ? " (tablet)" : " (phone)");
    }

    public static String webViewVersion() {
        // getCurrentWebViewPackage exists only from API 26 (O), so older devices report unknown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageInfo info = WebView.getCurrentWebViewPackage();
            if (info != null)
                return info.packageName + " " + info.versionName;
        }
        return "unknown";
    }

    // Generic look-ups

    public String stringForKey(String key) {
        Object value = values.objectForKey(key);
        // Any non-string value, such as a number, reads as null and is not converted.
        return value instanceof String ? (String) value : null;
    }

    public boolean booleanForKey(String key) {
        return values.boolForKey(key);
    }

    public Dictionary dictionaryForKey(String key) {
        Object value = values.objectForKey(key);
        return value instanceof Dictionary ? (Dictionary) value : null;
    }

    public ArrayList arrayForKey(String key) {
        Object value = values.objectForKey(key);
        return value instanceof ArrayList ? (ArrayList) value : null;
    }

    private boolean booleanForKey(String key, boolean def) {
        // The default applies only when the key is absent; a present key of any type goes to
        // boolForKey.
        return values.objectForKey(key) != null ? values.boolForKey(key) : def;
    }

    private int intForKey(String key, int def) {
        Object value = values.objectForKey(key);
        // Numbers are truncated by intValue, so 7.9 gives 7.
        if (value instanceof Number)
            return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                // Strings are trimmed first, so " 14 " gives 14, while "14 days" fails to parse
                // and gives the default.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /** Only the Dictionary entries of the array; null when the key is missing. */
    @SuppressWarnings("unchecked")
    private ArrayList<Dictionary> dictionaryArrayForKey(String key) {
        ArrayList array = arrayForKey(key);
        if (array == null)
            return null;
        ArrayList<Dictionary> result = new ArrayList<>();
        // Non-dictionary items are dropped without notice, so a key holding none gives an empty
        // list, while a missing key gives null.
        for (Object item : array)
            if (item instanceof Dictionary)
                result.add((Dictionary) item);
        return result;
    }

    // Feature switches

    public boolean enableDocPicker() { return booleanForKey("Enable Document Picker", true); }

    /**
     * Each switch names its own default: the document picker, search, text resize and download
     * notifications default to on, and the rest to off.
     */
    public boolean enableAutoDocumentOpen() { return booleanForKey("Enable Auto Document Open", false); }

    public boolean enableScrapbooking() { return booleanForKey("Enable Scrapbooking", false); }

    public boolean openLinksInExternalBrowser() { return booleanForKey("Open Links In External Browser", false); }

    public boolean enableAnalyticsOptOut() { return booleanForKey("Enable Analytics Opt Out", false); }

    public boolean enableCanZoomPages() { return booleanForKey("Enable Can Zoom Pages", false); }

    public boolean enableWishlist() { return booleanForKey("Enable Wishlist", false); }

    public boolean enableSearch() { return booleanForKey("Enable Search", true); }

    public boolean enableNightMode() { return booleanForKey("Enable Night Mode", false); }

    public boolean enableTextResize() { return booleanForKey("Enable Text Resize", true); }

    public boolean enableOnlineSearch() { return booleanForKey("Enable Online Search", false); }

    public boolean enableDownloadNotifications() { return booleanForKey("Enable Download Notifications", true); }

    public boolean enableAutoOpenToC() { return booleanForKey("Enable Auto Open ToC", false); }

    public boolean enableToolbarMargin() { return booleanForKey("Enable Toolbar Margin", false); }

    // Values

    /** "Always", "AutoTop" or "Auto" (any case); anything else gives Always. */
    public PPToolbarVisibility toolbarVisibility() {
        String value = stringForKey("Toolbar Visibility");
        if (value != null) {
            // Matching trims the value and ignores case, so " auto " selects Auto.
            for (PPToolbarVisibility visibility : PPToolbarVisibility.values())
                if (visibility.name().equalsIgnoreCase(value.trim()))
                    return visibility;
        }
        // Missing, non-string and unknown values all fall back here.
        return PPToolbarVisibility.Always;
    }

    /** The feeds: entries with "URL" and "Name" (and optional "Autoselect Conditions"). */
    public ArrayList<Dictionary> endpoints() {
        // Null when the key is missing, and empty when the key holds no dictionaries.
        return dictionaryArrayForKey("OPDS Feeds");
    }

    /** Content text scales (1.0 is 100%); never empty. */
    public ArrayList<Float> fontSizes() {
        ArrayList<Float> sizes = new ArrayList<>();
        ArrayList array = arrayForKey("Font Sizes");
        if (array != null) {
            for (Object item : array) {
                // Numbers and numeric strings both count, so 1.2 and "1.2" give the same size.
                if (item instanceof Number) {
                    sizes.add(((Number) item).floatValue());
                } else if (item instanceof String) {
                    try {
                        sizes.add(Float.parseFloat(((String) item).trim()));
                    } catch (NumberFormatException e) {
                        // A malformed size is skipped.
                    }
                }
            }
        }
        // With no usable sizes, a single 1.0 keeps index 0 valid for callers; the settings text
        // size slider then stays hidden, since it needs at least two sizes.
        if (sizes.isEmpty())
            sizes.add(1.0f);
        return sizes;
    }

    /** The store the app is built for, as the app_store string resource names it. */
    public String storeName() {
        String name = stringForKey("Store Name");
        // A non-string entry also falls back to the resource.
        return name != null ? name : Application.context().getString(R.string.app_store);
    }

    public String googlePlayPublicKey() {
        return stringForKey("Google Play Public Key");
    }

    /** Days; 0 means editions are never archived automatically. */
    public int defaultAutoArchiveDuration() {
        // Goes through intForKey, so a string such as "30" also works.
        return intForKey("Default Auto Archive Duration", 0);
    }

    /** 0 or less means a reopened edition always returns to the saved page. */
    public int returnToFrontPageTimeoutInSeconds() {
        return intForKey("Return To Front Page Timeout", 0);
    }

    /** "PaneManager Class" names a DocumentPaneManagement in panemanagement; single panes otherwise. */
    public Class paneManagerClassForDocument(Document document) {
        // The document argument is not read, so every document gets the same class.
        Class paneManagerClass = PPCustomClassHelper.classFromName(stringForKey("PaneManager Class"), "com.altero.pugpig.panemanagement", DocumentPaneManagement.class);
        // A name the helper cannot resolve, or no name at all, gives SinglePanePartitioning.
        return paneManagerClass != null ? paneManagerClass : SinglePanePartitioning.class;
    }

    /** The live dictionary: the caller may take entries out of it. */
    public Dictionary pushProviderDictionary() {
        // Changes made through the returned dictionary last for this config object until
        // reloadConfig builds a new one.
        return dictionaryForKey("Push Provider");
    }

    /** Never null. */
    public Dictionary analyticsDictionary() {
        Dictionary analytics = dictionaryForKey("Analytics Providers");
        // A fresh empty dictionary is made each time the key is missing, so changes to it are not
        // kept.
        return analytics != null ? analytics : new Dictionary();
    }

    /** Never null. */
    public Dictionary userDetails() {
        Dictionary userDetails = dictionaryForKey("User Details");
        return userDetails != null ? userDetails : new Dictionary();
    }

    public Dictionary commandUrlProviders() {
        // Null when missing, unlike the analytics and user details look-ups.
        return dictionaryForKey("CommandURL Providers");
    }

    public Dictionary tocProviders() {
        return dictionaryForKey("TableOfContents Providers");
    }

    public ArrayList<Dictionary> settingsProviders() {
        // The order of entries is kept, and non-dictionary entries are skipped.
        return dictionaryArrayForKey("Settings Providers");
    }

    public ArrayList<Dictionary> accountProviders() {
        return dictionaryArrayForKey("Account Providers");
    }

    /** null means the default filters. */
    public ArrayList<Dictionary> filterProviders() {
        return dictionaryArrayForKey("Filter Providers");
    }
}
