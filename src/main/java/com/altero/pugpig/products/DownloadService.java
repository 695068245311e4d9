/*
 * Background job that downloads one edition and keeps the job running until that download ends.
 * enqueueWork queues a URI under job id 102. onHandleWork marks the service busy, calls
 * downloadDocument, then blocks on busyLock until signalCompletion clears the flag.
 * downloadDocument checks push network permissions and the endpoint, refreshes the OPDS feed
 * asynchronously, and picks the edition by editionID or else the first document.
 * exitAfterDocumentDownload then polls every 500 ms on a Handler, starting the download and
 * watching for completion, clearing, stalls or a stopped job. Its terminal branches call
 * signalCompletion, which releases the blocked worker.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.app.PPSafeJobIntentService;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.Date;

public class DownloadService extends PPSafeJobIntentService {

    /**
     * makingProgress reports a stall once downloadProgress has stayed the same for this many
     * seconds.
     */
    private static final int NO_PROGRESS_TIMEOUT = 60;      // seconds
    /**
     * startedDownloadingDocument may start a new-or-updated document only this many times per work
     * item.
     */
    private static final int MAX_DOWNLOAD_ATTEMPTS = 1;

    /**
     * Document chosen in the OPDS callback and then read by each polling pass.
     */
    private Document document;
    private int downloadAttempts;
    /**
     * Reset to -1 per work item, which differs from any non-negative progress, so the first
     * makingProgress check records a change rather than starting the stall clock.
     */
    private float lastProgress;
    /**
     * Time at which progress was first seen unchanged; it is null while progress keeps moving.
     */
    private Date lastProgressUnchanged;
    private boolean triggeredByPush = false;
    /**
     * busyLock guards busyFlag, which is true while a work item's download is outstanding and
     * keeps onHandleWork waiting.
     */
    private ConditionLock busyLock;
    private boolean busyFlag;
    private String serviceId;
    /**
     * elapsedRealtime of the last periodic progress log line, used to limit that logging to once
     * per 30 s.
     */
    private long lastProgressReportedTime;

    public static void enqueueWork(Context context, Uri uri) {
        PPLog.Log("DownloadService: enqueueWork: %s", uri);
        Intent intent = new Intent(context, DownloadService.class).setData(uri);
        // JobIntentService needs a fixed job id per service class; this one differs from
        // AppService's 101.
        enqueueWork(context, DownloadService.class, 102, intent);
    }

    public DownloadService() {
        super();
        busyLock = new ConditionLock();
        busyFlag = false;
        // The hex hash tags every log line, so output from different service instances can be told
        // apart.
        serviceId = Integer.toHexString(hashCode());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PPLog.Log("DownloadService[%s]: Service created", serviceId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PPLog.Log("DownloadService[%s]: Service finished", serviceId);
        // Clears the busy flag in case a worker is still waiting in waitUntilIdle, so it is not
        // left blocked when the service is torn down.
        signalCompletion();     // just in case of premature exit
    }

    @Override
    protected void onHandleWork(Intent intent) {
        long startTime = SystemClock.elapsedRealtime();
        PPLog.Log("DownloadService[%s]: onHandleWork: %s", serviceId, intent);
        // Waits for any earlier work item to finish, then claims the service by setting busyFlag
        // to true.
        waitUntilIdle(true);
        try {
            downloadDocument(intent.getData());
        } catch (Exception e) {
            PPLog.Log("DownloadService[%s]: failed with exception %s", serviceId, e.toString());
            // If downloadDocument throws, nothing else will clear the flag, so it is cleared here;
            // otherwise the next wait would block forever.
            signalCompletion();
        }
        // Blocks until the OPDS callback or a polling pass calls signalCompletion. It then leaves
        // the flag false.
        waitUntilIdle(false);
        PPLog.Log("DownloadService[%s]: work handled in %d sec", serviceId, (SystemClock.elapsedRealtime() - startTime) / 1000);
    }

    // NOTE: Locking here keeps onHandleWork blocked until the download has finished.

    private void waitUntilIdle(boolean newState) {
        // await runs in a loop, so a wakeup while the flag is still set just waits again. The
        // finally writes newState while the lock is still held.
        try {
            busyLock.lock();
            while (busyFlag) {
                busyLock.await();
            }
        } finally {
            busyFlag = newState;
            busyLock.unlock();
        }
    }

    /**
     * signalAll wakes every thread waiting in waitUntilIdle, not just one.
     */
    private void signalCompletion() {
        try {
            busyLock.lock();
            busyFlag = false;
            busyLock.signalAll();
        } finally {
            busyLock.unlock();
        }
    }

    private void downloadDocument(Uri uri) {
        // Fields live on the service instance and carry over between work items it handles, so
        // each item starts from a clean state.
        document = null;
        downloadAttempts = 0;
        lastProgressUnchanged = null;
        lastProgress = -1;

        final String editionID = (uri != null ? uri.getQueryParameter("editionID") : null);
        triggeredByPush = (uri != null && uri.getBooleanQueryParameter("triggered_by_push", false));
        final AppDelegate appDelegate = (AppDelegate) Application.delegate();

        if (triggeredByPush) {
            PPLog.Log("DownloadService[%s]: Triggered by push: NetworkReachability:%s AllowMobile:%s AllowWifi:%s",
                    serviceId,
                    NetworkReachability.networkReachabilityState(),
                    (appDelegate.allowMobileAutomaticDownloads() ? "Y" : "N"),
                    (!appDelegate.allowWifiAutomaticDownloads() ? "N" : "Y"));

            // Push-triggered downloads need permission for the current network. Both settings on
            // allows any network; otherwise the enabled one must match reachability. For example,
            // mobile off, wifi on and reachability Mobile gives false, and the download is
            // deferred. Non-push requests skip this check.
            boolean allowedToDownload = (appDelegate.allowMobileAutomaticDownloads() && appDelegate.allowWifiAutomaticDownloads())
                    || (appDelegate.allowMobileAutomaticDownloads() && (NetworkReachability.networkReachabilityState() == NetworkReachability.State.Mobile))
                    || (appDelegate.allowWifiAutomaticDownloads() && (NetworkReachability.networkReachabilityState() == NetworkReachability.State.Wifi));
            if (!allowedToDownload) {
                PPLog.Log("DownloadService[%s]: Not allowed to use network, aborting", serviceId);
                // Track a missed download from a push notification
                KGAnalyticsManager.sharedInstance().trackBackgroundDownloadDeferred();
                signalCompletion();
                return;
            }
        }

        // An endpoint that does not parse as a URL ends the work item before any network request.
        final URL url = URLUtils.URLWithString(appDelegate.activeEndpoint());
        if (url == null) {
            PPLog.Log("DownloadService[%s]: No endpoint found, aborting", serviceId);
            if (triggeredByPush) {
                // Track a failed push download
                KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoEndpoint");
            }
            signalCompletion();
            return;
        }

        // Fetch the OPDS feed, then pick the document to download
        PPLog.Log("DownloadService[%s]: Updating OPDS %s", serviceId, url.toString());
        // The feed update completes through the handler, so downloadDocument returns at once while
        // onHandleWork stays blocked in waitUntilIdle(false).
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, true, new DocumentManager.OPDSResponseHandler() {
            @Override
            public void apply(int statusCode, Exception error) {
                PPLog.Log("DownloadService[%s]: OPDS updated", serviceId);
                // The OPDS result is passed to the delegate even when error is set, and document
                // selection still goes ahead.
                appDelegate.setOPDSUpdated(url, error);

                // Resume any downloads and identify the document they were asked to download
                DocumentManager.sharedManager().resumeDownloads();
                Document doc = null;
                if (editionID != null) {
                    doc = DocumentManager.sharedManager().documentWithUuid(editionID);
                } else if (DocumentManager.sharedManager().documents().size() > 0) {
                    // If no edition ID was given, download the latest edition
                    PPLog.Log("DownloadService[%s]: No edition ID specified, fetching latest document", serviceId);
                    doc = DocumentManager.sharedManager().documents().get(0);

                }

                // When automatic download is refused, the branches below classify why, in this
                // order: not found, already downloaded, needs authorisation, unknown. For push
                // jobs each reason is sent to analytics.
                if (PPDocumentUtils.canDownloadAutomatically(doc)) {
                    PPLog.Log("DownloadService[%s]: Automatically downloading edition '%s'", serviceId, doc.uuid());
                    DownloadService.this.document = doc;
                    // Starts the polling loop; the work item stays busy until a later pass reaches
                    // a terminal branch.
                    exitAfterDocumentDownload();
                } else {
                    if (doc == null) {
                        PPLog.Log("DownloadService[%s]: Document '%s' %s", serviceId, (editionID == null ? "(null)" : editionID), "could not be found");
                        if (triggeredByPush) {
                            // Track a failed push download
                            KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoDocument");
                        }
                    } else if (doc.state() == 5) {    // downloaded
                        PPLog.Log("DownloadService[%s]: Document '%s' %s", serviceId, doc.uuid(), "is already downloaded");
                        if (triggeredByPush) {
                            // Track a failed push download
                            KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoNewDocument");
                        }
                    } else if (doc.requiresAuthorisation()) {
                        PPLog.Log("DownloadService[%s]: Document '%s' %s (%s preview)", serviceId, doc.uuid(), "access denied", (PPDocumentUtils.hasPreview(doc) ? "has" : "no"));
                        if (triggeredByPush) {
                            // Track a failed push download
                            KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("FailedToAuth");
                        }
                    } else {
                        PPLog.Log("DownloadService[%s]: Document '%s' %s", serviceId, doc.uuid(), "unknown error");
                        if (triggeredByPush) {
                            // Track a failed push download
                            KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("Unknown");
                        }
                    }
                    // Each refusal ends the work item here.
                    signalCompletion();
                }
            }
        });
    }

    /**
     * One polling pass. The checks run in order and the first match decides. A document found
     * downloaded or clearing finishes the job. startedDownloadingDocument runs before
     * makingProgress, so a new or updated document has its download started before stall tracking
     * begins.
     */
    private void exitAfterDocumentDownload() {
        if (document == null) {
            PPLog.Log("DownloadService[%s]: No document, aborting", serviceId);
            if (triggeredByPush) {
                KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("DownloadAborted");
            }

            signalCompletion();

        } else if (document.state() == 5) {    // downloaded
            PPLog.Log("DownloadService[%s]: Downloaded %s, finished", serviceId, document.uuid());
            // Successful, so exit
            signalCompletion();

        } else if (document.state() == 6) {    // clearing
            PPLog.Log("DownloadService[%s]: Document %s is clearing, aborting", serviceId, document.uuid());
            // Document is being cleared, so exit
            signalCompletion();

        } else if (!startedDownloadingDocument()) {
            PPLog.Log("DownloadService[%s]: Unable start downloading document %s, aborting", serviceId, document.uuid());
            signalCompletion();

        } else if (!makingProgress()) {
            PPLog.Log("DownloadService[%s]: Stalled %s, aborting", serviceId, document.uuid());
            signalCompletion();

        } else if (isStopped()) {
            PPLog.Log("DownloadService[%s]: suspending because job reports stopped", serviceId);
            signalCompletion();

        } else {
            // Progress is logged at most once per 30 s, and only while it is changing.
            if ((lastProgressUnchanged == null) &&
                ((SystemClock.elapsedRealtime() - lastProgressReportedTime) > 30000)) { // 30 secs
                PPLog.Log("DownloadService[%s]: Downloading %s, state: %d, progress: %f", serviceId, document.uuid(), document.state(), document.downloadProgress());
                lastProgressReportedTime = SystemClock.elapsedRealtime();
            }

            // Re-polls only while the service is still busy; once signalCompletion or onDestroy
            // has cleared the flag, the loop stops.
            if (busyFlag) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Wait a little and check progress again
                        exitAfterDocumentDownload();
                    }
                }, 500);
            } else {
                PPLog.Log("DownloadService[%s]: suspending because job was stopped", serviceId);
            }
        }
    }

    /**
     * Starts downloading the document when it is new or updated, up to MAX_DOWNLOAD_ATTEMPTS times.
     */
    private boolean startedDownloadingDocument() {
        try {
            if ((document.state() == 0) || (document.state() == 1)) {    // new or updated
                if (downloadAttempts >= MAX_DOWNLOAD_ATTEMPTS) {
                    PPLog.Log("DownloadService[%s]: Reached max download attempts (%d) for %s ", serviceId, downloadAttempts, document.uuid());
                    return false;
                }
                downloadAttempts++;
                PPLog.Log("DownloadService[%s]: Downloading %s", serviceId, document.uuid());
                if (triggeredByPush) {
                    // The requester tag is Push for push-triggered jobs and User for all others.
                    PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.Push);
                } else {
                    PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.User);
                }
            }
            return true;

        } catch (Exception e) {
            // Unable to download the files
            PPLog.Log("DownloadService[%s]: Download error: %s ", serviceId, e.getLocalizedMessage());
            // An exception while starting the download counts as not started, so the caller
            // aborts.
            return false;
        }
    }

    /**
     * Has the document progress changed in a while?
     */
    private boolean makingProgress() {
        if (lastProgress != document.downloadProgress()) {
            lastProgressUnchanged = null;
            lastProgress = document.downloadProgress();

        } else if (lastProgressUnchanged == null) {
            lastProgressUnchanged = new Date();

        } else {
            // Seconds are floored by integer division, so 59.9 s counts as 59 and is not yet a
            // stall. At the 500 ms poll rate, the timeout trips after about 120 unchanged passes.
            long timeSinceLastChange = (new Date().getTime() - lastProgressUnchanged.getTime()) / 1000;
            if (timeSinceLastChange >= NO_PROGRESS_TIMEOUT) {
                PPLog.Log("DownloadService[%s]: Reached no progress download timeout (%d seconds) for %s ", serviceId, timeSinceLastChange, document.uuid());
                return false;
            }
        }
        return true;
    }

}
