/*
 * Handles app deep links. Two static helpers rewrite incoming link strings into Uris, and
 * loadDeepLink opens one by building an instance. The constructor refreshes the OPDS feed from the
 * active endpoint and then runs a background task. That task fetches the linked page, reads the
 * edition id from its DCTERMS.isPartOf meta tag, and opens, downloads or gives up on the matching
 * document. During a download, a "state" observer and a 60-second timeout both lead to openURL,
 * and only the first of them acts, because openURL clears the task's url. The start view
 * controller is held weakly and is told when the link has been handled.
 */
package com.altero.pugpig.util;

import android.net.Uri;
import android.os.AsyncTask;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.StartViewController;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPDeepLinkUtils {

    // Deep link hosts
    public static final String SETTINGS = "settings";
    public static final String CONTENT = "content";
    public static final String DOWNLOAD = "download";
    public static final String STORE_FRONT = "storefront";
    public static final String SUBSCRIBE = "subscribe";
    public static final String ACCOUNT = "account";
    public static final String LOGIN = "login";
    public static final String SCRAPBOOK = "scrapbook";
    public static final String PREVIEWFEED = "previewfeed";

    public static final String EDITION_ID_PARAM = "editionID";
    public static final String PROVIDER_URL_PARAM = "provider";
    public static final String TITLE_URL_PARAM = "title";
    public static final String INDEX_URL_PARAM = "index";
    public static final String CODE_URL_PARAM = "code";
    public static final String PAGE_URL_PARAM = "pageURL";

    public static final String PUSH_TRIGGER_FLAG = "triggered_by_push";

    /**
     * Compiled once, on first construction, and shared by every instance. It expects the name
     * attribute before the content attribute and captures the content value.
     */
    private static Pattern dctermsIsPartOfPattern;
    private final WeakReference<StartViewController> startViewControllerWeakReference;
    URL url;

    public static Uri deepLinkReceivedUri(String urlString){
        if (urlString == null)
            return null;

        urlString += urlString.contains("?") ? "&" : "?";

        if (urlString.contains("://" + DOWNLOAD + "?")) {
            urlString += urlString.contains("?") ? "&" : "?";
            return Uri.parse(urlString + PUSH_TRIGGER_FLAG);
        }
        return null;
    }

    public static Uri deepLinkClickedUri(String urlString){
        if (urlString == null)
            return null;

        urlString += urlString.contains("?") ? "" : "?";
        urlString = urlString.replace("://" + DOWNLOAD + "?", "://" + CONTENT + "?");
        return Uri.parse(urlString);
    }

    /**
     * True means loading has started, not that it succeeded. False comes only from an exception
     * while building the URL or running the constructor.
     */
    public static boolean loadDeepLink(Uri uri, WeakReference<StartViewController> wr){

        try {
            PPLog.Log("DeepLinkDownloader: Link = %s", uri );
            new PPDeepLinkUtils(new URL(uri.toString()), wr);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private PPDeepLinkUtils(final URL url, WeakReference<StartViewController> wr) {
        startViewControllerWeakReference = wr;
        this.url = url;
        if (dctermsIsPartOfPattern == null) {
            dctermsIsPartOfPattern = Pattern.compile("<meta\\s+name=\"DCTERMS.isPartOf\"\\s+content=\"([^\"]+)\"\\s+/?>", Pattern.CASE_INSENSITIVE);
        }

        final AppDelegate appDelegate = (AppDelegate)Application.delegate();
        final URL opds = URLUtils.URLWithString(appDelegate.activeEndpoint());
        // With no endpoint, the splash screen is shown and the link is dropped.
        if (opds == null) {
            PPLog.Log("DeepLinkDownloader: No endpoint found, aborting");
            appDelegate.showSplashScreen();
        }
        else {
            final DownloadTask task = new DownloadTask();
            // The page lookup starts only after the feed refresh reports back, even on error. This
            // way editions added by the refresh can be found by id.
            DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(opds, true, new DocumentManager.OPDSResponseHandler() {
                @Override
                public void apply(int newDocuments, Exception e) {
                    PPLog.Log("DeepLinkDownloader: OPDS new additions = %s, error = %s", newDocuments, e);
                    appDelegate.setOPDSUpdated(opds, e);
                    task.execute(url);
                }
            });
        }
    }

    private class DownloadTask extends AsyncTask<URL, Void, String> {

        private URL url;

        /**
         * Returns the captured edition id, or null when the page cannot be fetched, has no
         * matching tag, or throws.
         */
        @Override
        protected String doInBackground(URL... urls) {
            url = urls[0];
            String id = null;
            try {
                String page = StringUtils.stringWithContentsOfURL(url);
                if (page != null) {
                    Matcher matcher = dctermsIsPartOfPattern.matcher(page);
                    if (matcher.find()) {
                        id = matcher.group(1);
                        PPLog.Log("DeepLinkDownloader: Edition ID = %s", id);
                    }
                }
            } catch (Exception e) {
                PPLog.Log("DeepLinkDownloader: Exception %s", e);
            }
            return id;
        }

        @Override
        protected void onPostExecute(String uuid) {
            final AppDelegate appDelegate = (AppDelegate) Application.delegate();
            try {
                Document doc = DocumentManager.sharedManager().documentWithUuid(uuid);
                // A document whose state equals 5 is opened at once. Otherwise it is downloaded if
                // allowed, or the user is sent to the picker with the link opened in a browser.
                if (doc != null && doc.state() == 5) {
                    PPLog.Log("DeepLinkDownloader: Opening doc: %s", doc.uuid());
                    openURL(doc);
                } else if (PPDocumentUtils.canDownloadAutomatically(doc)) {
                    PPLog.Log("DeepLinkDownloader: Downloading: %s", doc.uuid());
                    // The observer is registered before preview starts, so an early state change
                    // is not missed.
                    doc.addObserver(this, "state", 1, null);
                    PPDocumentUtils.preview(doc, PPDocumentUtils.RequestedBy.System);
                    // documentTimeout is scheduled by its name as a string, so renaming that
                    // method breaks the timeout. After 60 seconds the document is opened whatever
                    // its state.
                    Dispatch.performSelectorAfterDelay(this, "documentTimeout", doc, 60.0);
                } else {
                    PPLog.Log("DeepLinkDownloader: No edition was found with this id: %s", uuid);
                    appDelegate.returnToDocumentPicker(new RunnableWith<ViewController>() {
                        @Override
                        public void run(ViewController object) {
                            PPBrowserHelper.openURL(url, false);
                        }
                    });
                    closeSplash();
                }
            } catch (Exception e) {
                PPLog.Log("DeepLinkDownloader: Exception %s", e);
                appDelegate.showSplashScreen();
            }
        }

        /**
         * The url check makes this run at most once per task. Clearing url at the end turns later
         * calls from the observer or the timeout into no-ops.
         */
        private void openURL(Document doc) {
            if (url != null) {
                // Cancels the pending timeout before opening, so the timeout does not fire a
                // second time.
                Dispatch.cancelPreviousPerformRequest(this);
                try {
                    doc.removeObserver(this, "state");
                } catch (NullPointerException e) {}
                final AppDelegate appDelegate = (AppDelegate)Application.delegate();
                // The deep-link URL is mapped to the document's cached copy. The page number is
                // only logged; the document is opened by the cached URL.
                URL pageURL = doc.cache().cacheURLForURL(url);
                PPLog.Log("DeepLinkDownloader: Cache URL = %s", pageURL);
                if (doc.dataSource() != null)
                    PPLog.Log("DeepLinkDownloader: Page number = %s", doc.dataSource().pageNumberForURL(pageURL));
                else
                    PPLog.Log("DeepLinkDownloader: Can't resolve because document %s has no datasource", doc.uuid());
                appDelegate.openDocument(doc, pageURL);
                url = null;
                closeSplash();
            }
        }

        /**
         * Reacts only to the "state" key registered in onPostExecute, and opens the document once
         * its state equals 5.
         */
        public void observeValueForKeyPath(String key, Object object, Dictionary change, Object context) {
            if (key.equals("state")) {
                Document doc = (Document)object;
                if (doc.state() == 5) {
                    openURL(doc);
                }
            }
        }

        private void documentTimeout(Document doc) {
            PPLog.Log("DeepLinkDownloader: Timeout, opening anyway");
            openURL(doc);
        }

        private void closeSplash(){
            // The controller may already be gone, so both the reference and its target are
            // checked.
            if(startViewControllerWeakReference != null) {
                StartViewController startVC = startViewControllerWeakReference.get();
                if(startVC != null)
                    startVC.finishedContentDeepLink();
            }
        }
    }
}
