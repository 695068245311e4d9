/*
 * Keeps one shared analytics context dictionary (app, feed, connectivity, orientation, subscriber
 * status, edition and page details) that the tracking callbacks of KGAnalytics keep current, while
 * most event hooks themselves record nothing here. Page and document callbacks go through
 * updateContextForPage, which builds a dictionary in contextForPage, merges it into the context,
 * and then deletes edition or page keys when the matching argument is null. Subscriber status is
 * worked out in syncSubscriberState from the purchases manager and UserDefaults, persisted, and
 * mirrored into the context. Changes to connectivity, orientation and subscriber status each end
 * with a call to syncContext, and init must run first to reset the context and register the
 * reachability observer.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class KGAnalyticsContext implements KGAnalytics {
    /**
     * An empty or null value means the status has not been loaded yet, and activeSubscriberType
     * then reads it from UserDefaults on first use.
     */
    private String _activeSubscriberType = "";
    static final String KGSubscriberTypeNone = "None";
    static final String KGSubscriberTypeExisting = "ExistingSubscriber";
    static final String KGSubscriberTypeStore = "Subscriber";
    static final String KGSubscriberTypeInactive = "InactiveSubscriber";
    static final String KGSubscriberTypeSingle = "SinglePurchase";
    static final String PPLastPurchasedSingleProductID = "PPLastPurchasedSingleProductID";

    /**
     * The shared context that every update writes into, replaced wholesale by setContext, with
     * null turned into an empty dictionary.
     */
    private Dictionary _context = new Dictionary();
    private Dictionary _customUserProperties = new Dictionary();

    private String _currentScreen;
    private Dictionary _customScreenProperties = new Dictionary();
    /**
     * Set once the reachability observer is registered, so repeated calls to addObservers never
     * register it twice.
     */
    private boolean addedObservers = false;

    static final String CustomAttributeScheme = "http://schema.pugpig.com/attribute/";

    /**
     * Key names for the context dictionary; the subscriber status key is also the UserDefaults key
     * under which that status is persisted.
     */
    public class KGAnalyticsStrings {
        final static String KGAnalyticsContextAppVersion = "KGAnalyticsContextAppVersion";
        final static String KGAnalyticsContextAppName = "KGAnalyticsContextAppName";
        final static String KGAnalyticsContextFeed = "KGAnalyticsContextFeed";
        final static String KGAnalyticsContextOrientation = "KGAnalyticsContextOrientation";
        final static String KGAnalyticsContextConnectivity = "KGAnalyticsContextConnectivity";
        final static String KGAnalyticsContextSubscriberStatus = "KGAnalyticsContextSubscriberStatus";
        final static String KGAnalyticsContextEditionName = "KGAnalyticsContextEditionName";
        final static String KGAnalyticsContextEditionUuid = "KGAnalyticsContextEditionUuid";
        final static String KGAnalyticsContextEditionCost = "KGAnalyticsContextEditionCost";
        final static String KGAnalyticsContextPageType = "KGAnalyticsContextPageType";
        final static String KGAnalyticsContextPageNumber = "KGAnalyticsContextPageNumber";
        final static String KGAnalyticsContextPageName = "KGAnalyticsContextPageName";
        final static String KGAnalyticsContextSection = "KGAnalyticsContextSection";
        final static String KGAnalyticsContextAuthor = "KGAnalyticsContextAuthor";
        final static String KGAnalyticsCustomTagScheme = "http://schema.pugpig.com/custom_tags/";
        final static String KGAnalyticsCustomScheme = "http://schema.pugpig.com/custom_analytics/";
    }

    public Dictionary context() { return _context; }
    void setContext(Dictionary aContext) {
        _context = aContext != null ? aContext : new Dictionary();
    }

    public Dictionary customUserProperties() { return _customUserProperties; }

    /**
     * Each screen change also retries observer registration, which covers the case where no
     * Activity context existed when init ran.
     */
    public void setCurrentScreen(String screen) { _currentScreen = screen; addObservers(); }
    public String currentScreen() { return _currentScreen; }

    public Dictionary customScreenProperties() { return _customScreenProperties; }

    void setCustomScreenProperties(Dictionary dict) {
        _customScreenProperties = dict != null ? dict : new Dictionary();
    }

    /**
     * The order matters: the context is reset first so later writes land in the new dictionary,
     * and the subscriber status is seeded before connectivity and orientation are added and
     * synced. Returns this so callers can chain.
     */
    @Override
    public Object init() {
        setContext(new Dictionary());
        context().setObject(activeSubscriberType(), KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);

        addObservers();

        updateConnectivity();
        updateDeviceOrientation(null);
        syncContext();
        return this;
    }


    /**
     * Registers only when the application context is an Activity. Otherwise the flag stays false
     * and the next call from init, setCurrentScreen, foreground or viewWillAppear tries again. The
     * name passed must match the updateConnectivity method, since the observer is found by name.
     */
    private void addObservers() {
        if(!addedObservers && Application.context() != null && Application.context() instanceof Activity) {
            // observer method is looked up by name
            NetworkReachability.addObserver(this, "updateConnectivity");
            addedObservers = true;
        }
    }

    /**
     * The connection dictionary is ignored, so this behaves the same as init().
     */
    @Override
    public Object init(Dictionary connectionDictionary) {
        return init();
    }

    /**
     * The first call, or any call while the cached value is empty, reads the persisted status. A
     * missing or empty stored value falls back to "None", so the result is never null or empty.
     */
    private String activeSubscriberType() {
        if(_activeSubscriberType == null || _activeSubscriberType.length() == 0) {
            UserDefaults defaults = new UserDefaults();
            String cached = defaults.stringForKey(KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            if(cached == null || cached.length() <= 0) {
                cached = KGSubscriberTypeNone;
            }
            _activeSubscriberType = cached;
        }
        return _activeSubscriberType;
    }

    /**
     * An equal value does nothing. A new value, and null always counts as new, is saved to
     * UserDefaults, synchronized, written into the context and then synced.
     */
    private void setActiveSubscriberType(String subscriberType) {
        if(subscriberType == null || subscriberType.equals(_activeSubscriberType) == false) {
            _activeSubscriberType = subscriberType;

            UserDefaults defaults = new UserDefaults();
            defaults.setObject(_activeSubscriberType, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            defaults.synchronize();

            context().setObject(_activeSubscriberType, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);

            syncContext();
        }
    }

    /**
     * Builds "/Edition/PageView", then "/" plus the document uuid when a document is given, then
     * "/" plus the page name. For uuid "abc" and page id "p5" the result is
     * "/Edition/PageView/abc/p5". An out-of-range page adds an empty name, so the result ends in
     * "/".
     */
    public String screenNameForPage(PagedDocControl pageControl, Document doc) {
        StringBuilder builder = new StringBuilder("/Edition/PageView");
        if (doc != null) {
            builder.append(String.format(Locale.US, "/%s", doc.uuid()));
        }

        String pageName = uniqueNameForPage(pageControl);
        builder.append(String.format(Locale.US, "/%s", pageName));
        return builder.toString();
    }

    /**
     * pageControl and its data source must be non-null. An index below 0 or at or beyond
     * numberOfPages gives "".
     */
    public String uniqueNameForPage(PagedDocControl pageControl)
    {
        DocumentDataSource ds = pageControl.dataSource();

        int pageIndex = pageControl.pageNumber();
        if (pageIndex <= -1 || pageIndex >= ds.numberOfPages()) {
            return "";
        }

        // A non-extended data source yields "" rather than null, so the URL fallback below runs
        // only when an extended source returns null for the page.
        String pageUniqueId = (ds instanceof DocumentExtendedDataSource) ? ((DocumentExtendedDataSource) ds).uniqueIdForPageNumber(pageIndex) : "";
        String pageIdentifier = pageUniqueId != null ? pageUniqueId : "";

        // If we have no identifier, use the file name as a fallback
        if (pageUniqueId == null) {
            URL pageURL = ds.urlForPageNumber(pageIndex);
            if (pageURL != null) {
                pageIdentifier = lastPathComponent(pageURL.getPath());
            }
        }

        return pageIdentifier;
    }

    /**
     * document must be non-null. Any link whose rel equals the acquisition sample relation marks
     * the edition as a sample; entries with no rel are skipped.
     */
    static boolean isSampleEdition(Document document) {
        if(document.links() != null) {
            for(Dictionary link : document.links()) {
                String rel = (String)link.objectForKey("rel");
                if(rel != null && rel.equals("http://opds-spec.org/acquisition/sample")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a new dictionary, but it also writes the page type straight into the shared context
     * when the page is valid.
     */
    Dictionary contextForPage(PagedDocControl pagePageControl, Document document)
    {
        Dictionary dictionary = new Dictionary();
        if (document != null) {
            dictionary.setObject(document.name(), KGAnalyticsStrings.KGAnalyticsContextEditionName);
            // Sample takes precedence over paid, so a sample of an edition that needs
            // authorisation is reported as "Sample".
            dictionary.setObject(isSampleEdition(document) ? "Sample" : (document.requiresAuthorisation() ? "Paid" : "Free"), KGAnalyticsStrings.KGAnalyticsContextEditionCost);
            dictionary.setObject((document.uuid()), KGAnalyticsStrings.KGAnalyticsContextEditionUuid);
            dictionary.setObject((document.author()), KGAnalyticsStrings.KGAnalyticsContextAuthor);
        }

        if (pagePageControl != null)
        {
            DocumentExtendedDataSource datasource = (pagePageControl.dataSource() instanceof DocumentExtendedDataSource) ? (DocumentExtendedDataSource)pagePageControl.dataSource() : null;

            int pageNumber = pagePageControl.pageNumber();

            // A page index outside 0 to numberOfPages-1, or a missing or non-extended data source,
            // leaves out every page key, so a control with no valid page adds only edition data.
            if (pageNumber > -1 && datasource != null && pageNumber < datasource.numberOfPages()) {

                // set the page type in the context, so that it's relayed to all events.
                context().setObject(defaultedString(datasource.pageTypeForPageNumber(pageNumber), "None"), KGAnalyticsStrings.KGAnalyticsContextPageType);

                // The zero-based index is shown one-based and padded to four digits, so index 4
                // becomes "0005".
                dictionary.setObject(String.format(Locale.US, "%04d", (pageNumber + 1)), KGAnalyticsStrings.KGAnalyticsContextPageNumber);
                // The edition name is read from the shared context as it stands before this call's
                // result is merged, so it is the last merged edition name, or "None" if there is
                // none.
                String documentName = defaultedString((String)context().objectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionName), "None");
                String pageTitle = defaultedString(datasource.titleForPageNumber(pageNumber), "None");
                dictionary.setObject(String.format(Locale.US, "%s: %s", documentName, pageTitle), KGAnalyticsStrings.KGAnalyticsContextPageName);
                dictionary.setObject( defaultedString(datasource.sectionForPageNumber(pagePageControl.pageNumber()), "None"), KGAnalyticsStrings.KGAnalyticsContextSection);
                // When the page is valid, the page author overwrites the document author set
                // above, since both use the same key.
                dictionary.setObject(defaultedString(datasource.authorForPageNumber(pageNumber), "None"), KGAnalyticsStrings.KGAnalyticsContextAuthor);

            }
        }

        return dictionary;
    }

    /**
     * Called by the reachability observer as well as by init.
     */
    void updateConnectivity()
    {
        context().setObject(KGAnalyticsUtils.nameForConnection(), KGAnalyticsStrings.KGAnalyticsContextConnectivity);
        syncContext();
    }

    /**
     * Any value other than portrait, including an undefined orientation, is stored as "Landscape".
     * The notification argument is not read.
     */
    void updateDeviceOrientation(Notification notification)
    {
        int orientation = Application.orientation();
        context().setObject(orientation == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : "Landscape",
                KGAnalyticsStrings.KGAnalyticsContextOrientation);
        syncContext();
    }

    /**
     * Merging only adds or overwrites keys, so the removals below clear edition or page keys left
     * over from an earlier page when the matching argument is null.
     */
    void updateContextForPage(PagedDocControl pagePageControl, Document document)
    {
        mergeDictionaries(context(), contextForPage(pagePageControl, document));
        if (document == null) {
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionUuid);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionName);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionCost);
        }
        // A null control also removes the author key, even if a document set one during the merge
        // above.
        if (pagePageControl == null) {
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageType);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageNumber);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageName);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextSection);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextAuthor);
        }
        else {
            // Only extended data sources replace the custom screen properties. A null result from
            // propertiesForPageNumber becomes an empty dictionary, and other sources keep the
            // previous properties.
            if(pagePageControl.dataSource() instanceof DocumentExtendedDataSource) {
                setCustomScreenProperties(((DocumentExtendedDataSource) pagePageControl.dataSource()).propertiesForPageNumber(pagePageControl.pageNumber()));
            }
        }
    }

    void syncContext() { }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void setVersion(String version) {
        context().setObject(version, KGAnalyticsStrings.KGAnalyticsContextAppVersion);
    }

    @Override
    public void setAppName(String appName) {
        context().setObject(appName, KGAnalyticsStrings.KGAnalyticsContextAppName);
    }

    @Override
    public void setFeedName(String feedName) {
        context().setObject(feedName, KGAnalyticsStrings.KGAnalyticsContextFeed);
    }

    @Override
    public void setCustomUserProperties(Dictionary dictionary) {
        _customUserProperties = dictionary != null ? dictionary : new Dictionary();
    }

    /**
     * Clears both the page keys and the edition keys before recording the screen name.
     */
    @Override
    public void setScreen(String screen) {
        updateContextForPage(null, null);
        setCurrentScreen(screen);
    }

    /**
     * Keeps the edition keys for the given document while clearing the page keys.
     */
    @Override
    public void setScreen(String screen, Document document) {
        updateContextForPage(null, document);
        setCurrentScreen(screen);
    }

    @Override
    public void setScreen(String screen, Scrapbook scrapbook) {
        updateContextForPage(null, null);
        setCurrentScreen(screen);
    }

    /**
     * With no document the edition keys are removed, and unlike the two-argument form the current
     * screen name is not changed.
     */
    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl) {
        updateContextForPage(pageControl, null);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Document document) {
        updateContextForPage(pageControl, document);
        setCurrentScreen("/Edition/PageView");
    }

    /**
     * The page URL from the control is mapped to an index in the scrapbook's data source, and that
     * index is checked against the control's page count before the scrapbook's document is looked
     * up. scrapbook must be non-null when the control and its data source are set.
     */
    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook) {
        if (pageControl != null && pageControl.dataSource() != null) {
            URL pageURL = pageControl.dataSource().urlForPageNumber(pageControl.pageNumber());
            int pageNumber = scrapbook.dataSource().pageNumberForURL(pageURL);
            if (pageNumber >= 0 && pageNumber < pageControl.numberOfPages()) {
                Document document = scrapbook.documentForIndex(pageNumber);
                setPageViewInPageControl(pageControl, document);
            }
        }
    }

    @Override
    public void trackDownloadAction(Document aDoc) {
        updateContextForPage(null, aDoc);
    }

    @Override
    public void trackUpdateAction(Document aDoc) {
        updateContextForPage(null, aDoc);
    }

    /**
     * Updates only when the document differs from the edition uuid already in the context. A null
     * document always updates, which clears the edition keys.
     */
    @Override
    public void trackDocumentOpen(Document aDoc) {
        String uuid = null;
        Dictionary context = _context;
        if(context != null) {
            uuid = (String)context.objectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionUuid);
        }
        if(aDoc == null || aDoc.uuid().equals(uuid) == false)
            updateContextForPage(null, aDoc);
    }

    @Override
    public void trackDownloadStart(Document aDoc) {
        updateContextForPage(null, aDoc);
    }

    @Override
    public void trackDownloadEnd(Document aDoc) {
        updateContextForPage(null, aDoc);
    }

    @Override
    public void trackDownloadFailed(Document aDoc) {
        updateContextForPage(null, aDoc);
    }

    @Override
    public void trackDownloadCancelled(Document aDoc) {

    }

    @Override
    public void trackBackgroundDownloadDeferred() {

    }

    @Override
    public void trackDownloadError(Document aDoc, String message, URL url) {

    }

    @Override
    public void trackAutoArchiveDurationChanged(int duration) {

    }

    @Override
    public void trackAutoDownloadStart(Document aDoc) {
        updateContextForPage(null, aDoc);
    }

    @Override
    public void trackAutoDownloadEnd(Document aDoc) {
        updateContextForPage(null, aDoc);
    }

    @Override
    public void trackAutoDownloadFailed(Document aDoc) {
        updateContextForPage(null, aDoc);
    }

    @Override
    public void trackPreviewAction(Document aDoc) {
        updateContextForPage(null, aDoc);
    }

    @Override
    public void trackPreviewOpen(Document aDoc) {
        updateContextForPage(null, aDoc);
    }

    @Override
    public void trackOPDSFeedChecked(String url) {

    }

    @Override
    public void trackOPDSFeedError(String url) {

    }

    @Override
    public void trackBuyAction(Document aDoc) {
        updateContextForPage(null, aDoc);
    }

    /**
     * Checks in priority order: an existing Pugpig subscriber, then an app store subscriber, then
     * a recorded single purchase, then a logged-in user with none of these, otherwise "None". If
     * nameOfSubscriptionAppStore returned "Store", the status would be "StoreSubscriber".
     */
    @Override
    public void syncSubscriberState() {
        String subscriberType = KGSubscriberTypeNone;
        if(PPPurchasesManager.sharedManager().isPugpigSubscriber()) {
            subscriberType = KGSubscriberTypeExisting;
        } else if(PPPurchasesManager.sharedManager().isAppStoreSubscriber()) {
            subscriberType = PPPurchasesManager.sharedManager().nameOfSubscriptionAppStore() + KGSubscriberTypeStore;
        } else {
            String productId = new UserDefaults().stringForKey(PPLastPurchasedSingleProductID);
            if(productId != null && productId.isEmpty() == false) {
                subscriberType = PPPurchasesManager.sharedManager().nameOfSingleItemAppStore() + KGSubscriberTypeSingle;
            } else if(PPPurchasesManager.sharedManager().isLoggedIn()) {
                subscriberType = KGSubscriberTypeInactive;
            }
        }
        setActiveSubscriberType(subscriberType);
    }

    @Override
    public void trackFirstRun() {

    }

    @Override
    public void trackUserDataCapture() {

    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error) {

    }

    @Override
    public void trackUserDataCaptureSkipped() {

    }

    @Override
    public void trackSubscriptionChosen(String productId) {

    }

    @Override
    public void trackNotificationsChanged(boolean on) {

    }

    @Override
    public void trackBackgroundPushReceived() {

    }

    @Override
    public void trackBackgroundPushFailed(String message) {

    }

    @Override
    public void trackWifiDownloadsChanged(boolean on) {

    }

    @Override
    public void trackMobileDownloadsChanged(boolean on) {

    }

    @Override
    public void trackNightModeChanged(boolean on) {

    }

    @Override
    public void trackApplicationReset() {

    }

    @Override
    public void trackLogin() {
        syncSubscriberState();
    }

    @Override
    public void trackLogout() {
        syncSubscriberState();
    }

    @Override
    public void trackLoginFailedWithError(AuthError authError) {}

    @Override
    public void trackSingleIssuePurchase(String productID, String currencyCode, double price, String orderRef, String storeType) {
        // The product id is stored before syncing so that syncSubscriberState's single-purchase
        // branch sees it. This applies when the user is not a subscriber of either kind.
        UserDefaults defaults = new UserDefaults();
        defaults.setObject(productID, PPLastPurchasedSingleProductID);
        defaults.synchronize();
        syncSubscriberState();
    }

    @Override
    public void trackSubscriptionPurchase(String productID, String currencyCode, double price, String orderRef, String storeType
    ) {
        syncSubscriberState();
    }

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook) {

    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {

    }

    @Override
    public void trackArchive(Document aDoc) {
        updateContextForPage(null, aDoc);
    }

    @Override
    public void trackSearchOpened() { }

    @Override
    public void trackProductShopped(String productId) {

    }

    @Override
    public void trackProductTapped(String productId) {

    }

    @Override
    public void trackWishlistAdd(String productId) {

    }

    @Override
    public void trackWishlistRemove(String productId) {

    }

    @Override
    public void trackWishlistShare(String productId) {

    }

    @Override
    public void trackWishlistClear(String productId) {

    }

    @Override
    public void trackShare(PagedDocControl pagedDocControl, String itemTitle, boolean isCustom) {

    }

    @Override
    public void trackShareOpened() {

    }

    @Override
    public void trackProductShared(String productId) {

    }

    @Override
    public void trackSubscriptionAction() {

    }

    @Override
    public void trackRefreshAction(Document document) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackPromoClicked(String id) {

    }

    @Override
    public void trackTextResize(String resizeDirection) {

    }

    @Override
    public void trackSearchPerformed(SearchControl searchControl) {

    }

    @Override
    public void trackNavigatorItemClicked() {

    }

    @Override
    public void trackNavigatorHidden(boolean hiddenWithoutItemClick) {

    }

    @Override
    public void trackTableOfContentsItemClicked() {

    }

    @Override
    public void trackTableOfContentsHidden(boolean hiddenWithoutItemClick) {

    }

    @Override
    public void trackFullScreenImage(String url) {

    }

    @Override
    public void trackFilterClicked(String filter) {

    }

    @Override
    public void trackDeepLinkOpened(Uri url) {

    }

    @Override
    public void trackExternalLinkOpened(String url) {

    }

    @Override
    public void trackCustomHTMLInteraction(String name) {

    }

    @Override
    public void trackSoundPlayerOpened() {

    }

    @Override
    public void trackSoundStarted(String name) {

    }

    @Override
    public void trackSoundStopped(String name) {

    }

    @Override
    public void trackDeveloperEvent(String message) {

    }

    @Override
    public void trackCurrentScreenEvent(String action, ArrayList<String> parameters) {

    }

    @Override
    public void trackCurrentScreenEvent(String screen, String action, ArrayList<String> parameters) {

    }

    /**
     * The action is passed in the screen position with no document, which clears the edition keys
     * in the context.
     */
    @Override
    public void trackBackgroundEvent(String action, ArrayList<String> parameters) {
        trackBackgroundEvent(action, null, parameters);
    }

    @Override
    public void trackBackgroundEvent(String screen, Document document, ArrayList<String> parameters) {
        updateContextForPage(null, document);
    }

    @Override
    public void trackApplicationWillEnterForeground() {
        addObservers();
    }

    @Override
    public void trackApplicationDidEnterBackground() {

    }

    @Override
    public void trackViewWillAppear(ViewController viewController) {
        addObservers();
    }

    @Override
    public void trackViewWillDisappear(ViewController viewController) {

    }

    /**
     * Turns the document's download failure cause into a fixed label. The "download" case includes
     * the pending error's message, or "???" when there is no error or it has no message. Any other
     * cause gives "unknown". aDoc must be non-null.
     */
    protected String failureReasonForDocument(Document aDoc) {
        int cause = aDoc.downloadFailureCause();
        if(cause == -9) {
            return "no internet connection";
        } else if(cause == -5) {
            return "cancelled";
        } else if(cause == -4) {
            return "malformed";
        } else if(cause == -3) {
            return "unpacking failed";
        } else {
            if(cause == -2) {
                String errorDescription = null;
                if(aDoc.pendingDownloadError != null) {
                    errorDescription = aDoc.pendingDownloadError.getMessage();
                }
                if(errorDescription == null) errorDescription = "???";
                return StringUtils.machineFormat("download (%s)", errorDescription);
            }
        }
        return "unknown";
    }

    /**
     * Copies every key of src into dest, overwriting equal keys and leaving keys found only in
     * dest in place. Both must be non-null.
     */
    private static Dictionary mergeDictionaries(Dictionary dest, Dictionary src) {
        for (String key : src.allKeys()) {
            dest.setObject(src.objectForKey(key), key);
        }
        return dest;
    }

    private static String lastPathComponent(String path) {
        if (path == null) {
            return null;
        }
        // One trailing slash is stepped over, so the search for the separator starts before it.
        int last = path.length() - 1;
        if (last > 0 && path.endsWith("/")) {
            last--;
        }
        int slash = path.lastIndexOf('/', last);
        // With no slash the whole path is kept, and with the only slash at index 0 it is dropped;
        // for example "/p1.html" gives "p1.html" and "p1.html" stays as it is.
        if (slash <= 0) {
            slash++;
        }
        return path.substring(slash);
    }

    /**
     * Only null is replaced, so an empty string is passed through as it is.
     */
    static String defaultedString(String s, String defaultString) {
        return s == null ? defaultString : s;
    }
}
