/*
 * Turns the analytics callbacks of KGAnalyticsContext into calls on two abstract sinks, trackEvent
 * and trackScreen, which a subclass implements for a concrete analytics service. Most overrides
 * first call into the superclass and then send a fixed event name with a context map built by one
 * of the helpers baseContext, fullContext, docContext or labelContext. Each helper layers several
 * Dictionary sources into a new Dictionary through mergeDictionaries, ending with the custom user
 * properties and then the custom screen properties. So for any key present in several layers, the
 * last value written comes from the screen properties. Labels come from event arguments, flags
 * written as "YES"/"NO", or the first parameter reduced by labelForParameters.
 */
package com.altero.pugpig.net.analytics;

import android.net.Uri;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract, so a subclass only decides where events and screens go. Which event fires, and what
 * context it carries, is fixed here.
 */
public abstract class SimpleAnalytics extends KGAnalyticsContext {
    /**
     * The five keys below are the names under which fullContext stores its optional arguments in
     * the outgoing map.
     */
    public static final String ContextCurrency = "KGAnalyticsContextCurrency";
    public static final String ContextLabel = "KGAnalyticsContextLabel";
    public static final String ContextPrice = "KGAnalyticsContextPrice";
    public static final String ContextStoreProvider = "KGAnalyticsContextStoreProvider";
    public static final String ContextTransactionId = "KGAnalyticsContextTransactionId";



    /**
     * Receives each named event together with the map produced by one of the context helpers
     * below.
     */
    public abstract void trackEvent(String eventName, HashMap<String, Object> context);
    /**
     * Receives screen views from the setScreen and setPageViewInPageControl overrides.
     */
    public abstract void trackScreen(String screenName, HashMap<String, Object> context);



    /**
     * Returns the basic info dictionary.
     *
     * @return A newly layered dictionary including the base, user and screen context.
     */
    protected HashMap<String, Object> baseContext() {
        // Skips contextForPage entirely, so events built here carry no page or document keys.
        // labelContext, by contrast, still merges contextForPage(null, null).
        Dictionary d = new Dictionary();

        // Merged in this order, the screen properties are written last. They therefore have the
        // final say over the user properties and the base context.
        mergeDictionaries(d, context());
        mergeDictionaries(d, customUserProperties());
        mergeDictionaries(d, customScreenProperties());

        return d.map();
    }

    /**
     * Returns the full info dictionary.
     *
     * @return newly layered dictionary including base context and any supplied values.
     */
    protected HashMap<String, Object> fullContext(String label, PagedDocControl page, Document doc, String currency, double price, String transactionId, String storeProvider) {
        // Seven arguments, each optional. Nulls, and a price that is not above zero, add nothing.
        Dictionary d = new Dictionary();

        mergeDictionaries(d, context());
        // Page and document context come right after the base context. Any of the explicit keys
        // set below is written after it.
        mergeDictionaries(d, contextForPage(page, doc));

        if (label != null) {
            d.setObject(label, ContextLabel);
        }
        if (currency != null) {
            d.setObject(currency, ContextCurrency);
        }
        // Only a positive price is stored. For example, 0.0 from docContext or labelContext adds
        // no price key, and a negative or NaN price is also left out.
        if (price > 0.0) {
            d.setObject(price, ContextPrice);
        }
        if (transactionId != null) {
            d.setObject(transactionId, ContextTransactionId);
        }
        if (storeProvider != null) {
            d.setObject(storeProvider, ContextStoreProvider);
        }

        // The custom layers come after the explicit values, so a custom property with the same key
        // as, say, ContextLabel is the one written last.
        mergeDictionaries(d, customUserProperties());
        mergeDictionaries(d, customScreenProperties());

        return d.map();
    }

    /**
     * Returns the info dictionary for a document.
     *
     * @return newly layered dictionary including base context and the document's context.
     */
    protected HashMap<String, Object> docContext(Document doc) {
        // Uses only the document, reaching contextForPage with a null page. This is the context
        // every document-related event below uses.
        return fullContext(null, null, doc, null, 0.0, null, null);
    }

    /**
     * Returns the full info dictionary including a label.
     *
     * @param label Label for the event.
     * @return newly layered dictionary including base context and label.
     */
    protected HashMap<String, Object> labelContext(String label) {
        // A null label adds no label key, so callers can pass through possibly-null values such as
        // a URL string or a search term.
        return fullContext(label, null, null, null, 0.0, null, null);
    }



    /**
     * Keys starting with the schema attribute prefix are removed before the properties reach the
     * superclass. For example, of an attribute-prefixed key and a key "plan", only "plan" is
     * passed on. Null is handed to the superclass unchanged.
     */
    public void setCustomUserProperties(Dictionary properties) {
        if (properties != null) {
            // Drop all attribute properties.
            Dictionary filteredProperties = new Dictionary();
            // The keys are copied into a list first, so the loop does not walk the key set of the
            // map it reads values from.
            ArrayList<String> allKeys = new ArrayList<String>(properties.map().keySet());
            for (String key : allKeys) {
                if (!key.startsWith("http://schema.pugpig.com/attribute/")) {
                    filteredProperties.map().put(key, properties.map().get(key));
                }
            }
            properties = filteredProperties;
        }

        // Called after filtering, so whatever the superclass keeps for customUserProperties()
        // never holds attribute keys.
        super.setCustomUserProperties(properties);
    }



    public void setScreen(String screenName) {
        // The superclass is updated before the screen is sent, so the context built on the next
        // line reflects the new screen.
        super.setScreen(screenName);

        trackScreen(screenName, baseContext());
    }

    public void setScreen(String screenName, Document document) {
        super.setScreen(screenName, document);

        trackScreen(screenName, docContext(document));
    }

    public void setScreen(String screenName, Scrapbook scrapbook) {
        super.setScreen(screenName, scrapbook);

        // Sends no scrapbook details; only the base context goes with the screen name.
        trackScreen(screenName, baseContext());
    }

    public void setPageViewInPageControl(PagedDocControl page) {
        // The cast picks the Document overload. The page view is then handled there with no
        // document.
        setPageViewInPageControl(page, (Document)null);
    }

    public void setPageViewInPageControl(PagedDocControl page, Document doc) {
        super.setPageViewInPageControl(page, doc);

        // The screen name comes from screenNameForPage for this page and document, and the context
        // holds the page and document layers.
        trackScreen(screenNameForPage(page, doc), fullContext(null, page, doc, null, 0.0, null, null));
    }



    public void trackBackgroundPushReceived() {
        super.trackBackgroundPushReceived();
        trackEvent("BackgroundPushReceived", baseContext());
    }

    public void trackBackgroundPushFailed(String reason) {
        super.trackBackgroundPushFailed(reason);
        trackEvent("BackgroundPushFailed", labelContext(reason));
    }

    public void trackBackgroundDownloadDeferred() {
        super.trackBackgroundDownloadDeferred();
        trackEvent("BackgroundDownloadDeferred", baseContext());
    }

    public void trackDeepLinkOpened(Uri URL) {
        super.trackDeepLinkOpened(URL);
        trackEvent("DeepLinkOpened", labelContext(URL != null ? URL.toString() : null));
    }

    public void trackOPDSFeedChecked(String URLStr) {
        super.trackOPDSFeedChecked(URLStr);
        trackEvent("OPDSFeedChecked", labelContext(URLStr));
    }

    public void trackOPDSFeedError(String error) {
        super.trackOPDSFeedError(error);
        trackEvent("OPDSFeedError", labelContext(error));
    }

    public void trackDownloadStart(Document doc) {
        super.trackDownloadStart(doc);
        trackEvent("DownloadStarted", docContext(doc));
    }

    public void trackDownloadEnd(Document doc) {
        super.trackDownloadEnd(doc);
        trackEvent("DownloadCompleted", docContext(doc));
    }

    public void trackDownloadFailed(Document doc) {
        super.trackDownloadFailed(doc);
        trackEvent("DownloadFailed", docContext(doc));
    }

    public void trackDownloadCancelled(Document doc) {
        super.trackDownloadCancelled(doc);
        trackEvent("DownloadCancelled", docContext(doc));
    }

    public void trackDownloadError(Document doc, String error, URL url) {
        super.trackDownloadError(doc, error, url);
        // The label follows the pattern "%s: %s", with "?" standing in for a null error or URL, so
        // a missing part still leaves both slots filled.
        trackEvent("DownloadError", fullContext(StringUtils.machineFormat("%s: %s", error != null ? error : "?", url != null ? url : "?"), null, doc, null, 0.0, null, null));
    }

    public void trackAutoDownloadStart(Document doc) {
        super.trackAutoDownloadStart(doc);
        trackEvent("BackgroundDownloadStarted", docContext(doc));
    }

    public void trackAutoDownloadEnd(Document doc) {
        super.trackAutoDownloadEnd(doc);
        trackEvent("BackgroundDownloadCompleted", docContext(doc));
    }

    public void trackAutoDownloadFailed(Document doc) {
        super.trackAutoDownloadFailed(doc);
        trackEvent("BackgroundDownloadFailed", docContext(doc));
    }

    public void trackPreviewAction(Document doc) {
        super.trackPreviewAction(doc);
        trackEvent("PreviewClicked", docContext(doc));
    }

    public void trackPreviewOpen(Document doc) {
        // Calls trackPreviewAction in the superclass, not a trackPreviewOpen method, before
        // sending PreviewOpened.
        super.trackPreviewAction(doc);
        trackEvent("PreviewOpened", docContext(doc));
    }

    public void trackArchive(Document doc) {
        super.trackArchive(doc);
        trackEvent("ArchiveClicked", docContext(doc));
    }

    public void trackDownloadAction(Document doc) {
        super.trackDownloadAction(doc);
        trackEvent("DownloadClicked", docContext(doc));
    }

    public void trackUpdateAction(Document doc) {
        super.trackUpdateAction(doc);
        trackEvent("UpdateClicked", docContext(doc));
    }

    public void trackDocumentOpen(Document doc) {
        super.trackDocumentOpen(doc);
        trackEvent("EditionOpened", docContext(doc));
    }

    public void trackBuyAction(Document doc) {
        super.trackBuyAction(doc);
        trackEvent("SingleIssueClicked", docContext(doc));
    }

    public void trackRefreshAction(Document doc) {
        super.trackRefreshAction(doc);
        trackEvent("RefreshClicked", docContext(doc));
    }

    public void trackSubscriptionAction() {
        super.trackSubscriptionAction();
        trackEvent("SubscriptionClicked", baseContext());
    }

    public void trackSubscriptionChosen(String sku) {
        super.trackSubscriptionChosen(sku);
        trackEvent("SubscriptionChosen", labelContext(sku));
    }

    public void trackTextResize(String controlName) {
        super.trackTextResize(controlName);
        trackEvent("TextResize", labelContext(controlName));
    }

    public void trackNightModeChanged(boolean flag) {
        super.trackNightModeChanged(flag);
        // The boolean goes out as the label "YES" or "NO". The other flag-change events below do
        // the same.
        trackEvent("NightMode", labelContext(flag ? "YES" : "NO"));
    }

    public void trackAutoArchiveDurationChanged(int newValue) {
        super.trackAutoArchiveDurationChanged(newValue);
        // The new duration is sent as its decimal string in the label.
        trackEvent("AutoArchiveDuration", labelContext(Integer.toString(newValue)));
    }

    public void trackNotificationsChanged(boolean flag) {
        super.trackNotificationsChanged(flag);
        trackEvent("NotificationsAllowed", labelContext(flag ? "YES" : "NO"));
    }

    public void trackMobileDownloadsChanged(boolean flag) {
        super.trackMobileDownloadsChanged(flag);
        trackEvent("AutoMobileDownloadsAllowed", labelContext(flag ? "YES" : "NO"));
    }

    public void trackWifiDownloadsChanged(boolean flag) {
        super.trackWifiDownloadsChanged(flag);
        trackEvent("AutoWifiDownloadsAllowed", labelContext(flag ? "YES" : "NO"));
    }

    public void trackApplicationReset() {
        super.trackApplicationReset();
        trackEvent("ApplicationReset", baseContext());
    }

    public void trackFilterClicked(String filterType) {
        super.trackFilterClicked(filterType);
        trackEvent("Filter", labelContext(filterType));
    }

    public void trackLogin() {
        super.trackLogin();
        trackEvent("Login", baseContext());
    }

    public void trackLoginFailedWithError(AuthError error) {
        super.trackLoginFailedWithError(error);

        String status = null;
        // error must not be null, since its code is read directly. Each known code becomes a fixed
        // status label.
        switch (error.code()) {
            case AuthError.NO_INTERNET: status = "KGAuthErrorNoInternetConnection"; break;
            case AuthError.NETWORK_FAILURE: status = "KGAuthErrorNetworkFailure"; break;
            case AuthError.SIGN_IN_FAILED: status = "KGAuthErrorSignIn"; break;
            case AuthError.SUBSCRIPTION_EXPIRED: status = "KGAuthErrorSubscriptionExpired"; break;
            case AuthError.UNKNOWN: status = "KGAuthErrorUnknown"; break;

            // An unlisted code leaves status null. labelContext then adds no label key, so
            // LoginFailed is still sent, only without a label.
            default: status = null; break;
        }

        trackEvent("LoginFailed", labelContext(status));
    }

    public void trackLogout() {
        super.trackLogout();
        trackEvent("Logout", baseContext());
    }

    public void trackSingleIssuePurchase(String productIdentifier, String currency, double price, String transactionId, String storeProvider) {
        super.trackSingleIssuePurchase(productIdentifier, currency, price, transactionId, storeProvider);
        trackEvent("SingleIssuePurchase", fullContext(productIdentifier, null, null, currency, price, transactionId, storeProvider));
    }

    public void trackSubscriptionPurchase(String productIdentifier, String currency, double price, String transactionId, String storeProvider) {
        super.trackSubscriptionPurchase(productIdentifier, currency, price, transactionId, storeProvider);
        trackEvent("SubscriptionPurchase", fullContext(productIdentifier, null, null, currency, price, transactionId, storeProvider));
    }

    public void trackExternalLinkOpened(String URLStr) {
        super.trackExternalLinkOpened(URLStr);
        trackEvent("ExternalLinkOpened", labelContext(URLStr));
    }

    public void trackFullScreenImage(String imgSrc) {
        super.trackFullScreenImage(imgSrc);
        trackEvent("FullScreenImage", labelContext(imgSrc));
    }

    public void trackTableOfContentsHidden(boolean hidden) {
        super.trackTableOfContentsHidden(hidden);
        // One flag chooses between two event names, and both carry the base context.
        trackEvent(hidden ? "TableOfContentsClosed" : "TableOfContentsOpened", baseContext());
    }

    public void trackTableOfContentsItemClicked() {
        super.trackTableOfContentsItemClicked();
        trackEvent("TableOfContentsItemClicked", baseContext());
    }

    public void trackNavigatorHidden(boolean hidden) {
        super.trackNavigatorHidden(hidden);
        trackEvent(hidden ? "NavigatorClosed" : "NavigatorOpened", baseContext());
    }

    public void trackNavigatorItemClicked() {
        super.trackNavigatorItemClicked();
        trackEvent("NavigatorItemClicked", baseContext());
    }

    public void trackAddToScrapbook(Scrapbook scrapbook) {
        super.trackAddToScrapbook(scrapbook);
        // The scrapbook argument is not part of the event. Instead, the document is looked up by
        // the edition UUID read from context(). That value is cast to String, so anything else
        // stored under that key would throw a ClassCastException.
        trackEvent("AddToScrapbook", fullContext(null, null, DocumentManager.sharedManager().documentWithUuid((String)context().objectForKey("KGAnalyticsContextEditionUuid")), null, 0.0, null, null));
    }

    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
        super.trackRemoveFromScrapbook(scrapbook);
        trackEvent("RemoveFromScrapbook", fullContext(null, null, DocumentManager.sharedManager().documentWithUuid((String)context().objectForKey("KGAnalyticsContextEditionUuid")), null, 0.0, null, null));
    }

    public void trackCustomHTMLInteraction(String URLStr) {
        super.trackCustomHTMLInteraction(URLStr);
        trackEvent("CustomHTMLInteraction", labelContext(URLStr));
    }

    public void trackShareOpened() {
        super.trackShareOpened();
        trackEvent("ShareOpened", baseContext());
    }

    public void trackShare(PagedDocControl page, String activity, boolean success) {
        super.trackShare(page, activity, success);

        // With no activity nothing is sent at all. Otherwise success chooses between Share and
        // ShareFailed, both using the same page and document context.
        if (activity != null) {
            // The document is found the same way as for the scrapbook events, through the edition
            // UUID stored in context().
            Document doc = DocumentManager.sharedManager().documentWithUuid((String)context().objectForKey("KGAnalyticsContextEditionUuid"));
            if (success) {
                trackEvent("Share", fullContext(null, page, doc, null, 0.0, null, null));
            } else {
                trackEvent("ShareFailed", fullContext(null, page, doc, null, 0.0, null, null));
            }
        }
    }

    public void trackSearchOpened() {
        super.trackSearchOpened();
        trackEvent("SearchOpened", baseContext());
    }

    public void trackSearchPerformed(SearchControl searchBar) {
        super.trackSearchPerformed(searchBar);
        // A null search control yields a null label, so the event goes out without a label key.
        trackEvent("SearchPerformed", labelContext(searchBar != null ? searchBar.searchTerm() : null));
    }

    public void trackSoundPlayerOpened() {
        super.trackSoundPlayerOpened();
        trackEvent("SoundPlayerOpened", baseContext());
    }

    public void trackSoundStarted(String filename) {
        super.trackSoundStarted(filename);
        trackEvent("SoundStarted", labelContext(filename));
    }

    public void trackSoundStopped(String filename) {
        super.trackSoundStopped(filename);
        trackEvent("SoundStopped", labelContext(filename));
    }

    public void trackPromoClicked(String promoID) {
        super.trackPromoClicked(promoID);
        trackEvent("PromoClicked", labelContext(promoID));
    }

    public void trackProductShared(String productID) {
        super.trackProductShared(productID);
        trackEvent("ProductShare", labelContext(productID));
    }

    public void trackProductShopped(String productID) {
        super.trackProductShopped(productID);
        trackEvent("ProductShop", labelContext(productID));
    }

    public void trackProductTapped(String productID) {
        super.trackProductTapped(productID);
        trackEvent("ProductTapped", labelContext(productID));
    }

    public void trackWishlistAdd(String productID) {
        super.trackWishlistAdd(productID);
        trackEvent("WishlistAdd", labelContext(productID));
    }

    public void trackWishlistRemove(String productID) {
        super.trackWishlistRemove(productID);
        trackEvent("WishlistRemove", labelContext(productID));
    }

    public void trackWishlistClear(String productID) {
        super.trackWishlistClear(productID);
        trackEvent("WishlistClear", labelContext(productID));
    }

    public void trackWishlistShare(String productID) {
        super.trackWishlistShare(productID);
        trackEvent("WishlistShare", labelContext(productID));
    }

    public void trackUserDataCapture() {
        super.trackUserDataCapture();
        trackEvent("UserDataCapture", baseContext());
    }

    public void trackUserDataCaptureSkipped() {
        super.trackUserDataCaptureSkipped();
        trackEvent("UserDataCaptureSkipped", baseContext());
    }

    public void trackUserDataCaptureFailedWithError(Exception error) {
        super.trackUserDataCaptureFailedWithError(error);
        // Unlike most label arguments, a null error is turned into "?" here rather than dropping
        // the label.
        trackEvent("UserDataCaptureFailed", labelContext(error != null ? error.toString() : "?"));
    }

    public void trackCurrentScreenEvent(String eventName, String category, ArrayList<String> parameters) {
        super.trackCurrentScreenEvent(eventName, category, parameters);
        // The event is named after the eventName argument, not the category. The category is passed
        // only to the superclass.
        trackEvent(eventName, labelContext(labelForParameters(parameters)));
    }

    public void trackCurrentScreenEvent(String category, ArrayList<String> parameters) {
        super.trackCurrentScreenEvent(category, parameters);
        // In this overload the category itself becomes the event name.
        trackEvent(category, labelContext(labelForParameters(parameters)));
    }

    public void trackBackgroundEvent(String category, ArrayList<String> parameters) {
        super.trackBackgroundEvent(category, parameters);
        trackEvent(category, labelContext(labelForParameters(parameters)));
    }

    public void trackBackgroundEvent(String category, Document doc, ArrayList<String> parameters) {
        super.trackBackgroundEvent(category, doc, parameters);
        // Adds the document's context as well as the label taken from the parameters.
        trackEvent(category, fullContext(labelForParameters(parameters), null, doc, null, 0.0, null, null));
    }

    public void trackDeveloperEvent(String category) {
        super.trackDeveloperEvent(category);
        // Every developer event shares one name, and the category is carried only in the label.
        trackEvent("DeveloperEvent", labelContext(category));
    }

    public void trackFirstRun() {
        super.trackFirstRun();
        trackEvent("FirstRun", baseContext());
    }



    /**
     * Only the first parameter is used. It is split on ":" and the last component, with
     * surrounding whitespace trimmed, becomes the label. For example, "section: News" splits into
     * "section" and " News", giving "News". A null or empty list returns null, so labelContext
     * adds no label.
     */
    protected String labelForParameters(ArrayList<String> parameters) {
        if (parameters != null && parameters.size() > 0) {
            String label;
            ArrayList<String> components = StringUtils.componentsSeparatedByString(parameters.get(0), ":");
            // A null split result gives an empty label rather than null, so such an event still
            // carries a label key.
            label = components != null ? components.get(components.size() - 1) : "";

            return StringUtils.stringByTrimmingWhitespaceCharacters(label);
        } else {
            return null;
        }
    }



    /**
     * Copies every key of src into dest through setObject, so keys already in dest are written
     * again with src's values. src must not be null, since its keys are read directly.
     */
    protected static void mergeDictionaries(Dictionary dest, Dictionary src) {
        for (String key : src.allKeys()) {
            Object value = src.objectForKey(key);
            dest.setObject(value, key);
        }
    }

}
