/*
 * Declares the contract for an analytics sink. It covers configuration (enabled flag, feed and app
 * names, version, custom user properties), screen and page-view tracking, and one callback per
 * user or system event across reading, sharing, purchasing, downloading, login, scrapbooks, search
 * and deep links. Implementations receive the app's own objects, such as Document, Scrapbook,
 * PagedDocControl and ViewController, rather than prepared event payloads, and choose what to
 * extract from them. Several calls come in overloads that add a Document or Scrapbook as context.
 */
package com.altero.pugpig.net.analytics;

import android.net.Uri;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;

public interface KGAnalytics {
    /**
     * Both init overloads return Object, so callers get no typed result; the second takes its
     * options as a Dictionary.
     */
    Object init();

    Object init(Dictionary options);

    boolean isEnabled();

    void setFeedName(String feedName);

    void setAppName(String appName);

    void setVersion(String version);

    void setEnabled(boolean enabled);

    void setCustomUserProperties(Dictionary properties);

    void syncSubscriberState();

    void setPageViewInPageControl(PagedDocControl control);

    /**
     * A page view can be attributed to a scrapbook or a document as well as to the page control.
     */
    void setPageViewInPageControl(PagedDocControl control, Scrapbook scrapbook);

    void setPageViewInPageControl(PagedDocControl control, Document document);

    void setScreen(String screenName);

    void setScreen(String screenName, Document document);

    void setScreen(String screenName, Scrapbook scrapbook);

    void trackApplicationReset();

    void trackApplicationDidEnterBackground();

    void trackApplicationWillEnterForeground();

    void trackFirstRun();

    void trackViewWillAppear(ViewController viewController);

    void trackViewWillDisappear(ViewController viewController);

    void trackCurrentScreenEvent(String event, ArrayList<String> parameters);

    /**
     * Same as the two-argument form, with an added name.
     */
    void trackCurrentScreenEvent(String event, String name, ArrayList<String> parameters);

    void trackDeveloperEvent(String eventName);

    void trackOPDSFeedChecked(String feedName);

    void trackOPDSFeedError(String error);

    void trackDocumentOpen(Document document);

    void trackPreviewOpen(Document document);

    void trackSubscriptionAction();

    /**
     * Purchase callbacks carry product id, currency code, price as a double, transaction id and
     * store name; the subscription and single-issue forms share this signature.
     */
    void trackSubscriptionPurchase(String productId, String currencyCode, double price, String transactionId, String store);

    void trackSubscriptionChosen(String priceString);

    void trackSingleIssuePurchase(String productId, String currencyCode, double price, String transactionId, String store);

    void trackNightModeChanged(boolean nightMode);

    void trackTextResize(String size);

    void trackNotificationsChanged(boolean enable);

    void trackExternalLinkOpened(String url);

    void trackTableOfContentsItemClicked();

    void trackCustomHTMLInteraction(String data);

    void trackTableOfContentsHidden(boolean hidden);

    void trackNavigatorHidden(boolean hidden);

    void trackNavigatorItemClicked();

    void trackShareOpened();

    void trackShare(PagedDocControl docControl, String shareType, boolean sharePage);

    void trackSoundPlayerOpened();

    void trackSoundStarted(String name);

    void trackSoundStopped(String name);

    void trackAddToScrapbook(Scrapbook scrapbook);

    void trackRemoveFromScrapbook(Scrapbook scrapbook);

    void trackDownloadFailed(Document document);

    void trackDownloadCancelled(Document document);

    /**
     * Both download-network settings pass their new value in a boolean named enable3G.
     */
    void trackWifiDownloadsChanged(boolean enable3G);

    void trackMobileDownloadsChanged(boolean enable3G);

    void trackBackgroundDownloadDeferred();

    void trackProductShopped(String identifier);

    void trackProductTapped(String identifier);

    void trackProductShared(String identifier);

    void trackWishlistAdd(String identifier);

    void trackWishlistRemove(String identifier);

    void trackWishlistShare(String identifier);

    void trackWishlistClear(String identifier);

    void trackPromoClicked(String offerId);

    void trackFullScreenImage(String url);

    void trackBuyAction(Document document);

    void trackDownloadAction(Document document);

    void trackUpdateAction(Document document);

    void trackRefreshAction(Document document);

    void trackPreviewAction(Document document);

    void trackBackgroundEvent(String eventName, ArrayList<String> parameters);

    /**
     * This overload adds the Document that the background event concerns.
     */
    void trackBackgroundEvent(String eventName, Document document, ArrayList<String> parameters);

    void trackBackgroundPushFailed(String error);

    void trackBackgroundPushReceived();

    void trackUserDataCaptureSkipped();

    void trackUserDataCapture();

    void trackUserDataCaptureFailedWithError(Exception error);

    void trackLogout();

    void trackLogin();

    void trackLoginFailedWithError(AuthError error);

    /**
     * The duration is a plain int; this interface does not fix its unit.
     */
    void trackAutoArchiveDurationChanged(int duration);

    void trackAutoDownloadStart(Document document);

    void trackAutoDownloadEnd(Document document);

    void trackAutoDownloadFailed(Document document);

    void trackArchive(Document document);

    void trackDownloadStart(Document document);

    void trackDownloadEnd(Document document);

    /**
     * Carries the failure message and the failing URL alongside the document.
     */
    void trackDownloadError(Document document, String message, URL url);

    void trackFilterClicked(String filter);

    void trackSearchOpened();

    void trackSearchPerformed(SearchControl searchControl);

    void trackDeepLinkOpened(Uri deeplink);
}
