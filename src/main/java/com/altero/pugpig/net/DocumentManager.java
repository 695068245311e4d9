/*
 * Keeps the app's shared list of Document objects and the cache directory that backs them on disk.
 * On construction it loads the valid documents already on disk, ordered by the last saved OPDS
 * order and then newest first. After that, OPDS feeds add, update and remove documents, and
 * addDocument with removeOldDocuments keeps the list within maximumDocuments. Removing a document
 * queues its Issue on a background thread that deletes the issue's files. That thread then posts
 * to the main queue to drop the issue from the Library and reset the document. Outgoing requests
 * get user-agent and language headers and are passed to optional delegate callbacks found by
 * reflection.
 */
package com.altero.pugpig.net;

import android.os.Build;

import androidx.core.os.LocaleListCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSEntry;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.AssetURLConnection;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * clearIssueList and clearIssueOffset are shared with the clear thread and are only touched while
 * clearIssueLock is held. Library and document-list changes that the clear thread triggers are
 * posted back to the main queue.
 */
public class DocumentManager {

    /**
     * addedCount counts only documents whose uuid was not already known; it is 0 whenever the load
     * fails or returns no body.
     */
    public interface OPDSResponseHandler {
        public abstract void apply(int addedCount, Exception error);
    }

    /**
     * Posted with the parsed OPDSFeed as its object, and only after a feed body was parsed and
     * applied.
     */
    public static String OPDSChangedNotification = "OPDSChangedNotification";

    protected String docDirectory;

    protected ArrayList<Document> documents;
    /**
     * Zero means no limit: both addDocument and removeOldDocuments skip the cap check when it is
     * 0.
     */
    protected int maximumDocuments;

    protected ArrayList<Authorisation> authProviders;

    /**
     * Uuids in the order the last OPDS feed listed them. They are persisted under docDirectory so
     * that addExistingDocs can load those documents first on the next start.
     */
    protected ArrayList<String> preferredDocumentUuidLoadOrder;

    protected Object downloadDelegate;
    protected String userAgent;

    protected int networkActivityCount;

    /**
     * Each of these is null when no delegate is set or the delegate has no matching method; the
     * wrappers below then fall back to fixed defaults.
     */
    private Method willSendRequest, connectionDidFailWithError;
    private Method willScheduleDownloadFromQueue;
    private Method shouldDisplayError;

    /**
     * clearIssueList is the queue of issues being cleared, and clearIssueOffset is the index of
     * the next one the thread will wipe. Entries before the offset have had their files deleted
     * but stay queued until the main-queue step removes them.
     */
    protected ConditionLock clearIssueLock;
    protected ArrayList<Issue> clearIssueList;
    protected int clearIssueOffset;

    /**
     * Filled from the default locale on the first request and never reset, so a locale change
     * later in the process is not picked up.
     */
    private static String activeLocale;

    private static Class <? extends DocumentCache> StaticCacheClass;
    private static boolean StaticUseCacheAge = false;

    private static DocumentManager StaticSharedManager;
    /**
     * Lazily builds the manager; the constructor registers itself as the shared instance.
     */
    public static DocumentManager sharedManager() {

        if (StaticSharedManager == null)
            new DocumentManager();

        return StaticSharedManager;
    }

    DocumentManager() {

        // Only the first instance constructed becomes the shared one.
        if (StaticSharedManager == null)
            StaticSharedManager = this;

        // initilise the doc dir
        String docDir = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGDocuments");
        // The directory must exist before addExistingDocs lists it below.
        FileManager.createDirectoryAtPath(docDir, true);

        setDocDirectory(docDir);
        setDocuments(new ArrayList<Document>());
        setAuthProviders(new ArrayList<Authorisation>());

        clearIssueLock = new ConditionLock ();
        clearIssueList = new ArrayList<Issue> ();
        clearIssueOffset = 0;

        // kick off the clear thread
        Thread th = new Thread (new Runnable () {
            @Override
            public void run() {
                DocumentManager.this.clearIssueThread();
            }
        });
        // The thread loops forever, blocking on clearIssueLock until clearIssue queues work.
        th.start();

        // put together the default user agent string
        String deviceDescription = String.format(Locale.US, "%s %s", Build.MANUFACTURER, Build.MODEL);
        // Produces a string of the form "PugpigNetwork 2.7.2, <app version> (<manufacturer>
        // <model>, Android <SDK level>)".
        setUserAgent(String.format(Locale.US, "PugpigNetwork %s, %s (%s, Android %d)", "2.7.2", Application.versionName(), deviceDescription, Build.VERSION.SDK_INT));

        // observe download completions
        NotificationCenter.addObserver( this, "downloadCompletedNotification", Issue.DownloadCompletedNotification, null );

        // Existing documents must be loaded before clearOrphanedIssues, which clears every library
        // issue that has no document with a matching uuid.
        addExistingDocs();

        // clear out any library issues not in the newsstand
        clearOrphanedIssues();
    }

    void setDocuments(ArrayList<Document> documents) { this.documents = documents; }
    public ArrayList <Document> documents() { return documents; }

    /**
     * Lowering the cap removes documents from the end of the list at once; raising it only stores
     * the value.
     */
    public void setMaximumDocuments(int maximumDocuments) {
        if (this.maximumDocuments != maximumDocuments) {
            this.maximumDocuments = maximumDocuments;

            // remove old docs below this new max
            removeOldDocuments();
        }
    }

    public int maximumDocuments() { return maximumDocuments; }

    /**
     * The current document is not stored here; it is derived from the Library's currently reading
     * issue, so updating the Library below is what changes it.
     */
    public void setCurrentlyReadingDocument(Document doc) {

        Document current = currentlyReadingDocument();

        if (doc != current) {

            if (current != null) {

                // release the data source as soon as possible so it can be clear
                current.setDataSourceCache(null);
            }

            if (doc != null) {

                // validate issue status
                doc.checkIssueStatus();
            }

            // update the Library bookkeeping
            Library.sharedLibrary().setCurrentlyReadingIssue(doc != null ? doc.issue() : null);
        }
    }

    /**
     * Matches the Library's current issue name against document uuids; returns null when no issue
     * is current or no document has that uuid.
     */
    public Document currentlyReadingDocument() {

        Issue curIssue = Library.sharedLibrary().currentlyReadingIssue();
        return curIssue != null ? documentWithUuid(curIssue.name()) : null;
    }

    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    public String userAgent() { return userAgent; }

    /**
     * Looks up each optional callback on the delegate's class. A missing method raises
     * NoSuchMethodError, which leaves that callback null instead of failing.
     */
    public void setDownloadDelegate(Object downloadDelegate) {

        this.downloadDelegate = downloadDelegate;

        if (downloadDelegate == null) {
            // Clearing the delegate also drops every cached method, so none of them can be invoked
            // on a stale class.
            willSendRequest = connectionDidFailWithError = shouldDisplayError = willScheduleDownloadFromQueue = null;
            return;
        }

        try {
            willSendRequest = Dispatch.method(this.downloadDelegate.getClass(), "willSendRequest", URLRequest.class, false);
        } catch (NoSuchMethodError e) {
            willSendRequest = null;
        }

        try {
            connectionDidFailWithError = Dispatch.method(this.downloadDelegate.getClass(), "connectionDidFailWithError", AssetURLConnection.class, Exception.class);
        } catch (NoSuchMethodError e) {
            connectionDidFailWithError = null;
        }

        try {
            shouldDisplayError = Dispatch.method(this.downloadDelegate.getClass(), "shouldDisplayError", Exception.class, String.class, String.class);
        } catch (NoSuchMethodError e) {
            shouldDisplayError = null;
        }

        try {
            willScheduleDownloadFromQueue = Dispatch.method(this.downloadDelegate.getClass(), "willScheduleDownloadFromQueue", ArrayList.class);
        } catch (NoSuchMethodError e) {
            willScheduleDownloadFromQueue = null;
        }
    }

    public Object downloadDelegate() { return downloadDelegate; }

    void setDocDirectory(String docDirectory) { this.docDirectory = docDirectory; }
    String docDirectory() { return docDirectory; }

    void setAuthProviders(ArrayList<Authorisation> authProviders) { this.authProviders = authProviders; }
    ArrayList<Authorisation> authProviders() { return authProviders; }

    void setNetworkActivityCount(int networkActivityCount) { this.networkActivityCount = networkActivityCount; }
    int networkActivityCount() { return networkActivityCount; }

    public void addAuthorisation(Authorisation auth) {
        authProviders.add(auth);
    }

    public void resumeDownloads() {

        Log.log("resuming downloads for %d documents", documents.size());

        for (Document doc : documents)
            doc.resumeDownloads();
    }

    /**
     * Linear scan of the list; a null argument matches no document.
     */
    public Document documentWithUuid(String uuid) {

        // see if we have a match
        for (Document doc : documents) {

            if (doc.uuid().equals(uuid))
                return doc;
        }

        return null;
    }

    /**
     * Returns the existing document if the uuid is known, or else a new one. A new document that
     * is not valid is returned without a file path and without being added to the list.
     */
    public Document addDocumentWithUuid(String uuid, Date date) {

        Document newDoc = documentWithUuid(uuid);

        if (newDoc == null) {

            // make a new document and add it
            newDoc = new Document(uuid, date);

            if (newDoc.isValid()) {

                newDoc.setFilePath(StringUtils.stringByAppendingPathComponent(docDirectory, newDoc.uniqueName()));

                // A full list makes addDocument refuse the document. Its dirty flag is then
                // cleared and null is returned, so callers such as addDocumentFromOPDSEntry skip
                // it.
                if (!addDocument(newDoc)) {

                    newDoc.setDirty(false);
                    newDoc = null;
                    // maxed out - cancel this document
                }
            }

        } else {

            // keep this document at the top of the order
            documents.remove(newDoc);
            // An existing document is moved to the end of the list.
            documents.add(newDoc);
        }

        return newDoc;
    }

    /**
     * Deletes the document's files and marks it removed (state 6, which clearOrphanedIssues also
     * treats as gone). It drops the document from the list and queues its issue for the background
     * clear.
     */
    public void removeDocument(Document doc) {

        FileManager.removeItemAtPath(doc.filePath());
        doc.setFilePath(null);

        // now set the state of the doc to indicate removal (this will force the synchronisation to happen)
        doc.setState(6);
        doc.setCoverModified(false);
        doc.setDirty(false);
        documents.remove(doc);

        // also remove the issue itself
        clearIssue(doc.issue());
    }

    public void removeAllDocuments() {

        // removing documents alters the documents array so we need to make a copy to not trip the iterator
        ArrayList<Document> testDocuments = new ArrayList<Document>( documents );

        for (Document doc : testDocuments)
            removeDocument(doc);
    }

    // download the most recent document if we're not already downloading/downloaded, and it looks like we can!
    public void downloadMostRecentDocument() {

        Document doc = mostRecentDocument();

        if (doc != null && doc.state == 0 && (!doc.requiresAuthorisation() || doc.isPurchased()))
            doc.authoriseAndDownload();
    }

    // returns the most recent downloaded doc
    public Document mostRecentDownloadedDocument() {

        // Uses list order, not issue date, so the result is the first state-5 document in load and
        // insertion order.
        for (Document doc : documents) {

            if (doc.state == 5) {
                return doc;
            }
        }

        return null;
    }

    // returns the most recent doc, downloaded or not
    public Document mostRecentDocument() {

        Document recentDoc = null;

        for (Document doc : documents) {

            // before() is strict, so when issue dates are equal the earlier document in the list
            // is kept.
            if (recentDoc == null || recentDoc.issueDate.before(doc.issueDate))
                recentDoc = doc;
        }

        return recentDoc;
    }


    public ArrayList <String> supportedTypes() {

        // The order of this list decides which type addDocumentFromOPDSEntry tries first.
        return DocumentTypeManager.sharedManager().registeredTypes();
    }

    // this way, we drop anything that's hanging out once app is alive again
    public void clearRenderState() {

        for (Document doc : documents)
            doc.clearRenderState();
    }

    /**
     * Falls back to FileURLCache on first use. That value is then fixed, so setCacheClass has an
     * effect only if it is called before the first cacheClass call.
     */
    public static Class<? extends DocumentCache> cacheClass() {

        if (StaticCacheClass == null)
            StaticCacheClass = FileURLCache.class;

        return StaticCacheClass;
    }

    public static void setCacheClass(Class<? extends DocumentCache> cacheClass) {

        // Ignored once a class has been set or defaulted.
        if (StaticCacheClass == null)
            StaticCacheClass = cacheClass;
    }

    public static boolean useCacheAge() {

        return StaticUseCacheAge;
    }

    public static void setUseCacheAge(boolean useCacheAge) {

        StaticUseCacheAge = useCacheAge;
    }

    /**
     * Linear scan comparing each document's uniqueName, which is also its file name under
     * docDirectory.
     */
    Document documentWithUniqueName(String uniqueName) {

        // see if we have a match
        for (Document doc : documents) {

            if (doc.uniqueName().equals(uniqueName))
                return doc;
        }
        return null;
    }

    boolean addDocument (Document doc) {

        // Appends only when there is no cap or room is left. The removeOldDocuments call then
        // finds nothing over the cap.
        if (maximumDocuments == 0 || documents.size() < maximumDocuments) {

            documents.add(doc);
            removeOldDocuments();
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the list from disk. An entry is kept only if it parses as a valid Document whose
     * uniqueName equals its file name.
     */
    void addExistingDocs() {

        ArrayList<String> docDirectoryContents = FileManager.contentsOfDirectoryAtPath(docDirectory);

        // read in the current on-disk docs, and check which ones we keep
        HashMap <String, Document> docsByUuid = new HashMap<String,Document>(docDirectoryContents.size());
        ArrayList<Document> newestSortedDocs = new ArrayList<Document>(docDirectoryContents.size());
        for (String docFile : docDirectoryContents) {

            String potentialDocPath = StringUtils.stringByAppendingPathComponent(docDirectory, docFile);

            Document doc = new Document (potentialDocPath);

            if (doc.isValid() && doc.uniqueName().equals(docFile)) {

                // work where we should sort this.
                int indexToAdd = 0;
                // Insertion sort, newest first. For example, with dates [Mar, Jan], a Feb document
                // passes Mar, stops at Jan and goes in at index 1, giving [Mar, Feb, Jan]. Equal
                // dates go after the documents already placed.
                for (Document newSortedDoc : newestSortedDocs) {

                    if (newSortedDoc.issueDate.before(doc.issueDate)) {
                        break;
                    } else {
                        indexToAdd++;
                    }
                }

                // insert the document at this position.
                newestSortedDocs.add(indexToAdd, doc);
                docsByUuid.put(doc.uuid, doc);
            }
        }

        // load the documents according to the last recency check
        if (preferredDocumentUuidLoadOrder() != null) {

            // Documents named in the saved order are added first in that order, and each is taken
            // out of the sorted list so it is not added twice. Unknown uuids are skipped.
            for (String preferredUuid : preferredDocumentUuidLoadOrder()) {

                Document doc = docsByUuid.get(preferredUuid);
                if (doc != null) {
                    addDocument(doc);
                    docsByUuid.remove(preferredUuid);
                    newestSortedDocs.remove(doc);
                }
            }

        }

        // now add everything else in sorted order
        for (Document newSortedDoc : newestSortedDocs) {
            // The remaining documents are added newest first. Once the cap is reached, addDocument
            // refuses the rest, but their files stay on disk.
            addDocument(newSortedDoc);
        }
    }

    void setPreferredDocumentUuidLoadOrder(ArrayList<String> preferredDocumentUuidLoadOrder) {

        // Reference comparison, so any new list object is written to disk even if its contents are
        // the same.
        if (preferredDocumentUuidLoadOrder != this.preferredDocumentUuidLoadOrder) {

            this.preferredDocumentUuidLoadOrder = preferredDocumentUuidLoadOrder;
            ArrayUtils.writeToFile(this.preferredDocumentUuidLoadOrder, docDirectory + "KGPreferredDocumentUuidLoadOrder");
        }
    }

    /**
     * Read lazily from the file the setter writes. Callers such as addExistingDocs still check for
     * null.
     */
    ArrayList<String> preferredDocumentUuidLoadOrder() {

        if (preferredDocumentUuidLoadOrder == null)
            preferredDocumentUuidLoadOrder = ArrayUtils.withContentsOfFile(docDirectory + "KGPreferredDocumentUuidLoadOrder");

        return preferredDocumentUuidLoadOrder;
    }

    void removeOldDocuments() {

        if (maximumDocuments != 0) {
            // Removes the last document until the size equals the cap. With a cap of 3 and 5
            // documents it removes index 4 and then index 3. Each removal shortens the list, so
            // get(i - 1) is always the current last entry.
            for (int i = documents.size(); i > maximumDocuments; i--) {

                removeDocument(documents.get(i - 1));
            }
        }
    }

    /**
     * Called through NotificationCenter under the name registered in the constructor. The issue's
     * name is matched against document uuids.
     */
    void downloadCompletedNotification(Notification n) {

        Issue issue = (Issue)n.object();

        Document doc = documentWithUuid(issue.name());
        if (doc != null)
            doc.downloadCompleteNotification();
    }

    void startNetworkActivity() {

        // A counter, so overlapping requests share one indicator: it shows on 0 to 1 and hides on
        // 1 to 0. Each start must be paired with exactly one end.
        if (networkActivityCount++ == 0)
            Application.setNetworkActivityIndicatorVisible(true);
    }

    void endNetworkActivity() {

        if (--networkActivityCount == 0)
            Application.setNetworkActivityIndicatorVisible(false);
    }

    /**
     * The user agent is always set and overwrites any earlier value. Accept-Language is added only
     * when the request lacks one. The delegate runs last, so it sees these headers and can
     * override them.
     */
    void willSendRequest(URLRequest req) {

        // fill in the user agent
        if (userAgent != null)
            req.setHTTPHeaderField("User-Agent", userAgent);

        // fill in the preferred language
        if (req.allHTTPHeaderFields().objectForKey("Accept-Language") == null) {

            if (activeLocale == null)
                activeLocale = LocaleListCompat.create(Locale.getDefault()).toLanguageTags();

            req.setHTTPHeaderField("Accept-Language", activeLocale);
        }

        if (downloadDelegate != null && willSendRequest != null)
            Dispatch.invokeMethod(willSendRequest, downloadDelegate, req);
    }

    boolean connectionDidFailWithError(AssetURLConnection conn, Exception e) {

        if (downloadDelegate != null && connectionDidFailWithError != null) {
            // With no delegate handler, a failure is reported as not handled (false).
            return (boolean) Dispatch.invokeMethod(connectionDidFailWithError, downloadDelegate, conn, e);
        } else {
            return false;
        }
    }

    boolean shouldDisplayError(Exception e, String title, String message) {

        if (downloadDelegate != null && shouldDisplayError != null) {
            // With no delegate handler, errors are shown by default (true).
            return (boolean)Dispatch.invokeMethod(shouldDisplayError, downloadDelegate, e, title, message);
        } else {
            return true;
        }
    }

    public void willScheduleDownloadFromQueue(ArrayList queue) {

        if (downloadDelegate != null && willScheduleDownloadFromQueue != null)
            Dispatch.invokeMethod(willScheduleDownloadFromQueue, downloadDelegate, queue);
    }

    // remove any issues that are on disk but not referenced by our internal deoc store
    // handles out of sync data in case something is externally removing issues
    void clearOrphanedIssues() {

        ArrayList<Issue> allIssues = Library.sharedLibrary().issues();

        for (Issue issue : allIssues) {

            Document doc = documentWithUuid(issue.name());
            // An issue is kept only when a document with its name exists and is not in the removed
            // state 6. Every other issue is queued for clearing.
            if (doc != null && doc.state() != 6)
                continue;

            Log.log("Clearing orphaned issue %s", issue.name() != null ? issue.name() : "(???)");
            clearIssue(issue);
        }
    }

    void clearIssue(Issue issue) {

        // add to the queue
        clearIssueLock.lock();
        // An issue already queued is ignored; otherwise the signal wakes the clear thread.
        if (!clearIssueList.contains(issue)) {
            clearIssueList.add(issue);
            clearIssueLock.signalAll();
        }
        clearIssueLock.unlock();
    }

    void clearIssueThread() {

        while (true) {

            final Issue finalIssue;

            clearIssueLock.lock();

            // Waits until an entry exists past the offset; await releases the lock while it
            // blocks.
            while (clearIssueOffset >= clearIssueList.size())
                clearIssueLock.await();

            // Only the lookup is done under the lock. The file deletion below runs unlocked, so
            // clearIssue and clearingIssue are not held up by disk work.
            finalIssue = clearIssueList.get(clearIssueOffset);

            clearIssueLock.unlock();

            // wipe the issue
            ArrayList <URL> contents = FileManager.contentsOfDirectoryAtURL(finalIssue.contentURL());

            if (contents != null) {
                for (URL url : contents)
                    FileManager.removeItemAtURL(url);
            }

            clearIssueLock.lock();
            // Advancing the offset lets the next loop pick up the next entry, while this one stays
            // in the list until the main queue handles it.
            clearIssueOffset++;
            clearIssueLock.unlock();

            // post back to the main queue so we don't mutate the library and doc store off the main thread
            Dispatch.mainQueue().post(new Runnable() {
                @Override
                public void run() {

                    String name = finalIssue.name();

                    // clear the issue from the library
                    Library lib = Library.sharedLibrary();
                    // If the library no longer has the issue, only the queue entry is removed.
                    if (lib.issueWithName(name) != null) {

                        lib.removeIssue(finalIssue);

                        // also reset the status of the doc
                        Document doc = documentWithUuid(name);
                        if (doc != null) {

                            // The document's issue is re-created and its state reset to 0, so it
                            // can be downloaded again.
                            doc.initIssue();
                            doc.setState(0);
                        }
                    }

                    // clear from the outstanding list
                    clearIssueLock.lock();
                    int idx = clearIssueList.indexOf(finalIssue);
                    if (idx != -1) {

                        clearIssueList.remove(idx);
                        // Keeps the offset on the same next entry after a removal. For example,
                        // with [A, B, C] and offset 2, removing A gives [B, C] with offset 1,
                        // which still points at C.
                        if (idx < clearIssueOffset)
                            clearIssueOffset--;
                        clearIssueLock.signalAll();
                    }
                    clearIssueLock.unlock();
                }
            });
        }
    }

    /**
     * True from the moment an issue is queued until the main-queue step removes it, which covers
     * both file deletion and library removal.
     */
    boolean clearingIssue(Issue issue) {

        clearIssueLock.lock();
        boolean contains = clearIssueList.contains(issue);
        clearIssueLock.unlock();
        return contains;
    }

    ////////////////////////////// OPDS //////////////////////////////////////////////


    public void addDocumentsFromOPDSFeedURL (URL saveUrl, final boolean fRemoveNonMatching, final OPDSResponseHandler fResponseHandler) {

        final URL finalSaveUrl = saveUrl;

        URLRequest req = new URLRequest(saveUrl);
        // The feed request gets the same headers and delegate hook as document downloads.
        willSendRequest(req);

        // Paired with endNetworkActivity at the top of the completion handler, which runs on every
        // outcome.
        startNetworkActivity ();

        new AsynchronousDownloader(req, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {

                endNetworkActivity();

                int addedCount = 0;

                // react to headers indicating possible vary missing
                if (error == null && response != null) {

                    StringBuilder varyBy = new StringBuilder();
                    Dictionary headers = response.allHeaderFields();

                    if (headers != null) {

                        ArrayList<String> keys = headers.allKeys();

                        for (String key : keys) {

                            // The match ignores case. substring(14) drops the 14-character prefix,
                            // so "X-Pugpig-Vary-Region: uk" is logged as "Region:uk"; the values
                            // are only logged.
                            if (key.toLowerCase().startsWith("x-pugpig-vary-")) {

                                if (varyBy.length() > 0)
                                    varyBy.append(", ");

                                varyBy.append(key.substring(14) + ":" + headers.objectForKey(key));
                            }
                        }
                    }

                    if (varyBy.length() > 0)
                        Log.log("OPDS varies by %s", varyBy.toString());
                }

                // On error, or when no body came back, the store is left as it was and the handler
                // receives 0.
                if (error != null) {

                    Log.log("OPDS %s: %s", finalSaveUrl.toString(), error);

                } else if (data != null) {

                    // parse the feed body
                    OPDSFeed feed = new OPDSFeed(data);
                    URL responseUrl = response.URL();
                    // Falls back to the requested URL when the response reports none.
                    feed.setBaseURL(responseUrl != null ? responseUrl : finalSaveUrl);

                    addedCount = addDocumentsFromOPDSFeed(feed, fRemoveNonMatching);

                    // notify any listeners
                    NotificationCenter.postNotification(OPDSChangedNotification, feed);
                }

                // The handler is optional, and when present it is called once for every outcome.
                if (fResponseHandler != null)
                    fResponseHandler.apply(addedCount, error);
            }
        });
    }

    /**
     * Applies a feed entry by entry: deleted entries remove their document, and other entries add
     * or update one. Then it optionally drops documents the feed did not list, and saves the
     * feed's order. Returns the number of uuids that were new.
     */
    public int addDocumentsFromOPDSFeed(OPDSFeed feed, boolean fRemoveNonMatching) {

        ArrayList<Document> theseDocs = new ArrayList<Document>();
        int addedCount = 0;

        for (int i = 0; i < feed.numberOfEntries(); i++) {

            OPDSEntry entry = feed.entryAtIndex(i);

            // the entry is explicitly deleted
            // remove the target doc from the system by uniqueId
            if (entry.deletedEntry()) {

                Document delDoc = documentWithUuid(entry.deletedUniqueId());
                if (delDoc != null) {
                    Log.log("OPDS explicitly removing deleted document %s", delDoc.uuid());
                    removeDocument(delDoc);
                }

            } else {

                boolean existingDoc = (documentWithUuid(entry.uniqueId()) != null);
                Document newDoc = addDocumentFromOPDSEntry(entry);

                if (newDoc != null) {
                    theseDocs.add(newDoc);

                    if (!existingDoc) {
                        addedCount++;
                    } else {

                        // clear should happen only if 'newDoc' was fetched before
                        // the entry's validity date
                        Date validityDate = entry.validityDate();

                        // An existing document is cleared only when it was last downloaded before
                        // the entry's validity date. For example, a document downloaded on the 1st
                        // with a validity date of the 5th is cleared; if either date is missing,
                        // nothing is cleared.
                        if (newDoc.lastDownloadedDate() != null && validityDate != null && newDoc.lastDownloadedDate().before(validityDate)) {
                            Log.log("OPDS explicitly clearing invalidated document %s", newDoc.uuid());
                            newDoc.clearContent();
                        }
                    }
                }
            }
        }

        // if the user wants us to sync the feed list to the document store,
        // remove unmatched documents by checking against the last feed update
        if (fRemoveNonMatching && theseDocs.size() > 0) {

            // Skipped when the feed produced no documents, so an empty feed cannot empty the
            // store. The loop runs backwards because removeDocument shrinks the list.
            for (int i = documents.size(); i > 0; i--) {

                Document doc = documents.get(i - 1);
                if (!theseDocs.contains(doc)) {
                    Log.log("OPDS implicitly removing unreferenced document %s", doc.uuid());
                    removeDocument(doc);
                }
            }
        }

        // write the preferred order of these docs to disk
        ArrayList<String> uuidArray = new ArrayList<String>(theseDocs.size());
        for (Document doc : theseDocs)
            uuidArray.add(doc.uuid);

        // Replaces the saved order with this feed's order, even when that order is empty.
        setPreferredDocumentUuidLoadOrder(uuidArray);

        return addedCount;
    }

    /**
     * The issue date falls back from issued to published to updated. The first supported type with
     * a link decides the source, and a buy link is preferred over a plain acquisition link for the
     * same type.
     */
    public Document addDocumentFromOPDSEntry(OPDSEntry entry) {

        String title = entry.title();
        String summary = entry.summary();
        String author = entry.author();
        URL coverUrl = entry.imageLink();
        Date updateDate = entry.updatedDate();
        ArrayList category = entry.attributesForNodeFromQuery("atom:category");
        ArrayList links = entry.attributesForNodeFromQuery("atom:link");
        boolean draft = entry.draft();

        // prefer issued date over published -> updated
        Date issueDate = entry.issuedDate();
        if (issueDate == null)
            issueDate = entry.publishedDate();
        if (issueDate == null)
            issueDate = updateDate;

        String entryUuid = entry.uniqueId();

        for (String type : supportedTypes()) {

            boolean buyLink = true;

            URL sourceURL = entry.acquisitionBuyLinkOfType(type);

            if (sourceURL == null) {
                buyLink = false;
                sourceURL = entry.acquisitionLinkOfType(type);
            }

            if (sourceURL != null) {

                // If the list is full this returns null, and the method returns null without
                // trying the remaining types.
                Document doc = addDocumentWithUuid(entryUuid, issueDate);

                if (doc != null) {

                    doc.setName(title);
                    doc.setDescription(summary);
                    doc.setAuthor(author);
                    doc.setCoverImageURL(coverUrl);
                    doc.setSourceURL(sourceURL, type, buyLink);
                    doc.setUpdatedDate(updateDate);
                    doc.setIssueDate(issueDate);
                    doc.setCategories(category);
                    doc.setLinks(links);
                    doc.setDraft(draft);

                    // Runs once, after every field has been set.
                    doc.synchronize();
                }

                return doc;
            }
        }

        return null;
    }
}
