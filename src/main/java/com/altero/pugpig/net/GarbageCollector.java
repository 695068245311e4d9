/*
 * Removes cached files that a downloaded document no longer references, on one background thread.
 * Documents reported by download-success notifications are queued in gcDocumentList, and the
 * worker thread takes them in order. For each Atom feed document, it collects every file under the
 * cache root and keeps the source feed, page files, cache manifests, manifest entries, zip
 * enclosures and their plist header files. It deletes the rest, then sweeps the shared cache. A
 * main-queue task then sets the document's state to 5 and removes it from the list. gcLock guards
 * the list and offset shared by these three paths.
 */
package com.altero.pugpig.net;

import android.util.Log;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Node;

/**
 * Implements strategies for removing cached files that are no longer required.
 *
 */
public class GarbageCollector {

    private final ConditionLock gcLock = new ConditionLock();
    private final ArrayList<Document> gcDocumentList = new ArrayList<Document>();
    /**
     * Index of the next document for the worker; entries before it are processed but wait for
     * their main-queue task to remove them.
     */
    private int gcDocumentOffset;

    private static GarbageCollector sharedInstance;

    /**
     * The first call creates the singleton, subscribes it to download-success notifications and
     * starts the worker thread.
     */
    public static GarbageCollector sharedGarbageCollector() {
        if (sharedInstance == null) {
            sharedInstance = new GarbageCollector();

            NotificationCenter.addObserver(sharedInstance,
                    "downloadCompleted",
                    Document.DownloadDidSucceedNotification,
                    null);

            (new Thread(new Runnable() {
                public void run() {
                    sharedInstance.gcThread();
                }
            })).start();
        }

        return sharedInstance;
    }

    /**
     * Reached through the "downloadCompleted" method name given to the notification center. It
     * queues only documents in state 5, ignores duplicates, and signals to wake the waiting
     * worker.
     */
    void downloadCompleted(Notification notification) {
        Document document = (Document) notification.object();

        if (document != null && document.state() == 5) {
            gcLock.lock();

            if (!gcDocumentList.contains(document)) {
                gcDocumentList.add(document);
                gcLock.signalAll();
            }

            gcLock.unlock();
        }
    }

    static HashSet<String> buildCachedFileList(String dir) {
        return buildCachedFileList(dir, new Predicate<File>() {
            @Override
            public boolean test(File file) {
                return true;
            }
        });
    }

    /**
     * Walks the tree recursively and returns canonical paths of regular files accepted by the
     * predicate. Directories are never added. An unlistable or missing dir gives an empty set
     * because listFiles returns null. A file whose canonical path throws is skipped.
     */
    static HashSet<String> buildCachedFileList(String dir, Predicate<File> predicate) {
        HashSet<String> files = new HashSet<String>();

        File directory = new File(dir);
        File fList[] = directory.listFiles();
        if (fList != null) {
            for (File f : fList) {
                String path = null;
                try {
                    path = f.getCanonicalPath();
                }
                catch (IOException ex) {}
                if (path != null) {
                    if (f.isDirectory()) {
                        files.addAll(buildCachedFileList(path, predicate));
                    } else if (predicate.test(f)) {
                        files.add(path);
                    }
                }
            }
        }
        return files;
    }


    private URL remoteURLForCacheURL(URL url, DocumentCache cache) {
        URL rootURL = URLUtils.URLWithString("http:///");
        String cacheRoot = cache.cacheURLForURL(rootURL).getPath();

        return URLUtils.URLWithString(url.getPath().substring(cacheRoot.length()), rootURL);
    }

    /**
     * The manifest is read from its cached copy, but its base URL is set to the remote equivalent.
     * Relative entries therefore resolve to remote URLs, which are then mapped back into cache
     * paths.
     */
    private HashSet<String> assetsForPageNumber(int pageNumber, Document document) {
        HashSet<String> assets = new HashSet<String>();

        try {
            // The URI path is percent-decoded, so it matches file names on disk; the raw path is
            // only the fallback.
            assets.add(document.dataSource().urlForPageNumber(pageNumber).toURI().getPath());
        }
        catch (URISyntaxException ex) {
            assets.add(document.dataSource().urlForPageNumber(pageNumber).getPath());
        }

        if (document.dataSource() instanceof AtomFeedDataSource) {
            URL cacheManifest = ((AtomFeedDataSource) document.dataSource()).entryForPageNumber(pageNumber).
                    relatedLinkOfType("text/cache-manifest");

            if (cacheManifest != null) {
                try {
                    assets.add(cacheManifest.toURI().getPath());
                }
                catch (URISyntaxException ex) {
                    assets.add(cacheManifest.getPath());
                }

                HTMLManifest manifest = new HTMLManifest(cacheManifest);
                manifest.setBaseURL(remoteURLForCacheURL(cacheManifest, document.cache()));

                if (manifest.cacheURLs() != null) {
                    for (URL url : manifest.cacheURLs()) {
                        assets.add(getUnescapedPath(document.cache().cacheURLForURL(url)));
                    }
                }
            }

            assets.addAll(enclosuresForPageNumber(pageNumber, (AtomFeedDataSource) document.dataSource()));
        }

        return assets;
    }

    private HashSet<String> enclosuresForPageNumber(int pageNumber, AtomFeedDataSource dataSource) {
        HashSet<String> enclosures = new HashSet<String>();

        AtomEntry entry = dataSource.entryForPageNumber(pageNumber);
        AtomFeed feed = entry.feed();

        // Selects only zip-typed enclosure links inside this page's entry node.
        Node[] links = feed.nodesFromQuery("atom:link[@rel='enclosure' and @type='application/zip']", entry.node());
        if (links != null) {
            for (Node link : links) {
                enclosures.add(feed.urlFromQuery("@href", link).getPath());
            }
        }

        return enclosures;
    }

    private String getUnescapedPath(URL url) {
        String urlString = url.toString();

        return PPStringUtils.removeUnwantedLeadingSlashes(urlString.substring(url.getProtocol().length()+1));
    }

    private void gcThread() {
        while (true) {
            gcLock.lock();

            // Sleeps until a document beyond the offset is queued.
            while (gcDocumentOffset >= gcDocumentList.size()) {
                gcLock.await();
            }

            final Document document = gcDocumentList.get(gcDocumentOffset);

            // The lock is released during removal, so notifications can keep queueing documents
            // meanwhile.
            gcLock.unlock();

            if (document.sourceTypeDelegate() instanceof AtomFeedDocumentType) {
                try {
                    removeStaleFiles(document);
                }
                catch (Exception ex) {
                    // Failures are reported and the loop continues, so one bad document does not
                    // stop collection.
                    KGAnalyticsManager.sharedInstance().trackDeveloperEvent(StringUtils.machineFormat("gcThread: %s (doc:%s)", Log.getStackTraceString(ex), document.uuid()));
                }
            }

            gcLock.lock();
            gcDocumentOffset++;
            gcLock.unlock();

            // Removing an entry before the offset shifts later ones left, so the offset is
            // decremented. Example: list [A, B] with offset 1; removing A at index 0 makes offset
            // 0, still pointing at B.
            Dispatch.mainQueue().post(new Runnable() {
                @Override
                public void run() {
                    document.setState(5);

                    gcLock.lock();

                    int index = gcDocumentList.indexOf(document);

                    if (index != -1) {
                        gcDocumentList.remove(index);
                        if (index < gcDocumentOffset) {
                            gcDocumentOffset--;
                        }
                        gcLock.signalAll();
                    }

                    gcLock.unlock();
                }
            });
        }
    }

    private void removeStaleFiles(Document document) {

        // Assumes the document uses a PPFileURLCache, which also provides gcSharedCache.
        PPFileURLCache cache = (PPFileURLCache) document.cache;
        HashSet<String> files = buildCachedFileList(cache.cacheURLForURL(URLUtils.URLWithString("http:///")).getPath());

        HashSet<String> assets = new HashSet<String>();
        // The downloaded feed file itself is kept.
        assets.add(cache.cacheURLForURL(document.sourceURL()).getPath());

        int pages = document.dataSource() != null ? document.dataSource().numberOfPages() : 0;
        for (int pageNumber = 0; pageNumber < pages; pageNumber++) {
            assets.addAll(assetsForPageNumber(pageNumber, document));
        }

        files.removeAll(assets);
        for (String asset : assets) {
            // Each kept asset also keeps its header-fields file, named by appending "plist" as the
            // cache stores it.
            files.remove(StringUtils.stringByAppendingPathExtension(asset, "plist"));
        }

        for (String file : files) {
            PPLog.Log("GC: Removing %s", file);
            FileManager.removeItemAtPath(file);
        }

        //Garbage collect orphaned cached shared assets
        cache.gcSharedCache();
    }

}
