/*
 * Keeps a saved, ordered set of pages copied from documents, stored as dictionaries that also
 * record the source document UUID and original page URL. initWithPath must run first: it resolves
 * the storage directory, loads the archived page list and the info file, and turns every link
 * value into a list. Adding a page copies the page, its manifest and the manifest's cache entries
 * from the document's cache into a per-document cache under the scrapbook, then points the page's
 * URLs there. Removing a page deletes only the assets that no remaining page of the same document
 * needs. Each add, remove or swap marks the data source stale, posts the change notification and
 * rewrites both archive files.
 */
package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DictionaryDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

public class Scrapbook {
    /**
     * Posted with this scrapbook as the notification object after each add, remove or swap.
     */
    public static final String ScrapbookChangeNotification = "KGScrapbookChangeNotification";

    protected String scrapbookPath;
    protected Date updatedDate;
    /**
     * Set by each mutation and cleared only in dataSource, so the cached data source is rebuilt
     * once per change rather than on every call.
     */
    protected boolean dirty;
    protected DictionaryDataSource dataSourceCache;
    /**
     * Pages in display order, each built by DictionaryDataSource and extended with the
     * ScrapbookPageDocumentUUID and ScrapbookPageOriginalURL keys; this list is what synchronize
     * archives.
     */
    protected ArrayList<Dictionary> scrapbookPages;

    /**
     * Writes the whole object graph with Java serialization, replacing any existing file; returns
     * false if opening or writing throws, so the object must be Serializable for a true result.
     */
    public static boolean archiveRootObject(Object rootObject, String archivePath){
        try {
            BufferedOutputStream buffer = new BufferedOutputStream(new FileOutputStream(archivePath), 8192);
            ObjectOutputStream oos = new ObjectOutputStream(buffer);
            oos.writeObject(rootObject);
            oos.close();
        }
        catch (Exception ex){
            return false;
        }

        return true;
    }

    /**
     * Every exception is swallowed, so a missing file, a corrupt archive or an unknown class all
     * yield null; callers treat null as "nothing saved yet".
     */
    public static Object unarchiveObjectWithFile(String archivePath){
        Object rootObject = null;

        try {
            BufferedInputStream buffer = new BufferedInputStream(new FileInputStream(archivePath));
            ObjectInputStream ois = new ObjectInputStream(buffer);
            rootObject = ois.readObject();
            ois.close();
        }
        catch (Exception e) {
        }

        return rootObject;
    }

    public Object initWithPath(String path){
        // A relative name goes under the caches directory, e.g. "fav" becomes
        // <caches>/KGScrapbooks/fav; an absolute path is used as given.
        if (!path.startsWith("/"))
            scrapbookPath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), String.format("KGScrapbooks/%s", path));
        else
            scrapbookPath = path;

        // The unchecked cast assumes the archive was written by synchronize; if there is no
        // archive, this is null and the next step starts an empty list.
        scrapbookPages = (ArrayList<Dictionary>) unarchiveObjectWithFile(dataSourcePath());

        if (scrapbookPages==null)
            scrapbookPages = new ArrayList<Dictionary>();

        // updated date is kept in a separate info file
        Dictionary info = (Dictionary) unarchiveObjectWithFile(infoPath());
        if (info!=null)
            setUpdatedDate((Date) info.objectForKey("KGScrapbookUpdatedDate"));

        // Runs after loading so that every rel in a stored page's Links holds a list.
        rewritePagePaths();

        return this;
    }

    protected Object init()
    {
        return this;
    }

    static final String ScrapbookPageDocumentUUID = "KGScrapbookPageDocumentUUID";
    static final String ScrapbookPageOriginalURL = "KGScrapbookPageOriginalURL";

    public DocumentDataSource dataSource()
    {
        // The list is copied so that later inserts, removes and swaps do not change the data
        // source that was already handed out.
        if (dirty || dataSourceCache==null) {
            // scrapbook pages is a dictionary array, which matches DictionaryDataSource
            dataSourceCache = new DictionaryDataSource().initWithDictionaries(new ArrayList<Dictionary>(scrapbookPages));
            dirty = false;
        }
        return dataSourceCache;
    }

    public DocumentImageStore imageStore()
    {
        // Builds a new store on each call, keyed by page URLs from the current data source, so the
        // keys follow reordering after any mutation.
        return new ScrapbookDiskImageStore(imageStorePath(), (DocumentExtendedDataSource) dataSource());
    }

    void setUpdatedDate(Date updatedDate) { this.updatedDate = updatedDate; }

    public Date updatedDate() { return updatedDate; }

    public int indexForPageNumber(int pageNumber, Document document) {
        // we match on both document and page number
        int index = 0;
        for (Dictionary page: scrapbookPages) {
            // A page matches only if it came from the same document and its stored original URL
            // equals that document's current URL for the page number; the result is the position
            // in the scrapbook, not the page number.
            if (page.objectForKey(ScrapbookPageDocumentUUID).equals(document.uuid()) &&
                    URLUtils.URLIsEqualToURL(document.dataSource().urlForPageNumber(pageNumber), (URL) page.objectForKey(ScrapbookPageOriginalURL)))
                return index;
            ++index;
        }

        return -1;
    }

    public int documentPageNumberForIndex(int index) {
        // Goes back from a scrapbook position to the source document's page number by looking up
        // the document by UUID and the page by its stored original URL.
        if (index < scrapbookPages.size()) {
            Dictionary page = scrapbookPages.get(index);
            Document document = DocumentManager.sharedManager().documentWithUuid((String) page.objectForKey(ScrapbookPageDocumentUUID));

            return document.dataSource().pageNumberForURL((URL) page.objectForKey(ScrapbookPageOriginalURL));
        }

        return -1;
    }

    public Document documentForIndex(int index) {
        if (index < scrapbookPages.size()) {
            Dictionary page = scrapbookPages.get(index);
            return DocumentManager.sharedManager().documentWithUuid((String) page.objectForKey(ScrapbookPageDocumentUUID));
        }

        return null;
    }

    public void addPageNumber(int pageNumber, Document document) {
        // new pages go in at the front
        insertPageNumber(pageNumber, document, 0);
    }

    public void insertPageNumber(int pageNumber, Document document, int index) {
        // The duplicate check compares against original URLs, so a page already saved from the
        // same document is ignored and nothing is copied or saved.
        if (indexForPageNumber(pageNumber, document)!=-1)
            // this page already exists in this scrapbook
            return;

        Dictionary page = DictionaryDataSource.pageDictionaryForPageNumber(pageNumber, document.dataSource());
        // Tags the page with its document so later lookups, removal and the per-document cache can
        // find it.
        page.setObject(document.uuid(), ScrapbookPageDocumentUUID);

        // some properties may also be inherited from the document
        Dictionary combinedProperties = combinedPropertiesFromPage((Dictionary) page.objectForKey("Properties"), propertiesForDocument(document));
        if (combinedProperties!=null)
            page.setObject(combinedProperties, "Properties");

        // import remote assets into our local scrapbook
        DocumentCache scrapbookCache = scrapbookCacheForUUID(document.uuid());
        // Assets are gathered while the page's URL and Manifest still point into the document
        // cache, because requiredAssetsForPage reads those keys and the following lines rewrite
        // them.
        HashSet<Serializable> remoteURLs = requiredAssetsForPage(page, document.cache());

        // rewrite URLs for page to point into the scrapbook cache
        URL remotePageURL = (URL) page.objectForKey("URL");
        // rewriteCacheURL strips the document cache's local prefix to get a remote-form URL, then
        // asks the scrapbook cache where that URL lives locally.
        URL localPageURL = rewriteCacheURL(remotePageURL, document.cache(), scrapbookCache);
        page.setObject(localPageURL, "URL");
        page.setObject(remotePageURL, ScrapbookPageOriginalURL); // keep track of the original URL
        URL remoteMfsURL = (URL) page.objectForKey("Manifest");
        if (remoteMfsURL!=null) {
            URL localMfsURL = rewriteCacheURL(remoteMfsURL, document.cache(), scrapbookCache);
            page.setObject(localMfsURL, "Manifest");
        }

        // these are the assets - the page, its manifest and the manifest's cache entries - that need to make it to our scrapbook
        for (URL remoteURL: (HashSet<URL>) (HashSet) remoteURLs) {
            // Each document-cache file URL is turned back into its remote form, which is the key
            // the scrapbook cache stores it under, while the file is read from the local path.
            URL remoteImportURL = remoteURLForCacheURL(remoteURL, document.cache());

            // copy data into scrapbook cache
            scrapbookCache.copyDataFromFile(remoteURL.getPath(), remoteImportURL);
        }

        // rewrite any file URLs in the link structure for this page
        Dictionary links = (Dictionary) page.objectForKey("Links");
        if (links!=null) {
            for (String rel : links.allKeys()) {
                ArrayList<URL> linkURLs = (ArrayList<URL>) links.objectForKey(rel);
                if (linkURLs==null)
                    continue;

                ArrayList<URL> newURLs = new ArrayList<URL>();
                for (URL linkURL: linkURLs) {
                    // Only file URLs point into the document cache and need rewriting; other
                    // schemes are kept unchanged.
                    if (linkURL.getProtocol().equals("file")) {
                        // obtain new, local scrapbook cache URL
                        URL localURL = rewriteCacheURL(linkURL, document.cache(), scrapbookCache);
                        if (localURL!=null) {
                            newURLs.add(localURL);
                        }
                        else {
                            Log.log("Scrapbook couldn't rewrite rel=%s link on import: %s", rel, linkURL.toExternalForm());
                            // If the link can't be mapped, the original is kept so that the rel
                            // still has the same number of links.
                            newURLs.add(linkURL);
                        }
                    }
                    else {
                        newURLs.add(linkURL);
                    }
                }
                links.setObject(newURLs, rel);
            }
        }

        // insert page at the requested index
        scrapbookPages.add(index, page);

        // save to disk
        updatedDate = new Date();
        // Dirty is set before posting so that observers calling dataSource during the notification
        // get the new order; synchronize then saves the pages and the updated date.
        dirty = true;
        postScrapbookChangeNotification();
        synchronize();
    }

    public void removePageAtIndex(int index) {
        // An empty scrapbook or an index past the end is ignored without any notification or save.
        if (scrapbookPages==null || scrapbookPages.size()==0 || (index >= scrapbookPages.size()))
            return;

        // obtain page before removing it
        Dictionary page = scrapbookPages.get(index);

        // remove page from array
        scrapbookPages.remove(index);

        // save to disk
        updatedDate = new Date();
        // Assets are cleared only after the page is out of scrapbookPages, so clearDataForPage's
        // check of remaining pages never counts the removed page.
        dirty = true;
        postScrapbookChangeNotification();
        synchronize();

        // after synchronize and notifying, remove unnecessary data
        clearDataForPage(page);
    }

    public void exchangePageAtIndex(int index1, int index2) {
        // Collections.swap throws IndexOutOfBoundsException for a bad index before any state
        // changes, so nothing is saved or posted in that case.
        Collections.swap(scrapbookPages, index1, index2);

        // save to disk
        updatedDate = new Date();
        dirty = true;
        postScrapbookChangeNotification();
        synchronize();
    }

    public DocumentPaneManagement paneManagerWithClass(Class paneManagerClass) {
        DocumentPaneManagement paneManagement = null;
        // Only interfaces the class declares directly are checked; a class that gets
        // DocumentPaneManagement only through a superclass yields null.
        if (Arrays.asList(paneManagerClass.getInterfaces()).contains(DocumentPaneManagement.class)) {
            paneManagement = (DocumentPaneManagement) Helper.constructClass(paneManagerClass);
            paneManagement.initWithPath(paneManagementPath());
        }
        return paneManagement;
    }

    public void clearRenderState() {
        // Clears the rendered images and the pane management data kept under this scrapbook, but
        // not the pages or their cached content.
        imageStore().removeAllImages();

        FileManager.removeItemAtPath(paneManagementPath());
    }

// **** PRIVATE PATHS AND NOTIFICATIONS

    private String cachePath() { return StringUtils.stringByAppendingPathComponent(scrapbookPath, "Content"); }

    private String paneManagementPath() { return StringUtils.stringByAppendingPathComponent(scrapbookPath, "PaneManagement"); }

    private String imageStorePath() { return StringUtils.stringByAppendingPathComponent(scrapbookPath, "ImageStore"); }

    /**
     * synchronize writes the DataSource and Info archives, and initWithPath reads them back.
     */
    private String dataSourcePath() { return StringUtils.stringByAppendingPathComponent(scrapbookPath, "DataSource"); }

    private String infoPath() { return StringUtils.stringByAppendingPathComponent(scrapbookPath, "Info"); }

    private void postScrapbookChangeNotification() {
        NotificationCenter.postNotification(ScrapbookChangeNotification, this);
    }

    private void synchronize() {
        // The boolean results are ignored, so a failed write leaves the in-memory pages ahead of
        // what is on disk.
        archiveRootObject(scrapbookPages, dataSourcePath());

        // save scrapbook info
        Dictionary info = Dictionary.withObject(updatedDate, "KGScrapbookUpdatedDate");
        archiveRootObject(info, infoPath());
    }

// **** IMPORT/EXPORT AND ASSET UTILITIES

    private HashSet<Serializable> requiredAssetsForPage(Dictionary page, DocumentCache documentCache) {
        // A set, so an asset shared between the page and its manifest entries is listed once;
        // every URL is in the form used by the given cache.
        HashSet<Serializable> remoteURLs = new HashSet<Serializable>();

        // first the page itself
        URL remotePageURL = (URL) page.objectForKey("URL");
        remoteURLs.add(remotePageURL);

        // then the manifest, if any
        URL remoteMfsURL = (URL) page.objectForKey("Manifest");
        if (remoteMfsURL!=null) {
            remoteURLs.add(remoteMfsURL);

            // for the HTML manifest, include all of its cache URLs
            HTMLManifest mfs = new HTMLManifest(remoteMfsURL);
            // The manifest's base is its remote form so relative cache entries resolve as they
            // would online; each is then mapped back into the given cache.
            mfs.setBaseURL(remoteURLForCacheURL(remoteMfsURL, documentCache));
            for (URL cacheURL: mfs.cacheURLs()) {
                remoteURLs.add(documentCache.cacheURLForURL(cacheURL));
            }
        }

        return remoteURLs;
    }

    private void clearDataForPage(Dictionary page) {
        String documentUUID = page.stringForKey(ScrapbookPageDocumentUUID);
        DocumentCache scrapbookCache = scrapbookCacheForUUID(documentUUID);
        // Example: if the removed page needs {p1, m1, img} and a remaining page of the same
        // document needs {p2, m2, img}, the subtraction below leaves {p1, m1}, so the shared img
        // survives.
        HashSet<Serializable> localURLs = requiredAssetsForPage(page, scrapbookCache);

        // keep any files still used by remaining pages of the same document
        HashSet<Serializable> checkLocalURLs = new HashSet<Serializable>();
        for (Dictionary checkPage: scrapbookPages) {
            if (checkPage.objectForKey(ScrapbookPageDocumentUUID).equals(documentUUID))
                checkLocalURLs.addAll(requiredAssetsForPage(checkPage, scrapbookCache));
        }

        localURLs.removeAll(checkLocalURLs);

        // note we'll need to substitute out the scrapbook path substitution for the remote paths of the assets
        for (URL localURL: (HashSet<URL>) (HashSet) localURLs) {
            // The cache is keyed by remote URL, so each local URL is turned back into its remote
            // form before removal.
            URL remoteURL = remoteURLForCacheURL(localURL, scrapbookCache);
            scrapbookCache.removeURL(remoteURL);
        }
    }

    private DocumentCache scrapbookCacheForUUID(String documentUUID) {
        // note we use a UUID-specific cache path
        String contentPath = cachePath() + documentUUID;

        return DocumentCache.newInstance(DocumentManager.cacheClass(), contentPath);
    }

    private URL remoteURLForCacheURL(URL localURL, DocumentCache documentCache) {
        URL protolURL = URLUtils.URLWithString("http:///");
        URL protocolHostLocalURL = documentCache.cacheURLForURL(protolURL);
        String protocolHostLocalPath = protocolHostLocalURL.getPath();

        return URLUtils.URLWithString(localURL.getPath().substring(protocolHostLocalPath.length()), protolURL);
    }

    private URL rewriteCacheURL(URL originalCacheURL, DocumentCache currentDocumentCache, DocumentCache newDocumentCache) {
        URL remoteURL = remoteURLForCacheURL(originalCacheURL, currentDocumentCache);
        return newDocumentCache.cacheURLForURL(remoteURL);
    }

// **** PROPERTIES

    private Dictionary combinedPropertiesFromPage(Dictionary pageProperties, Dictionary documentProperties)
    {
        // When both are present, pageProperties is changed in place and returned; a null on either
        // side returns the other one unchanged.
        if (pageProperties==null && documentProperties==null)
            return null;
        else if (pageProperties==null)
            return documentProperties;
        else if (documentProperties==null)
            return pageProperties;

        // append document properties to page properties
        for (String key: documentProperties.allKeys()) {
            // Example: page {tag:[a]} and document {tag:[b], sec:[x]} give {tag:[a, b], sec:[x]};
            // repeated terms are not removed.
            ArrayList<String> pageProperty = (ArrayList<String>) pageProperties.objectForKey(key);
            if (pageProperty==null) {
                pageProperty = new ArrayList<String>();
            }

            ArrayList<String> documentProperty = (ArrayList<String>) documentProperties.objectForKey(key);
            if (documentProperty==null)
                continue;

            pageProperty.addAll(documentProperty);
            pageProperties.setObject(pageProperty, key);
        }

        return pageProperties;
    }

    private Dictionary propertiesForDocument(Document document) {
        // builds a scheme -> terms dictionary from the document's categories
        Dictionary properties = null;

        // Returns null when the document has no categories, and an empty dictionary when none has
        // both a scheme and a term.
        ArrayList<Dictionary> categories = document.categories();
        if (categories!=null) {
            properties = new Dictionary();

            for (int i=0;i< categories.size();++i) {
                Dictionary category = categories.get(i);
                String scheme = (String) category.objectForKey("scheme");
                String term = (String) category.objectForKey("term");
                if (scheme==null || term==null)
                    continue;

                // Example: categories (s, t1) and (s, t2) give {s:[t1, t2]}.
                ArrayList<String> specificProperties = (ArrayList<String>) properties.objectForKey(scheme);
                if (specificProperties!=null)
                    specificProperties.add(term);
                else
                    specificProperties = new ArrayList<String>(Arrays.asList(term));
                properties.setObject(specificProperties, scheme);
            }
        }

        return properties;
    }

    private void rewritePagePaths() {
        // normalise each page's links so that every rel maps to a URL array (single URLs are wrapped)
        for (Dictionary page: scrapbookPages) {
            Dictionary pageLinks = (Dictionary) page.objectForKey("Links");
            if (pageLinks==null)
                continue;

            Dictionary newPageLinks = new Dictionary();
            for (String rel: pageLinks.allKeys()) {
                Object value = pageLinks.objectForKey(rel);
                if (value==null)
                    continue;

                // A single URL is wrapped in a one-element list and an existing list is copied, so
                // each page ends up with its own lists that insertPageNumber's link loop can cast
                // to ArrayList.
                ArrayList<URL> currentURLs = value instanceof URL ? new ArrayList<URL>(Arrays.asList((URL) value)) : (ArrayList<URL>) value;
                ArrayList<URL> mutatedURLs = new ArrayList<URL>(currentURLs);
                newPageLinks.setObject(mutatedURLs, rel);
            }
            page.setObject(newPageLinks, "Links");
        }
    }

}
