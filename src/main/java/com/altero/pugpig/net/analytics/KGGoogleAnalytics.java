/*
 * Forwards the app's analytics callbacks to one Google Analytics tracker as event, screen-view or
 * e-commerce hits. init must run first: it builds the tracker from the configuration and the
 * shared custom dimension map that later hits read. Context changes in the base class reach that
 * map through syncContext. Document and page details are merged into it by
 * customDimensionsForContext before document events. Most overrides call the base implementation
 * first and then send their hit, using the current screen as the event category for user actions
 * and the internal category for background work.
 */
package com.altero.pugpig.net.analytics;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class KGGoogleAnalytics extends KGAnalyticsContext {
    /**
     * Category for background and housekeeping events, so they are reported apart from the
     * screen-name categories used for user actions.
     */
    private final static String KGInternalCategory = "/Internal";
    /**
     * Sentinel returned by indexForCustomDimension when a key gives no usable dimension; it cannot
     * clash with a real index, because accepted indexes are 18 or more.
     */
    private final static int NotFound = Integer.MIN_VALUE;

   /**
    * Google Analytics custom dimension slots 1 to 13, for values the app fills itself; indexes
    * read from custom property keys start at 18, so those never overwrite these slots.
    */
   class KGGACustomDimensions {
       public static final int Feed = 1;
       public static final int Orientation = 2;
       public static final int Connectivity = 3;
       public static final int SubscriberStatus = 4;
       public static final int EditionName = 5;
       public static final int EditionCost = 6;
       public static final int PageType = 7;
       public static final int PageNumber = 8;
       public static final int PageName = 9;
       public static final int Section = 10;
       public static final int Author = 11;
       /**
        * Error and URL are only put on per-hit copies of the map in the download and share
        * methods, never on the shared map.
        */
       public static final int Error = 13;
       public static final int URL = 12;
   };

   /**
    * The single tracker every hit goes through. It is created in init, so every method that sends
    * or sets a field needs init to have run first. Fields set on it (app name, version, screen
    * name, uid, currency) stay on all later hits.
    */
   private Tracker _tracker;
   /**
    * Maps dimension index to value and is shared by every hit. syncContext and
    * customDimensionsForContext write into it in place, so a value such as an edition name stays
    * until something overwrites it.
    */
   private HashMap<Integer, String> _customDimensions;

    @Override
    public Object init(Dictionary configuration) {
        // All settings are read first. The tracker and _customDimensions are then created before
        // super.init runs, so overridden methods reached from it find them ready. The default
        // uncaught-exception handler is wrapped so crashes are reported through the tracker and
        // then passed on to the previous handler.
        String trackingId = (String)configuration.objectForKey("Google Analytics Tracking ID");
        // Defaults to true when the key is absent; only an explicit false turns IP anonymizing
        // off.
        boolean anonymize   = (configuration.objectForKey("Anonymize IP") == null ||
                               configuration.boolForKey("Anonymize IP"));
        // -1 means not configured. Only values of 0 or more reach setLocalDispatchPeriod, so
        // otherwise the library keeps its own period.
        int dispatchPeriod = -1;
        if (configuration.objectForKey("Dispatch Period") != null) {
            dispatchPeriod = configuration.integerForKey("Dispatch Period");
        }
        // Advertising features stay off unless the key is present and true.
        boolean enableAdvertising = (configuration.objectForKey("Enable Advertising Features") != null &&
                                     configuration.boolForKey("Enable Advertising Features"));

        // GoogleAnalytics is a process-wide singleton, so the dispatch period set on it applies to
        // the whole app.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(Application.context());
        // create tracker with trackingId
        _tracker = analytics.newTracker(trackingId);
        _tracker.setAnonymizeIp(anonymize);
        _tracker.enableAdvertisingIdCollection(enableAdvertising);

        // Custom dimensions
        _customDimensions = new HashMap<Integer, String>();

        // Advertising ID
        new java.lang.Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAdvertisingIdInfo blocks and must not run on the main thread, hence the
                    // separate thread. The ID and the limit-ad-tracking flag are only logged and
                    // are never given to the tracker.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Application.context());
                    final String id = adInfo.getId();
                    final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                    PPLog.Log("GoogleAnalytics: Advertising ID (IDFA): %s (limited ? %s)", id, isLAT);
                } catch (Exception e) {
                    // Any exception is logged and swallowed, so a missing advertising ID never
                    // affects tracking.
                    PPLog.Log("GoogleAnalytics: Failed to get Advertising ID (IDFA): %s", e.getLocalizedMessage());
                }
            }
        }).start();

        if (dispatchPeriod >= 0) {
            analytics.setLocalDispatchPeriod(dispatchPeriod);
        }

        // Log any uncaught exceptions
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(_tracker, Thread.getDefaultUncaughtExceptionHandler(), Application.context()));

        // Set Base Data
        return super.init(configuration);
    }

    @Override
    public void setVersion(String version) {
        super.setVersion(version);
        // Set on the tracker, the version is attached to every hit sent after this call.
        _tracker.setAppVersion(version);
    }

    @Override
    public void setAppName(String appName) {
        super.setAppName(appName);
        _tracker.setAppName(appName);
    }

    @Override
    public void setFeedName(String feedName) {
        super.setFeedName(feedName);
        // After the base class stores the feed name, syncContext copies it into dimension 1 so the
        // following hits carry it.
        syncContext();
    }

    @Override
    public void updateConnectivity() {
        super.updateConnectivity();
        // Same as the feed name: the base class updates the context and the sync moves the new
        // connectivity into dimension 3.
        syncContext();
    }

    @Override
    public void updateDeviceOrientation(Notification notification) {
        super.updateDeviceOrientation(notification);
        // The new orientation reaches dimension 2 only through this sync.
        syncContext();
    }

    @Override
    public void trackSubscriptionPurchase(String sku,
                                          String currencyCode,
                                          double price,
                                          String purchaseToken,
                                          String store) {
        super.trackSubscriptionPurchase(sku, currencyCode, price, purchaseToken, store);

        // Syncing before both hits means the event and the purchase hit carry the latest
        // subscriber status and other context.
        syncContext();
        trackEvent("SubscriptionPurchase", sku);

        // Spaces are stripped from the store name to build the product name: "My Store" gives
        // "MyStoreSubscriber", and a null or empty store gives plain "Subscriber".
        String prefix = "";
        if (!TextUtils.isEmpty(store)) {
            prefix = store.replace(" ", "");
        }

        // Sends a second, e-commerce hit after the plain event; the purchase token becomes the
        // transaction ID and the store the affiliation.
        trackPurchaseForTransaction(prefix + "Subscriber",
                                    sku, currencyCode,
                                    price, purchaseToken, store,
                                    "Subscription");
    }

    @Override
    public void trackSingleIssuePurchase(String sku,
                                         String currencyCode,
                                         double price,
                                         String purchaseToken,
                                         String store) {
        super.trackSingleIssuePurchase(sku, currencyCode, price, purchaseToken, store);

        syncContext();
        trackEvent("SingleIssuePurchase", sku);

        // Same naming as subscriptions: "My Store" gives "MyStoreSinglePurchase", with product
        // category "Single Issue".
        String prefix = "";
        if (!TextUtils.isEmpty(store)) {
            prefix = store.replace(" ", "");
        }

        trackPurchaseForTransaction(prefix + "SinglePurchase",
                                    sku, currencyCode,
                                    price, purchaseToken, store,
                                    "Single Issue");
    }

    @Override
    public void setCustomUserProperties(Dictionary customUserProperties) {
        super.setCustomUserProperties(customUserProperties);
        // Without this sync, new user properties would not reach their dimension slots until the
        // next context change.
        syncContext();
    }

    @Override
    public void syncContext() {
        // Remember values
        HashMap<Integer, String> customDimensions = customDimensionsForContext(context());
        // Null only if the shared map was cleared through setCustomDimensions(null).
        if (customDimensions == null) {
            customDimensions = new HashMap<Integer, String>();
        }
        // These four slots are written on every sync, even when the context value is null, so an
        // older value is replaced.
        customDimensions.put(KGGACustomDimensions.Feed,             (String)context().objectForKey("KGAnalyticsContextFeed"));
        customDimensions.put(KGGACustomDimensions.Orientation,      (String)context().objectForKey("KGAnalyticsContextOrientation"));
        customDimensions.put(KGGACustomDimensions.Connectivity,     (String)context().objectForKey("KGAnalyticsContextConnectivity"));
        customDimensions.put(KGGACustomDimensions.SubscriberStatus, (String)context().objectForKey("KGAnalyticsContextSubscriberStatus"));

        // Add custom user properties
        String uid = null;
        // Each user property whose key yields an index of 18 or more goes into that slot. A list
        // contributes its first element and a string itself. Anything else, or an empty list,
        // contributes nothing and leaves the slot's earlier value.
        for (String key: customUserProperties().allKeys()) {
            Integer dimension = indexForCustomDimension(key);
            if (dimension != NotFound) {
                String value = null;
                Object obj = customUserProperties().objectForKey(key);

                if (obj instanceof ArrayList) {
                    ArrayList<String> arr = (ArrayList<String>) obj;
                    value = (arr.size() > 0 ? arr.get(0) : null);
                } else if (obj instanceof String) {
                    value = (String) obj;
                }

                if (value != null) {
                    customDimensions.put(dimension, value);

                    // The UserID property, whatever slot it uses, is also sent as the Google
                    // Analytics user ID.
                    if (key.contains("http://schema.pugpig.com/custom_analytics/UserID")) {
                        uid = value;
                    }
                }
            }
        }
        // Runs on every sync, so the user ID is set back to null whenever no UserID property with
        // a value is present.
        _tracker.set("&uid", uid);

        // Set Values
        setCustomDimensions(customDimensions);
    }

    // Keys look like "<prefix>name#index"; only indexes from 18 upwards are custom dimensions
    Integer indexForCustomDimension(String key) {
        // Starts as NotFound, so a key that fails any check below is rejected.
        Integer index = NotFound;

        // Example: ".../custom_analytics/UserID#20" leaves "UserID#20"; '#' is at 6 and decoding
        // "20" gives 20. "Name#5", or a key with no '#', returns NotFound. Integer.decode also
        // accepts forms like "0x12" (18). A suffix that is not a number throws
        // NumberFormatException to the caller.
        if (key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
            String nameAndIndex = key.replace("http://schema.pugpig.com/custom_analytics/", "");
            int idx = nameAndIndex.indexOf('#');
            if (idx != -1) {
                Integer dimension = Integer.decode(nameAndIndex.substring(idx+1));
                if (dimension >= 18) {
                    index = dimension;
                }
            }
        }

        return index;
    }

    @Override
    public void setScreen(String screen) {
        super.setScreen(screen);
        // All three setScreen overloads send the same screen-view hit; the document or scrapbook
        // is passed only to the base class here.
        sendScreenViewEvent(screen);
    }

    @Override
    public void setScreen(String screen, Document document) {
        super.setScreen(screen, document);
        sendScreenViewEvent(screen);
    }

    @Override
    public void setScreen(String screen, Scrapbook scrapbook) {
        super.setScreen(screen, scrapbook);
        sendScreenViewEvent(screen);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl) {
        // Delegates with a null document, so page views without a document take the same path.
        setPageViewInPageControl(pageControl, (Document) null);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Document document) {
        super.setPageViewInPageControl(pageControl, document);
        // The screen name comes from the base class's screenNameForPage for this page control and
        // document.
        sendScreenViewEvent(screenNameForPage(pageControl, document));
    }

    public void trackEvent(String name) {
        // The name becomes the action and the current screen the category. The dimensions are the
        // shared map as last synced and are not refreshed here.
        trackEvent(name, currentScreen(), null, null, customDimensions());
    }

    /**
     * The value overload; trackCustomHTMLInteraction uses it to attach a numeric event value.
     */
    public void trackEvent(String name, String label, Number value) {
        trackEvent(name, currentScreen(), label, value, customDimensions());
    }

    public void trackEvent(String name, String label) {
        trackEvent(name, currentScreen(), label, null, customDimensions());
    }

    @Override
    public void trackArchive(Document document) {
        super.trackArchive(document);
        // Document events merge the document's edition and page values into the shared map before
        // the hit, with the document's uuid as label. Those values then remain on later hits until
        // overwritten.
        trackEvent("ArchiveClicked", currentScreen(), document.uuid(), null,
                   customDimensionsForContext(contextForPage(null, document)));
    }

    @Override
    public void trackDownloadAction(Document document) {
        super.trackDownloadAction(document);
        // Same pattern as trackArchive, with its own action name; every document-button event
        // below is built this way.
        trackEvent("DownloadClicked", currentScreen(), document.uuid(), null,
                   customDimensionsForContext(contextForPage(null, document)));
    }

    @Override
    public void trackUpdateAction(Document document) {
        super.trackUpdateAction(document);
        trackEvent("UpdateClicked", currentScreen(), document.uuid(), null,
                   customDimensionsForContext(contextForPage(null, document)));
    }

    @Override
    public void trackDocumentOpen(Document document) {
        super.trackDocumentOpen(document);
        trackEvent("EditionOpened", currentScreen(), document.uuid(), null,
                   customDimensionsForContext(contextForPage(null, document)));
    }

    @Override
    public void trackBuyAction(Document document) {
        super.trackBuyAction(document);
        trackEvent("SingleIssueClicked", currentScreen(), document.uuid(), null,
                   customDimensionsForContext(contextForPage(null, document)));
    }

    @Override
    public void trackPreviewAction(Document document) {
        super.trackPreviewAction(document);
        trackEvent("PreviewClicked", currentScreen(), document.uuid(), null,
                   customDimensionsForContext(contextForPage(null, document)));
    }

    @Override
    public void trackPreviewOpen(Document document) {
        super.trackPreviewOpen(document);
        trackEvent("PreviewOpened", currentScreen(), document.uuid(), null,
                   customDimensionsForContext(contextForPage(null, document)));
    }

    @Override
    public void trackRefreshAction(Document document) {
        super.trackRefreshAction(document);
        trackEvent("RefreshClicked", currentScreen(), document.uuid(), null,
                   customDimensionsForContext(contextForPage(null, document)));
    }

    @Override
    public void trackSubscriptionAction() {
        super.trackSubscriptionAction();
        // No document is involved, so the hit carries the shared dimensions as last synced.
        trackEvent("SubscriptionClicked");
    }

    @Override
    public void trackSubscriptionChosen(String token) {
        super.trackSubscriptionChosen(token);
        trackEvent("SubscriptionChosen", token);
    }

    @Override
    public void trackExternalLinkOpened(String linkUrl) {
        super.trackExternalLinkOpened(linkUrl);
        trackEvent("ExternalLinkOpened", linkUrl);
    }

    @Override
    public void trackFullScreenImage(String imagePath) {
        super.trackFullScreenImage(imagePath);
        trackEvent("FullScreenImage", imagePath);
    }

    @Override
    public void trackTableOfContentsHidden(boolean closed) {
        super.trackTableOfContentsHidden(closed);
        // An event with no label whose action names the state: closed true gives
        // "TableOfContentsClosed".
        trackEvent(String.format(Locale.US, "TableOfContents%s", (closed ? "Closed" : "Opened")));
    }

    @Override
    public void trackTableOfContentsItemClicked() {
        super.trackTableOfContentsItemClicked();
        trackEvent("TableOfContentsItemClicked");
    }

    @Override
    public void trackNavigatorHidden(boolean closed) {
        super.trackNavigatorHidden(closed);
        // Same scheme as the table of contents: closed false gives "NavigatorOpened".
        trackEvent(String.format(Locale.US, "Navigator%s", (closed ? "Closed" : "Opened")));
    }

    @Override
    public void trackNavigatorItemClicked() {
        super.trackNavigatorItemClicked();
        trackEvent("NavigatorItemClicked");
    }

    @Override
    public void trackShareOpened() {
        super.trackShareOpened();
        trackEvent("ShareOpened");
    }

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook) {
        super.trackAddToScrapbook(scrapbook);
        // The label is the page name read from the context before the merge. contextForPage(null,
        // null) then merges page values with no document.
        trackEvent("AddToScrapbook", currentScreen(),
                   (String)context().objectForKey("KGAnalyticsContextPageName"),
                   null, customDimensionsForContext(contextForPage(null, null)));
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
        super.trackRemoveFromScrapbook(scrapbook);
        trackEvent("RemoveFromScrapbook", currentScreen(),
                   (String)context().objectForKey("KGAnalyticsContextPageName"),
                   null, customDimensionsForContext(contextForPage(null, null)));
    }

    @Override
    public void trackNotificationsChanged(boolean enabled) {
        super.trackNotificationsChanged(enabled);
        // Booleans become "YES" or "NO" labels so the reports show the new setting.
        trackEvent("NotificationsAllowed", (enabled ? "YES" : "NO"));
    }

    @Override
    public void trackMobileDownloadsChanged(boolean automatic) {
        super.trackMobileDownloadsChanged(automatic);
        trackEvent("AutoMobileDownloadsAllowed", (automatic ? "YES" : "NO"));
    }

    @Override
    public void trackWifiDownloadsChanged(boolean automatic) {
        super.trackWifiDownloadsChanged(automatic);
        trackEvent("AutoWifiDownloadsAllowed", (automatic ? "YES" : "NO"));
    }

    @Override
    public void trackApplicationReset() {
        super.trackApplicationReset();
        trackEvent("ApplicationReset");
    }

    @Override
    public void trackAutoArchiveDurationChanged(int duration) {
        super.trackAutoArchiveDurationChanged(duration);
        // The duration is sent as a text label: 7 gives "7".
        trackEvent("AutoArchiveDuration", Integer.toString(duration));
    }

    @Override
    public void trackNightModeChanged(boolean enabled) {
        super.trackNightModeChanged(enabled);
        // Night mode uses "ON" or "OFF" labels, unlike the YES/NO settings above.
        trackEvent("NightMode", (enabled ? "ON" : "OFF"));
    }

    @Override
    public void trackTextResize(String newResizing) {
        super.trackTextResize(newResizing);
        trackEvent("TextResize", newResizing);
    }

    @Override
    public void trackFilterClicked(String filterName) {
        super.trackFilterClicked(filterName);
        // Filter clicks merge page context with no document, like scrapbook events.
        trackEvent("Filter", currentScreen(), filterName, null,
                   customDimensionsForContext(contextForPage(null, null)));
    }

    @Override
    public void trackLogin() {
        super.trackLogin();
        // Syncing first lets the Login event carry any subscriber status or user ID the login
        // changed.
        syncContext();
        trackEvent("Login");
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {
        // Map the error code to a label
        String errorLabel = null;
        // Codes not matched here leave the label null, so LoginFailed is sent without a label.
        if (error.code() == AuthError.NETWORK_FAILURE) {
            errorLabel = "KGAuthErrorNetworkFailure";
        } else if (error.code() == AuthError.SUBSCRIPTION_EXPIRED) {
            errorLabel = "KGAuthErrorSubscriptionExpired";
        } else if (error.code() == AuthError.SIGN_IN_FAILED) {
            errorLabel = "KGAuthErrorSignIn";
        } else if (error.code() == AuthError.NO_INTERNET) {
            errorLabel = "KGAuthErrorNoInternetConnection";
        } else if (error.code() == AuthError.UNKNOWN) {
            errorLabel = "KGAuthErrorUnknown";
        }

        super.trackLoginFailedWithError(error);
        trackEvent("LoginFailed", errorLabel);
    }

    @Override
    public void trackLogout() {
        super.trackLogout();
        trackEvent("Logout");
    }

    @Override
    public void trackBackgroundPushReceived() {
        super.trackBackgroundPushReceived();
        // Internal events that pass null dimensions attach no custom dimensions at all to the hit.
        trackEvent("BackgroundPushReceived", KGInternalCategory, null, null, null);
    }

    @Override
    public void trackBackgroundDownloadDeferred() {
        super.trackBackgroundDownloadDeferred();
        trackEvent("BackgroundDownloadDeferred", KGInternalCategory, null, null, null);
    }

    @Override
    public void trackBackgroundPushFailed(String reason) {
        super.trackBackgroundPushFailed(reason);
        trackEvent("BackgroundPushFailed", KGInternalCategory, reason, null, null);
    }

    @Override
    public void trackDeepLinkOpened(Uri url) {
        super.trackDeepLinkOpened(url);
        // A null deep link gives an empty label rather than no label.
        trackEvent("DeepLinkOpened", KGInternalCategory, (url != null ? url.toString() : ""), null, null);
    }

    @Override
    public void trackOPDSFeedChecked(String url) {
        super.trackOPDSFeedChecked(url);
        trackEvent("OPDSFeedChecked", KGInternalCategory, url, null, null);
    }

    @Override
    public void trackOPDSFeedError(String url) {
        super.trackOPDSFeedError(url);
        trackEvent("OPDSFeedError", KGInternalCategory, url, null, null);
    }

    @Override
    public void trackDownloadStart(Document document) {
        super.trackDownloadStart(document);
        // Download lifecycle events keep the document's dimensions but use the internal category,
        // not the current screen.
        trackEvent("DownloadStarted", KGInternalCategory, document.uuid(), null,
                   customDimensionsForContext(contextForPage(null, document)));
    }

    @Override
    public void trackDownloadEnd(Document document) {
        super.trackDownloadEnd(document);
        trackEvent("DownloadCompleted", KGInternalCategory, document.uuid(), null,
                   customDimensionsForContext(contextForPage(null, document)));
    }

    @Override
    public void trackDownloadFailed(Document document) {
        super.trackDownloadFailed(document);

        // A copy is made so the Error dimension goes on this hit only and never into the shared
        // map.
        HashMap<Integer,String> hitDimensions = new HashMap(customDimensionsForContext(contextForPage(null, document)));
        hitDimensions.put(KGGACustomDimensions.Error, failureReasonForDocument(document));

        trackEvent("DownloadFailed", KGInternalCategory, document.uuid(), null, hitDimensions);
    }

    @Override
    public void trackDownloadError(Document document, String errorMessage, URL url) {
        super.trackDownloadError(document, errorMessage, url);
        // Without a document nothing is sent, though the base class was still called.
        if (document != null) {
            HashMap<Integer,String> hitDimensions = new HashMap(customDimensionsForContext(contextForPage(null, document)));
            hitDimensions.put(KGGACustomDimensions.Error, errorMessage);
            // With a null URL, the URL dimension is simply not set on this hit.
            if (url != null) {
                hitDimensions.put(KGGACustomDimensions.URL, url.toExternalForm());
            }
            trackEvent("DownloadError", KGInternalCategory, document.uuid(), null, hitDimensions);
        }
    }

    @Override
    public void trackDownloadCancelled(Document document) {
        super.trackDownloadCancelled(document);
        // This download event uses the current screen as its category rather than the internal
        // one.
        trackEvent("DownloadCancelled", currentScreen(), document.uuid(),
                   null, customDimensionsForContext(contextForPage(null, document)));
    }

    @Override
    public void trackAutoDownloadStart(Document document) {
        super.trackAutoDownloadStart(document);
        trackEvent("BackgroundDownloadStarted", KGInternalCategory, document.uuid(),
                   null, customDimensionsForContext(contextForPage(null, document)));
    }

    @Override
    public void trackAutoDownloadEnd(Document document) {
        super.trackAutoDownloadEnd(document);
        trackEvent("BackgroundDownloadCompleted", KGInternalCategory, document.uuid(),
                   null, customDimensionsForContext(contextForPage(null, document)));
    }

    @Override
    public void trackAutoDownloadFailed(Document document) {
        super.trackAutoDownloadFailed(document);

        // Copied for the same reason as in trackDownloadFailed: the Error value must stay off the
        // shared map.
        HashMap<Integer,String> hitDimensions = new HashMap(customDimensionsForContext(contextForPage(null, document)));
        hitDimensions.put(KGGACustomDimensions.Error, failureReasonForDocument(document));

        trackEvent("BackgroundDownloadFailed", KGInternalCategory, document.uuid(), null,
                   hitDimensions);
    }

    @Override
    public void trackCustomHTMLInteraction(String message) {
        super.trackCustomHTMLInteraction(message);

        Integer value = null;

        // "title=42" gives category "title" with value 42. A value that is not a number is dropped
        // silently. If arr is null, arr.size() on the next line throws, even though the title line
        // checks for null. The value is passed on, and the five-argument trackEvent puts it on the
        // builder.
        ArrayList<String> arr = StringUtils.componentsSeparatedByString(message, "=");
        String title = (arr != null && arr.size() > 0 ? arr.get(0) : null);
        if (arr.size() > 1 && arr.get(1) != null) {
            try {
                value = Integer.parseInt(arr.get(1));
            } catch (NumberFormatException e) { }
        }

        // Resolves to the label-and-value overload: the action is "CustomHTMLInteraction", the
        // category the current screen and the label the title text.
        trackEvent("CustomHTMLInteraction", title, value);
    }

    @Override
    public void trackShare(PagedDocControl pageControl, String shareType, boolean success) {
        super.trackShare(pageControl, shareType, success);
        // A null share type sends nothing; otherwise the action is always "Post".
        if (shareType != null) {
            trackShare(pageControl, shareType, "Post", success);
        }
    }

    public void trackShare(PagedDocControl pageControl, String shareType, String action, boolean success) {
        // The page control's data source must be a DocumentExtendedDataSource; the URL is the
        // external URL of the page currently shown.
        String url = ((DocumentExtendedDataSource)pageControl.dataSource()).externalURLForPageNumber(pageControl.pageNumber()).toExternalForm();
        // For example, share type "mail" with action "Post" gives the label "mail:Post".
        String label = String.format(Locale.US, "%s:%s", shareType, action);
        // A copy is made so the page URL goes on this hit only, not into the shared map.
        HashMap<Integer, String> customDimensions = new HashMap(customDimensions());
        customDimensions.put(KGGACustomDimensions.URL, url);

        // The outcome only chooses the action name; label and dimensions are the same either way.
        if (success) {
            trackEvent("Share", currentScreen(), label, null, customDimensions);
        } else {
            trackEvent("ShareFailed", currentScreen(), label, null, customDimensions);
        }
    }

        @Override
        public void trackSearchOpened() {
            super.trackSearchOpened();
            trackEvent("SearchOpened");
        }

    @Override
    public void trackSearchPerformed(SearchControl searchControl) {
        super.trackSearchPerformed(searchControl);
        // The search term the user typed becomes the event label.
        trackEvent("SearchPerformed", searchControl.searchTerm());
    }

    @Override
    public void trackSoundPlayerOpened() {
        super.trackSoundPlayerOpened();
        trackEvent("SoundPlayerOpened");
    }

    @Override
    public void trackSoundStarted(String soundPath) {
        super.trackSoundStarted(soundPath);
        trackEvent("SoundStarted", soundPath);
    }

    @Override
    public void trackSoundStopped(String soundPath) {
        super.trackSoundStopped(soundPath);
        trackEvent("SoundStopped", soundPath);
    }

    @Override
    public void trackPromoClicked(String promoImagePath) {
        super.trackPromoClicked(promoImagePath);
        trackEvent("PromoClicked", promoImagePath);
    }

    @Override
    public void trackProductShared(String productName) {
        super.trackProductShared(productName);
        trackEvent("ProductShare", productName);
    }

    @Override
    public void trackProductShopped(String productName) {
        super.trackProductShopped(productName);
        trackEvent("ProductShop", productName);
    }

    @Override
    public void trackProductTapped(String productName) {
        super.trackProductTapped(productName);
        trackEvent("ProductTapped", productName);
    }

    @Override
    public void trackWishlistAdd(String productName) {
        super.trackWishlistAdd(productName);
        trackEvent("WishlistAdd", productName);
    }

    @Override
    public void trackWishlistRemove(String productName) {
        super.trackWishlistRemove(productName);
        trackEvent("WishlistRemove", productName);
    }

    @Override
    public void trackWishlistClear(String productName) {
        super.trackWishlistClear(productName);
        trackEvent("WishlistClear", productName);
    }

    @Override
    public void trackWishlistShare(String productName) {
        super.trackWishlistShare(productName);
        trackEvent("WishlistShare", productName);
    }

    @Override
    public void trackUserDataCapture() {
        super.trackUserDataCapture();
        trackEvent("UserDataCapture");
    }

    @Override
    public void trackUserDataCaptureSkipped() {
        super.trackUserDataCaptureSkipped();
        trackEvent("UserDataCaptureSkipped");
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error) {
        super.trackUserDataCaptureFailedWithError(error);
        // The exception goes only to the base class; the event carries no label.
        trackEvent("UserDataCaptureFailed");
    }

    @Override
    public void trackCurrentScreenEvent(String eventName, String category, ArrayList<String> parameters) {
        super.trackCurrentScreenEvent(eventName, category, parameters);
        // Here the category string is used as the event category instead of the current screen.
        trackEvent(eventName, category, labelForParameters(parameters), null, customDimensions());
    }

    @Override
    public void trackCurrentScreenEvent(String eventName, ArrayList<String> parameters) {
        super.trackCurrentScreenEvent(eventName, parameters);
        // The category is the current screen here, through the two-argument trackEvent.
        trackEvent(eventName, labelForParameters(parameters));
    }

    @Override
    public void trackBackgroundEvent(String eventName, Document document, ArrayList<String> parameters) {
        super.trackBackgroundEvent(eventName, document, parameters);

        // Without a document the dimensions stay null, so the hit carries none.
        HashMap<Integer,String> customDimensions = null;
        if (document != null) {
            customDimensions = customDimensionsForContext(contextForPage(null, document));
        }

        trackEvent(eventName, KGInternalCategory, labelForParameters(parameters), null, customDimensions);
    }

    String labelForParameters(ArrayList<String> parameters) {
        // Only the first parameter is used. Example: "section: Sport" split on ':' has the last
        // part " Sport", which is trimmed to "Sport". A null or empty list returns a null label.
        if (parameters != null && parameters.size() > 0) {
            String param = parameters.get(0);
            ArrayList<String> arr = StringUtils.componentsSeparatedByString(param, ":");
            // If the split yields null, the label is built from an empty string.
            String lastElement = (arr != null ? arr.get(arr.size()-1) : "");
            String label = StringUtils.stringByTrimmingWhitespaceCharacters(lastElement);
            return label;
        }

        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(Application.context());
        // Opt-out is set on the process-wide singleton, so it stops every tracker; the base class
        // setEnabled is not called.
        analytics.setAppOptOut(!enabled);
    }

    HashMap<Integer,String> customDimensions() {
        // Returns the live shared map; callers that add per-hit values copy it first.
        return _customDimensions;
    }

    void setCustomDimensions(HashMap<Integer,String> customDimensions) {
        // Replaces the reference. syncContext passes back the map it got from
        // customDimensionsForContext, normally the same object.
        _customDimensions = customDimensions;
    }

    private HashMap<Integer,String> customDimensionsForContext(Dictionary context) {
        // No copy is taken: every write below goes into the shared map, and the returned reference
        // is that map.
        HashMap<Integer, String> customDimensions = customDimensions();

        // Remember values
        if (context.objectForKey("KGAnalyticsContextEditionName") != null) {
            // Only non-null context values overwrite. A null leaves the previous value in place,
            // so an earlier document's edition or page data can stay on later hits.
            customDimensions.put(KGGACustomDimensions.EditionName, (String)context.objectForKey("KGAnalyticsContextEditionName"));
        }
        if (context.objectForKey("KGAnalyticsContextEditionCost") != null) {
            customDimensions.put(KGGACustomDimensions.EditionCost, (String)context.objectForKey("KGAnalyticsContextEditionCost"));
        }
        if (context.objectForKey("KGAnalyticsContextPageType") != null) {
            customDimensions.put(KGGACustomDimensions.PageType, (String)context.objectForKey("KGAnalyticsContextPageType"));
        }
        if (context.objectForKey("KGAnalyticsContextPageNumber") != null) {
            customDimensions.put(KGGACustomDimensions.PageNumber, (String)context.objectForKey("KGAnalyticsContextPageNumber"));
        }
        if (context.objectForKey("KGAnalyticsContextPageName") != null) {
            customDimensions.put(KGGACustomDimensions.PageName, (String)context.objectForKey("KGAnalyticsContextPageName"));
        }
        if (context.objectForKey("KGAnalyticsContextSection") != null) {
            customDimensions.put(KGGACustomDimensions.Section, (String)context.objectForKey("KGAnalyticsContextSection"));
        }
        if (context.objectForKey("KGAnalyticsContextAuthor") != null) {
            customDimensions.put(KGGACustomDimensions.Author, (String)context.objectForKey("KGAnalyticsContextAuthor"));
        }

        // Custom screen properties
        for (String key : customScreenProperties().allKeys()) {
            // Screen property values are read as lists and their first element is used; an empty
            // list leaves the slot unchanged.
            Integer dimension = indexForCustomDimension(key);
            if (dimension != NotFound) {
                ArrayList<String> arr = (ArrayList<String>) customScreenProperties().objectForKey(key);
                if (!arr.isEmpty()) {
                    customDimensions.put(dimension, arr.get(0));
                }
            }
        }
        // Pending screen properties are cleared after one use, so a later call does not apply them
        // again, though their values stay in the shared map.
        setCustomScreenProperties(null);

        return customDimensions;
    }

    private HitBuilders.EventBuilder createEventBuilder(HashMap<Integer,String> customDimensions) {
        // Null dimensions give a bare builder; internal events rely on this.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        // Set custom dimensions
        if (customDimensions != null) {
            for (Map.Entry<Integer, String> entry : customDimensions.entrySet()) {
                builder.setCustomDimension(entry.getKey(), entry.getValue());
            }
        }

        return builder;
    }

    private HitBuilders.ScreenViewBuilder createScreenViewBuilder() {
        // Always uses the shared map, so screen-view and purchase hits cannot carry per-hit
        // extras.
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

        // Set custom dimensions
        for (Map.Entry<Integer,String> entry : customDimensions().entrySet()) {
            builder.setCustomDimension(entry.getKey(), entry.getValue());
        }

        return builder;
    }

    private void sendScreenViewEvent(String screenName) {
        // Syncing first keeps the dimensions current. The screen name is set on the tracker, not
        // the builder, so it also stays on later event hits.
        syncContext();
        _tracker.setScreenName(screenName);
        _tracker.send(createScreenViewBuilder().build());
    }

    private void trackPurchaseForTransaction(String purchaseTitle,
                                             String sku,
                                             String currencyCode,
                                             double price,
                                             String transactionId,
                                             String provider,
                                             String category) {
        // The purchase is sent as a screen-view hit carrying a product action, with the shared
        // dimensions attached.
        HitBuilders.ScreenViewBuilder builder = createScreenViewBuilder();

        Product product = new Product();
        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE);
        // Quantity is fixed at 1 and revenue equals the price: a price of 4.99 gives product price
        // 4.99 and transaction revenue 4.99.
        product.setName(purchaseTitle).setId(sku).setQuantity(1).setPrice(price).setCategory(category);
        productAction.setTransactionId(transactionId).setTransactionAffiliation(provider).setTransactionRevenue(price);
        builder.addProduct(product).setProductAction(productAction);

        if (!TextUtils.isEmpty(currencyCode)) {
            // The currency is set on the tracker and persists; an empty code leaves whatever
            // currency was set before.
            _tracker.set("&cu", currencyCode);
        }
        _tracker.send(builder.build());

        PPLog.Log("Sending e-commerce transaction (%s Purchase) event with data:\n\tStore Provider %s\n\tProduct ID: %s\n\tTransaction ID: %s\n\tPrice: %f\n\tCurrency: %s",
                  purchaseTitle, provider, sku, transactionId, price, currencyCode);
    }

    /**
     * A non-null numeric value is put on the hit as the event value.
     */
    private void trackEvent(String action, String category, String label, Number value, HashMap<Integer,String> customDimensions) {
        HitBuilders.EventBuilder builder = createEventBuilder(customDimensions);
        if (value != null) {
            builder.setValue(value.longValue());
        }
        // The category and label may be null; a null dimension map adds no dimensions.
        _tracker.send(builder.setCategory(category).setAction(action).setLabel(label).build());
    }

    @Override
    public void trackFirstRun() {
        // Only the Google Analytics event is sent; the base class method is not invoked.
        trackEvent("FirstRun", KGInternalCategory, null, null, null);
    }

    @Override
    public void trackDeveloperEvent(String label) {
        // Sent under the internal category but with the shared dimensions as last synced.
        trackEvent("DeveloperEvent", KGInternalCategory, label, null, customDimensions());
    }
}
