/*
 * Turns app-wide notifications into calls on one KGAnalytics object, and keeps a small download
 * state for each document so that each download start, end or failure is reported once.
 * createSharedInstanceWithAnalytics builds the shared instance. It registers for auth-change and
 * download notifications and reloads saved states from a file in the caches directory. The
 * download handlers read and update a bit set keyed by document uuid, and write it back to disk
 * after each change. Page-view tracking runs separately: it observes a paged control's page number
 * between the start and stop calls.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreSubscriptionAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotImplementedException;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

public class KGAnalyticsHelper {
    /**
     * Returns null until createSharedInstanceWithAnalytics has run, and returns whichever instance
     * that method created last.
     */
    public static KGAnalyticsHelper sharedInstance() {
        return sharedInstance;
    }
    private static KGAnalyticsHelper sharedInstance;

    /**
     * Builds a helper around the given analytics object, initialises it, stores it as the shared
     * instance and returns it.
     */
    public static KGAnalyticsHelper createSharedInstanceWithAnalytics(KGAnalytics analytics) {
        return sharedInstance = (KGAnalyticsHelper)new KGAnalyticsHelper().initWithAnalytics(analytics);
    }

    protected  Object init() { return(this);}

    private Object initWithAnalytics(KGAnalytics analyticsObj) {
        // The state file lives in the caches directory, and that directory is created first so
        // that writeTrackedDownloadStates can write the file on a fresh install.
        trackedDownloadsCachePath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGAnalyticsTrackedDownloads");
        FileManager.createDirectoryAtPath(FileManager.cachesDirectoryPath(), true);
        analytics = analyticsObj;
        // Each string matches the name of a private handler below, and that handler takes the
        // Notification for the given name.
        NotificationCenter.addObserver(this, "paymentQueueUpdatedTransactions", "KGAuthChangeNotification", null);
        NotificationCenter.addObserver(this, "downloadDidStart", Document.DownloadDidStartNotification, null);
        NotificationCenter.addObserver(this, "downloadDidSucceed", Document.DownloadDidSucceedNotification, null);
        NotificationCenter.addObserver(this, "downloadDidFail", Document.DownloadDidFailNotification, null);
        // States saved by an earlier run are restored, so a download that began before a restart
        // can still be ended or failed once. With no readable file, the map starts empty.
        trackedDownloadingDocumentStates = Dictionary.withContentsOfFile(trackedDownloadsCachePath);
        if (trackedDownloadingDocumentStates == null)
            trackedDownloadingDocumentStates = new Dictionary();
        return this;
    }

    public void startUpdatingScreensForPageControl(PagedDocControl control, Document currentDoc) {
        // Detaches any control observed before, so at most one control reports page changes to
        // this helper.
        stopUpdatingScreensForPageControl();
        currentDocument = currentDoc;
        pageControl = control;
        // Page number changes on this control arrive in observeValueForKeyPath, which reports a
        // page view together with currentDocument.
        pageControl.addObserver(this, "pageNumber", 0, null);
    }

    public void stopUpdatingScreensForPageControl() {
        if (pageControl != null)   {
            pageControl.removeObserver(this, "pageNumber");
            pageControl = null;
        }
        currentDocument = null;
    }

    public void startUpdatingScreensForSlideshow(ViewController slideshowController) {
        throw new NotImplementedException(); //not implemented
    }

    public void stopUpdatingScreensForSlideshow() {
        throw new NotImplementedException(); //not implemented
    }

    /**
     * ORs the background bit into whatever is stored for the document, so flags already set are
     * kept. For example, a stored 0 becomes 128 and a stored 1 becomes 129. The map is saved at
     * once.
     */
    public void  markAutomaticDocumentDownload(Document document) {
        trackedDownloadingDocumentStates.setInteger(KGAnalyticsHelperDownloadStateBackground | trackedDownloadingDocumentStates.integerForKey(document.uuid()), document.uuid());
        writeTrackedDownloadStates();
    }

    /**
     * Only changes from the observed page control are reported, and the change dictionary and
     * context are not read.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if (object == pageControl) {
            analytics.setPageViewInPageControl(pageControl, currentDocument);
        } else {
            if (object == slideshow) {
                throw new NotImplementedException();
            }
        }
    }

    private void paymentQueueUpdatedTransactions(Notification n) {
        if (n != null && n.userInfo() != null) {
            // The notification carries the provider, change type, product identifier and an opaque
            // transaction object under the keys read here.
            String provider = (String)n.userInfo().objectForKey("provider");
            Authorisation.ChangeType changeType = (Authorisation.ChangeType)n.userInfo().objectForKey("type");
            String itemId = (String)n.userInfo().objectForKey("identifier");
            Object transaction = n.userInfo().objectForKey("extra");
            if (changeType == Authorisation.ChangeType.purchase) {
                // Price, currency and transaction id come from the single-issue store, because the
                // notification holds only the identifier and the raw transaction.
                KGMultipleStoreAuthorisation store = PPPurchasesManager.sharedManager().appStoreSingleAuth;
                if (store != null) {
                    PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - purchase tracked (%s) (%s)", itemId, provider);
                    analytics.trackSingleIssuePurchase(itemId, store.getPriceCurrency(itemId), store.getPriceValue(itemId), store.getTransactionId(transaction), provider);
                } else
                    PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - no purchase store found (%s) (%s)", itemId, provider);
            } else if (changeType == Authorisation.ChangeType.subscribe) {
                // Subscriptions are priced through the separate subscription store, in the same
                // way.
                KGMultipleStoreSubscriptionAuthorisation store = PPPurchasesManager.sharedManager().appStoreSubsAuth;
                if (store != null) {
                    PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - subscription tracked (%s) (%s)", itemId, provider);
                    analytics.trackSubscriptionPurchase(itemId, store.getPriceCurrency(itemId), store.getPriceValue(itemId), store.getTransactionId(transaction), provider);
                } else
                    PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - no subscription store found (%s) (%s)", itemId, provider);
            } else {
                // Any other change type only asks the analytics object to resync subscriber state,
                // and the change is logged.
                analytics.syncSubscriberState();
                PPLog.Log("KGAnalyticsHelper: paymentQueueUpdatedTransactions - unhandled changeType %s (%s) (%s)", changeType, itemId, provider);
            }
        }
    }

    private void downloadDidStart(Notification n) {
        Document docWillDownload = (Document)n.object();
        // The stored value is a bit set: 1 means tracked downloading, 2 means tracked processing
        // and 128 means background.
        Integer state = trackedDownloadingDocumentStates.integerForKey(docWillDownload.uuid());
        // A start is tracked only when no bit besides background is set. For example, 128 gives 0
        // here, becomes 129 and reports both an auto start and a normal start. A repeated start
        // with 129 gives 1 and is only logged.
        if ((state & ~KGAnalyticsHelperDownloadStateBackground) == 0)   {
            state = KGAnalyticsHelperDownloadStateTrackedDownloading | state;
            trackedDownloadingDocumentStates.setInteger(state, docWillDownload.uuid());
            writeTrackedDownloadStates();
            if ((state & KGAnalyticsHelperDownloadStateBackground) != 0) {
                analytics.trackAutoDownloadStart(docWillDownload);
            }
            analytics.trackDownloadStart(docWillDownload);
        } else {
            PPLog.Log("Analytics: %s would have failed to track downloading state", docWillDownload.uuid());
        }
    }

    private void downloadDidSucceed(Notification n) {
        Document doc = (Document)n.object();
        Integer state = trackedDownloadingDocumentStates.integerForKey(doc.uuid());
        // An end is reported only if a start was tracked (bit 1 or 2); otherwise it is logged as
        // overtracking.
        if ((state & (KGAnalyticsHelperDownloadStateTrackedDownloading | KGAnalyticsHelperDownloadStateTrackedProcessing)) == 0)
            PPLog.Log("Analytics: %s overtracking a download end", doc.uuid());
        else {
            if ((state & KGAnalyticsHelperDownloadStateBackground) != 0) {
                analytics.trackAutoDownloadEnd(doc);
            }
            analytics.trackDownloadEnd(doc);
        }
        // The entry is dropped whether or not the end was reported, so the next download of this
        // document begins from an empty state.
        trackedDownloadingDocumentStates.removeObjectForKey(doc.uuid());
        writeTrackedDownloadStates();
    }

    private void downloadDidFail(Notification n) {
        Document doc = (Document)n.object();
        // A failure is reported only when the document itself says its download failed, but the
        // entry below is removed in every case.
        if (doc.downloadFailed()) {
            Integer state = trackedDownloadingDocumentStates.integerForKey(doc.uuid());
            if ((state & (KGAnalyticsHelperDownloadStateTrackedDownloading | KGAnalyticsHelperDownloadStateTrackedProcessing)) == 0)
                PPLog.Log("Analytics: %s overtracking a download fail", doc.uuid());
            else {
                if ((state & KGAnalyticsHelperDownloadStateBackground) != 0) {
                    analytics.trackAutoDownloadFailed(doc);
                }
                analytics.trackDownloadFailed(doc);
            }
        }
        trackedDownloadingDocumentStates.removeObjectForKey(doc.uuid());
        writeTrackedDownloadStates();
    }

    private void  writeTrackedDownloadStates() {
        // Rewrites the whole state map to the caches file, and runs after each change so that a
        // restart sees the current states.
        trackedDownloadingDocumentStates.writeToFile(trackedDownloadsCachePath);
    }

    /**
     * Creates the class named by className, resolved against this package and required to be a
     * KGAnalytics, then initialises it with options. Any exception during lookup, creation or init
     * is logged and yields null, so callers have to check the result.
     */
    public static KGAnalytics customAnalyticsClass(String className, Dictionary options) {
        KGAnalytics analyticsInstance = null;
        try {
            analyticsInstance = (KGAnalytics)PPCustomClassHelper.instanceFromName(className, "com.altero.pugpig.net.analytics", KGAnalytics.class);
            analyticsInstance.init(options);
        } catch (Exception ex) {
            PPLog.Log("customAnalyticsClass: ERROR: %s", ex.getLocalizedMessage());
            analyticsInstance = null;
        }
        return(analyticsInstance);
    }

    /**
     * Receives every tracking call, and is set once during initialisation.
     */
    private KGAnalytics analytics;
    private Document currentDocument;
    private PagedDocControl pageControl;
    private ViewController slideshow;
    private String slideshowSourceScreen;
    private String trackedDownloadsCachePath;


    /**
     * Maps each document uuid to its download bit set, and is kept in step with the file at
     * trackedDownloadsCachePath.
     */
    private Dictionary trackedDownloadingDocumentStates;
    private boolean tracking;

    /**
     * The flags are ORed into one int. Background sits apart from the tracking bits so that
     * downloadDidStart can mask it out.
     */
    private static final int KGAnalyticsHelperDownloadStateBackground            = 1<<7;
    private static final int KGAnalyticsHelperDownloadStateTrackedDownloading    = 1<<0;
    private static final int KGAnalyticsHelperDownloadStateTrackedProcessing     = 1<<1;
}
