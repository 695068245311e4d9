/*
 * Keeps one edition's feed metadata, its persisted state and its cached content in step, and runs
 * the download that fills the content. Setters and state changes mark the object dirty,
 * synchronize() writes every field to the Info file in filePath, and the second constructor reads
 * that file back. A download goes from authoriseAndDownload, through requestAuthorisation when
 * credentials are needed, to startDownload, which queues the source URL into the Issue. Each
 * finished asset is stored in the DocumentCache and handed to the type delegate, which may queue
 * more URLs or zips. When downloadCompleteNotification arrives, queued zips are unpacked off the
 * main thread and the state moves to 5; every callback first checks that the state is still the
 * one it expects, so late results after a cancel are dropped.
 */
package com.altero.pugpig.net;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DiskImageStore;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.AssetURLConnection;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * One edition of the feed: its metadata from the OPDS entry, its persisted state, its content
 * (an Issue folder with a DocumentCache) and the download that fills it.
 * <p>
 * States: 0 new, 1 out of date, 2 authorising, 3 downloading, 4 processing (unzipping),
 * 5 downloaded, 6 clearing.
 */
public class Document implements Observable {

    /**
     * Posted through NotificationCenter with this document as the object; the page update also
     * carries the page's cache URL under "url".
     */
    public static final String DownloadDidStartNotification = "KGDocumentDownloadDidStartNotification";
    public static final String DownloadDidSucceedNotification = "KGDocumentDownloadDidSucceedNotification";
    public static final String DownloadDidFailNotification = "KGDocumentDownloadDidFailNotification";
    public static final String DataSourceReadyNotification = "KGDocumentDataSourceReadyNotification";
    public static final String PageUpdateNotification = "KGDocumentPageUpdateNotification";

    // -1,-1 = unlimited
    public static Size coverImageSizeLimit = new Size(-1, -1);

    String uuid;
    Date issueDate;
    /**
     * One of the states 0 to 6 listed above; change it through setState so observers and the Info
     * file follow.
     */
    int state;
    URL sourceURL;
    DocumentCache cache;
    /**
     * The error of the last failed download, or null; it is cleared when a download starts.
     */
    public Exception pendingDownloadError;

    protected String filePath;
    /**
     * True when a field differs from the Info file; synchronize() writes it and clears the flag,
     * so a setter alone persists nothing.
     */
    protected boolean dirty;
    protected String name;
    protected String description;
    protected String author;
    protected Date updatedDate;
    protected ArrayList<Dictionary> categories;
    protected ArrayList<Dictionary> links;
    protected boolean draft;
    protected String sourceType;
    protected boolean buyLink;
    // set when the content is the edition's sample (PPDocumentUtils.preview)
    protected URL sampleURL;
    protected URL coverImageURL;
    protected boolean coverModified;
    protected float downloadProgress;
    protected boolean downloadFailed;
    protected int downloadFailureCause;
    /**
     * downloadFailed is reset at every start, but previousDownloadFailed only by a successful
     * finish, so it stays true through a retry that has not yet completed.
     */
    protected boolean previousDownloadFailed;
    protected Date lastDownloadedDate;
    protected String username;
    protected String password;
    protected Dictionary authHeaders;

    protected Issue issue;
    protected DocumentTypeDelegate sourceTypeDelegate;
    protected DocumentDataSource dataSourceCache;
    protected Bitmap coverImageCache;
    /**
     * The connection for the source URL in the running download; assetFinished compares against it
     * to tell the source from other assets, and a retry replaces it.
     */
    protected AssetURLConnection sourceAsset;
    /**
     * URL strings already requested in this download, the source included; they are cleared at
     * each start, so duplicates are refused only within one download.
     */
    protected HashSet<String> queuedURLs = new HashSet<String>();
    /**
     * Zips to unpack once every asset has arrived; they are emptied at each start.
     */
    protected ArrayList<URL> unzipQueue = new ArrayList<URL>();
    /**
     * Guards against a second cover fetch while one is running.
     */
    protected boolean coverDownloading;

    /**
     * Holds the key-value observers for this document; the Observable methods below only forward
     * to it.
     */
    private final Observable.ObservationManager observationManager = new Observable.ObservationManager(this);

    private final Issue.AssetDelegate assetDelegate = new Issue.AssetDelegate() {
        @Override
        public void assetDidReceiveData(AssetURLConnection asset, long received, long expected) {
            // Progress reaches the type delegate only while downloading and when the length is
            // known: 512 of 2048 bytes gives 0.25 for that one asset, not for the whole document.
            if (state == 3 && expected > 0)
                sourceTypeDelegate().documentDidReceivePartOfURL(Document.this, asset.url(),
                        ((Issue.Asset) asset).userInfo(), (float) received / expected);
        }

        @Override
        public void assetDidFinish(AssetURLConnection asset, URLResponse response, String dataPath, Exception error) {
            // Every outcome, whether success or error, is handled in assetFinished.
            assetFinished((Issue.Asset) asset, response, dataPath, error);
        }
    };

    // A new document from the feed.
    Document(String uuid, Date issueDate) {
        this.uuid = uuid;
        this.issueDate = issueDate;
        // Marked dirty so the first synchronize after setFilePath writes a complete Info file.
        this.dirty = true;
        // The issue is named by the uuid, so without one the issue and the cache stay null.
        if (uuid != null)
            setUpContent();
    }

    // A document persisted at filePath by synchronize().
    Document(String filePath) {
        Dictionary info = Dictionary.withContentsOfFile(infoPath(filePath));
        // With no readable Info file every field stays unset, so isValid() is false and the object
        // can be discarded.
        if (info == null)
            return;
        this.filePath = filePath;
        uuid = info.stringForKey("uuid");
        issueDate = (Date) info.objectForKey("issueDate");
        // The state comes back as it was written, so a download cut off when the app stopped still
        // reads 2, 3 or 4 here; resumeDownloads handles that.
        state = info.integerForKey("state");
        name = info.stringForKey("name");
        description = info.stringForKey("description");
        author = info.stringForKey("author");
        updatedDate = (Date) info.objectForKey("updatedDate");
        categories = (ArrayList<Dictionary>) info.objectForKey("categories");
        links = (ArrayList<Dictionary>) info.objectForKey("links");
        draft = info.boolForKey("draft");
        sourceURL = (URL) info.objectForKey("sourceURL");
        sourceType = info.stringForKey("sourceType");
        buyLink = info.boolForKey("buyLink");
        sampleURL = (URL) info.objectForKey("sampleURL");
        coverImageURL = (URL) info.objectForKey("coverImageURL");
        coverModified = info.boolForKey("coverModified");
        downloadFailed = info.boolForKey("downloadFailed");
        downloadFailureCause = info.integerForKey("downloadFailureCause");
        previousDownloadFailed = info.boolForKey("previousDownloadFailed");
        lastDownloadedDate = (Date) info.objectForKey("lastDownloadedDate");
        username = info.stringForKey("username");
        password = info.stringForKey("password");
        authHeaders = (Dictionary) info.objectForKey("authHeaders");
        // Download progress is not persisted; finished content (5 or 1) is shown as fully
        // downloaded.
        if (state == 5 || state == 1)
            downloadProgress = 1.0F;
        if (uuid != null)
            setUpContent();
    }

    private void setUpContent() {
        initIssue();
        // The cache class comes from DocumentManager and its root is the issue's content folder,
        // so cached files live with the issue.
        cache = DocumentCache.newInstance(DocumentManager.cacheClass(), issue.contentURL().getPath());
    }

    private static String infoPath(String folder) {
        return StringUtils.stringByAppendingPathComponent(folder, "Info");
    }

    // ---- Observable

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        observationManager.addObserver(observer, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        observationManager.removeObserver(observer, keyPath);
    }

    @Override
    public void willChangeValueForKey(String key) {
        observationManager.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        observationManager.didChangeValueForKey(key);
    }

    // ---- Identity and persistence

    public String uuid() {
        return uuid;
    }

    public String uniqueName() {
        // A digest of the uuid, or null when there is no uuid.
        return uuid != null ? StringUtils.MD5DigestString(uuid) : null;
    }

    boolean isValid() {
        // False for an object whose Info file could not be read.
        return uuid != null && issueDate != null;
    }

    String filePath() {
        return filePath;
    }

    void setFilePath(String filePath) {
        this.filePath = filePath;
        // Creating the folder and marking the object dirty means the next synchronize writes Info
        // there; a null path turns synchronize into a no-op.
        if (filePath != null) {
            FileManager.createDirectoryAtPath(filePath, true);
            dirty = true;
        }
    }

    public String configurationPath() {
        // Falls back to the issue's content folder when the document has no folder of its own; the
        // directory is created on every call.
        String base = filePath != null ? filePath : issue.contentURL().getPath();
        String path = StringUtils.stringByAppendingPathComponent(base, "Configuration");
        FileManager.createDirectoryAtPath(path, true);
        return path;
    }

    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    void synchronize() {
        if (!dirty || filePath == null)
            return;
        Dictionary info = new Dictionary();
        info.setObject(uuid, "uuid");
        info.setObject(issueDate, "issueDate");
        info.setInteger(state, "state");
        info.setObject(name, "name");
        info.setObject(description, "description");
        info.setObject(author, "author");
        info.setObject(updatedDate, "updatedDate");
        info.setObject(categories, "categories");
        info.setObject(links, "links");
        info.setBool(draft, "draft");
        info.setObject(sourceURL, "sourceURL");
        info.setObject(sourceType, "sourceType");
        info.setBool(buyLink, "buyLink");
        info.setObject(sampleURL, "sampleURL");
        info.setObject(coverImageURL, "coverImageURL");
        info.setBool(coverModified, "coverModified");
        info.setBool(downloadFailed, "downloadFailed");
        info.setInteger(downloadFailureCause, "downloadFailureCause");
        info.setBool(previousDownloadFailed, "previousDownloadFailed");
        info.setObject(lastDownloadedDate, "lastDownloadedDate");
        info.setObject(username, "username");
        info.setObject(password, "password");
        info.setObject(authHeaders, "authHeaders");
        FileManager.createDirectoryAtPath(filePath, true);
        // dirty stays set when the write fails, so the next synchronize tries again.
        if (info.writeToFile(infoPath(filePath)))
            dirty = false;
    }

    // ---- Metadata

    public String name() { return name; }
    void setName(String name) { this.name = name; dirty = true; }

    // an entry without a summary has an empty description
    public String description() { return description != null ? description : ""; }
    void setDescription(String description) { this.description = description; dirty = true; }

    public String author() { return author; }
    void setAuthor(String author) { this.author = author; dirty = true; }

    public Date issueDate() { return issueDate; }
    void setIssueDate(Date issueDate) {
        // A null date is ignored and the old one kept.
        if (issueDate != null) {
            this.issueDate = issueDate;
            dirty = true;
        }
    }

    public Date updatedDate() { return updatedDate; }

    // Downloaded content becomes out of date (1) when the feed says the edition was updated.
    void setUpdatedDate(Date updatedDate) {
        // Example: a downloaded edition (5) with a stored date T and a feed date one hour after T
        // moves to 1; with no stored date, or a new date equal to or before it, the state is left
        // alone.
        if (state == 5 && this.updatedDate != null && updatedDate != null && updatedDate.after(this.updatedDate))
            setState(1);
        // The date is recorded whatever the state, so the next comparison is against the latest
        // feed value.
        this.updatedDate = updatedDate;
        dirty = true;
    }

    public ArrayList<Dictionary> categories() { return categories; }
    void setCategories(ArrayList categories) { this.categories = categories; dirty = true; }

    // terms of the categories with that scheme, or null when none
    public ArrayList<String> categoriesWithScheme(String scheme) {
        // Stays null until a matching category with a term is found, so callers get null rather
        // than an empty list.
        ArrayList<String> terms = null;
        if (categories != null && scheme != null) {
            for (Dictionary category : categories) {
                if (scheme.equals(category.stringForKey("scheme")) && category.stringForKey("term") != null) {
                    if (terms == null)
                        terms = new ArrayList<String>();
                    terms.add(category.stringForKey("term"));
                }
            }
        }
        return terms;
    }

    public String categoryWithScheme(String scheme) {
        ArrayList<String> terms = categoriesWithScheme(scheme);
        // The first matching term, in category order.
        return terms != null ? terms.get(0) : null;
    }

    public ArrayList<Dictionary> links() { return links; }
    void setLinks(ArrayList links) { this.links = links; dirty = true; }

    public boolean isDraft() { return draft; }
    void setDraft(boolean draft) { this.draft = draft; dirty = true; }

    /**
     * Once a sample is chosen, it stands in for the package URL wherever the document reads or
     * downloads its source.
     */
    public URL sourceURL() { return sampleURL != null ? sampleURL : sourceURL; }

    void setSourceURL(URL url, String mimeType, boolean buyLink) {
        // A different MIME type drops the cached type delegate so sourceTypeDelegate() looks one
        // up again; the same type, or a null type, keeps it.
        if (mimeType != null && !mimeType.equals(sourceType))
            sourceTypeDelegate = null;
        this.sourceURL = url;
        this.sourceType = mimeType;
        this.buyLink = buyLink;
        dirty = true;
    }

    DocumentTypeDelegate sourceTypeDelegate() {
        // Looked up on first use and kept until the type changes.
        if (sourceTypeDelegate == null && sourceType != null)
            sourceTypeDelegate = DocumentTypeManager.sharedManager().delegateForType(sourceType);
        return sourceTypeDelegate;
    }

    // ---- Cover

    private String coverPath() {
        // Like the configuration folder, the cover lives in the document folder, or in the issue's
        // content folder when there is none.
        String base = filePath != null ? filePath : issue.contentURL().getPath();
        return StringUtils.stringByAppendingPathComponent(base, "Cover");
    }

    void setCoverModified(boolean coverModified) {
        this.coverModified = coverModified;
        dirty = true;
    }

    // Fetches the cover when its URL changes, or when an earlier fetch did not complete.
    void setCoverImageURL(URL url) {
        // Example: moving from .../a.jpg to .../b.jpg, or setting a URL where there was none,
        // marks the cover modified; the same URL string does not, and null never does.
        boolean changed = url != null && (coverImageURL == null || !url.toString().equals(coverImageURL.toString()));
        coverImageURL = url;
        if (changed)
            setCoverModified(true);
        // coverModified stays true until a fetch is written, so a failed or skipped fetch is
        // retried on the next call, as is a cover whose file has gone missing.
        if (url != null && (coverModified || !FileManager.isFileAtPath(coverPath())))
            downloadCover(url);
    }

    private void downloadCover(final URL url) {
        // A call made while a fetch is running is dropped, and the retry rule above picks it up
        // later.
        if (coverDownloading)
            return;
        coverDownloading = true;
        URLRequest req = new URLRequest(url);
        // The manager sees the request first, as it does every request of the document.
        DocumentManager.sharedManager().willSendRequest(req);
        new AsynchronousDownloader(req, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception error) {
                // Cleared before any check, so a failed fetch does not block later ones.
                coverDownloading = false;
                if (error != null || data == null || data.length == 0) {
                    Log.log("Cover %s: %s", url, error);
                    return;
                }
                // the document may have been removed meanwhile
                if (filePath == null || !url.toString().equals(String.valueOf(coverImageURL)))
                    return;
                // Observers of coverImage are told only once the file is on disk, and the decoded
                // copy is dropped so the next coverImage() reads the new file.
                if (DataUtils.writeToFile(data, coverPath())) {
                    willChangeValueForKey("coverImage");
                    coverImageCache = null;
                    coverModified = false;
                    dirty = true;
                    didChangeValueForKey("coverImage");
                    // Persists the cleared coverModified flag at once.
                    synchronize();
                }
            }
        });
    }

    public Bitmap coverImage() {
        // Decoded once at coverImageSizeLimit and kept until a new cover is written.
        if (coverImageCache == null)
            coverImageCache = decodeCover(coverImageSizeLimit);
        return coverImageCache;
    }

    // scaled to fit in size (and within coverImageSizeLimit); may run off the main thread
    public Bitmap coverImage(Size size) {
        Size bound = size;
        // Example: a request of 800x1200 with a limit of 400x600 is bounded to 400x600; with no
        // request the limit itself is used, and with no positive limit the request is used as
        // given.
        if (coverImageSizeLimit != null && coverImageSizeLimit.width > 0 && coverImageSizeLimit.height > 0) {
            bound = size == null ? coverImageSizeLimit : new Size(Math.min(size.width, coverImageSizeLimit.width),
                    Math.min(size.height, coverImageSizeLimit.height));
        }
        // Unlike coverImage(), this result is not cached.
        Bitmap bitmap = decodeCover(bound);
        if (bitmap == null || bound == null || bound.width <= 0 || bound.height <= 0)
            return bitmap;
        float scale = Math.min(bound.width / bitmap.getWidth(), bound.height / bitmap.getHeight());
        // Scaling only ever shrinks; an image that already fits is returned as decoded.
        if (scale >= 1.0F)
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private Bitmap decodeCover(Size bound) {
        String path = coverPath();
        if (!FileManager.isFileAtPath(path))
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (bound != null && bound.width > 0 && bound.height > 0) {
            // The first pass reads only the dimensions.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // The sample doubles while the halved image would still cover the bound: 2000x3000
            // with a bound of 400x600 goes 1, 2, 4 and stops at 4, because 2000/8 is below 400, so
            // it decodes at 500x750.
            while (options.outWidth / (sample * 2) >= bound.width && options.outHeight / (sample * 2) >= bound.height)
                sample *= 2;
            // A fresh Options object, so the real decode does not keep inJustDecodeBounds.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    // ---- Authorisation

    public boolean requiresAuthorisation() {
        // Editions with a buy link need credentials before the package download.
        return buyLink;
    }

    public boolean hasAuthorisation() {
        // Any stored username or header set counts, without being checked against a provider.
        return username != null || authHeaders != null;
    }

    public boolean isPurchased() {
        // True as soon as one provider that has a product id for this edition reports it bought;
        // providers without an id are skipped.
        for (Authorisation auth : DocumentManager.sharedManager().authProviders()) {
            String productId = productIdForAuthoriser(auth);
            if (productId != null && auth.hasPurchasedProductIdentifier(productId))
                return true;
        }
        return false;
    }

    // the term of the category named by the provider's key, or the uuid for providers without one
    public String productIdForAuthoriser(Authorisation auth) {
        String key = auth.key();
        // Example: a provider with key K gives the first term of the category whose scheme is K,
        // or null when the edition has no such category, so that provider is skipped.
        return key == null ? uuid : categoryWithScheme(key);
    }

    private void requestAuthorisation() {
        Authorisation provider = null;
        String productId = null;
        // The first provider with a product id handles the request, so the order of authProviders
        // decides which one.
        for (Authorisation auth : DocumentManager.sharedManager().authProviders()) {
            productId = productIdForAuthoriser(auth);
            if (productId != null) {
                provider = auth;
                break;
            }
        }
        // a refused or failed request leaves the edition as it was (a downloaded sample stays readable)
        final int stateBeforeRequest = state;
        // With no usable provider an AuthError(-5) is shown and the state does not change.
        if (provider == null) {
            AuthHelper.displayAuthError(new AuthError(-5));
            return;
        }

        // State 2 stops authoriseAndDownload from opening a second request while this one is
        // pending.
        setState(2);
        provider.requestCredentialsForProductIdentifier(productId, new AuthCompletionHandler() {
            @Override
            public void run(String productIdentifier, final String user, final String pass, final Dictionary headers, final AuthError error) {
                // The provider may answer on any thread; the answer is handled on the main queue.
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        // A cancel, or anything else that moved the state off 2, turns the late
                        // answer into a no-op.
                        if (state != 2)
                            return;
                        // An answer with neither a username nor headers counts as refused even
                        // without an error, and then no message is shown.
                        if (error != null || (user == null && headers == null)) {
                            setState(stateBeforeRequest);
                            if (error != null)
                                AuthHelper.displayAuthError(error);
                            return;
                        }
                        username = user;
                        password = pass;
                        authHeaders = headers;
                        dirty = true;
                        // With credentials stored, the full package is downloaded, not the sample.
                        startDownload(null);
                    }
                });
            }
        });
    }

    // ---- State and download

    public int state() {
        return state;
    }

    void setState(int state) {
        // Observers are told only of a real change.
        if (this.state != state) {
            willChangeValueForKey("state");
            this.state = state;
            dirty = true;
            didChangeValueForKey("state");
        }
        // synchronize runs even when the state is unchanged, so setState also persists fields set
        // directly, as failDownload does.
        synchronize();
    }

    public float downloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(float downloadProgress) {
        // Progress is never marked dirty and is never written to Info.
        if (this.downloadProgress != downloadProgress) {
            willChangeValueForKey("downloadProgress");
            this.downloadProgress = downloadProgress;
            didChangeValueForKey("downloadProgress");
        }
    }

    public boolean downloadFailed() { return downloadFailed; }
    public void setDownloadFailed(boolean downloadFailed) { this.downloadFailed = downloadFailed; dirty = true; }

    public int downloadFailureCause() { return downloadFailureCause; }
    public void setDownloadFailureCause(int cause) { this.downloadFailureCause = cause; dirty = true; }

    public boolean previousDownloadFailed() { return previousDownloadFailed; }

    public Date lastDownloadedDate() { return lastDownloadedDate; }

    public void authoriseAndDownload() {
        // Ignored while authorising, downloading, unpacking or clearing, and when there is no
        // source URL.
        if (state == 2 || state == 3 || state == 4 || state == 6 || sourceURL == null)
            return;
        if (requiresAuthorisation() && !hasAuthorisation())
            requestAuthorisation();
        else
            startDownload(null);
    }

    // the readable part of an edition that is not bought, from its sample link (see PPDocumentUtils.preview)
    void downloadWithoutAuthorisation(URL sampleURL) {
        // Only a new (0) or out-of-date (1) edition starts a sample download; a running or
        // finished one is left alone.
        if ((state == 0 || state == 1) && sampleURL != null)
            startDownload(sampleURL);
    }

    // the edition's package, or its sample when sampleURL is given
    private void startDownload(URL sampleURL) {
        // Passing null clears any sample, so sourceURL() names the package again.
        this.sampleURL = sampleURL;
        // Whatever the issue was fetching is cancelled and the per-download queues are emptied
        // before anything new is queued.
        issue.cancelAllDownloads();
        queuedURLs.clear();
        unzipQueue.clear();
        pendingDownloadError = null;
        setDownloadFailed(false);
        setDownloadFailureCause(0);
        setDownloadProgress(0.0F);
        // The state is 3 before the delegate is consulted, so the failure path below follows a
        // matching start notification.
        setState(3);
        NotificationCenter.postNotification(DownloadDidStartNotification, this);

        DocumentTypeDelegate delegate = sourceTypeDelegate();
        if (delegate == null) {
            // Cause -4 when no delegate exists for the source type; with no error object, no alert
            // is shown.
            failDownload(null, -4);
            return;
        }
        delegate.documentReset(this);
        // The source URL counts as queued, so downloadURL refuses it for the rest of this
        // download.
        queuedURLs.add(sourceURL().toString());
        sourceAsset = queueRequest(sourceURL(), null);
    }

    // Sends one request for the document into its issue; conditional when a copy is cached.
    private AssetURLConnection queueRequest(URL url, Dictionary userInfo) {
        URLRequest req = new URLRequest(url);
        // Validators are sent only when the cache has a Last-Modified date recorded for the URL,
        // and each header is added only when it is present.
        Dictionary cached = cache.lastModifiedDateForURL(url) != null ? cache.headerFieldsForURL(url) : null;
        if (cached != null) {
            String lastModified = DocumentCache.headerField(cached, "Last-Modified");
            String etag = DocumentCache.headerField(cached, "ETag");
            if (lastModified != null)
                req.setHTTPHeaderField("If-Modified-Since", lastModified);
            if (etag != null)
                req.setHTTPHeaderField("If-None-Match", etag);
        }
        if (username != null) {
            // Basic credentials: user u with no password encodes "u:" in Base64 on a single line.
            String credentials = username + ":" + (password != null ? password : "");
            req.setHTTPHeaderField("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
        }
        if (authHeaders != null) {
            // The stored auth headers are applied after the Basic header.
            for (String field : authHeaders.allKeys())
                req.setHTTPHeaderField(field, String.valueOf(authHeaders.objectForKey(field)));
        }

        DocumentManager manager = DocumentManager.sharedManager();
        manager.willSendRequest(req);
        manager.willScheduleDownloadFromQueue(issue.downloadingAssets());
        // Each request started here is matched by endNetworkActivity in assetFinished.
        manager.startNetworkActivity();
        return issue.addAssetWithRequest(req, userInfo, assetDelegate);
    }

    private void assetFinished(Issue.Asset asset, URLResponse response, String dataPath, Exception error) {
        DocumentManager manager = DocumentManager.sharedManager();
        // Ended before the state check, so every started request is matched even when its result
        // is dropped.
        manager.endNetworkActivity();
        // Results arriving after a cancel, a failure or a finish are ignored.
        if (state != 3)
            return;

        URL url = asset.url();
        if (error != null) {
            // The manager decides whether a failure is retried; a retry keeps the userInfo, and a
            // retried source is still recognised as the source.
            if (manager.connectionDidFailWithError(asset, error)) {
                AssetURLConnection retry = queueRequest(url, asset.userInfo());
                if (asset == sourceAsset)
                    sourceAsset = retry;
            } else {
                // Cause -9 when the network is unreachable, -2 otherwise.
                failDownload(error, NetworkReachability.isNetworkReachable() ? -2 : -9);
            }
            return;
        }

        // With no data path the cache is left as it was and only the delegate is told.
        if (dataPath != null) {
            // Data is stored before its headers and Last-Modified date, and a store failure ends
            // the whole download with cause -2.
            if (!cache.setDataFromFile(dataPath, url)) {
                failDownload(new java.io.IOException("Could not store " + url), -2);
                return;
            }
            cache.setHeaderFields(response.allHeaderFields(), url);
            cache.setLastModifiedDate(DocumentCache.httpDate(response.headerField("Last-Modified")), url);
        }

        DocumentTypeDelegate delegate = sourceTypeDelegate();
        if (asset == sourceAsset) {
            // Cleared once the source has finished, so every later completion goes to
            // documentDidFinishDownloadingAssetURL.
            sourceAsset = null;
            delegate.documentDidFinishDownloadingSourceURL(this, url, response, asset.userInfo());
        } else {
            delegate.documentDidFinishDownloadingAssetURL(this, url, response, asset.userInfo());
        }
    }

    private void failDownload(Exception error, int cause) {
        // Every other asset of the download is cancelled, so one failure ends the whole download.
        issue.cancelAllDownloads();
        pendingDownloadError = error;
        downloadFailed = true;
        downloadFailureCause = cause;
        previousDownloadFailed = true;
        // setState persists the failure fields set directly above.
        setState(0);
        NotificationCenter.postNotification(DownloadDidFailNotification, this);

        if (error != null) {
            String title = StringUtils.getLocalizedString("pugpig_download_failed", "Download failed");
            String message = error.getLocalizedMessage();
            // An alert appears only for a real error that the manager allows, and only when an
            // activity is on screen.
            if (DocumentManager.sharedManager().shouldDisplayError(error, title, message) && Application.topActivity() != null) {
                new AlertDialog.Builder(Application.topActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    public void cancelDownload() {
        // Only a running authorisation, download or unpacking can be cancelled; it records cause
        // -5 with no error, so no alert is shown, and pending authorisation or unpacking results
        // are then dropped by their state checks.
        if (state == 2 || state == 3 || state == 4) {
            issue.cancelAllDownloads();
            pendingDownloadError = null;
            downloadFailed = true;
            downloadFailureCause = -5;
            previousDownloadFailed = true;
            setState(0);
            NotificationCenter.postNotification(DownloadDidFailNotification, this);
        }
    }

    // Downloads interrupted by the end of the last run start again.
    void resumeDownloads() {
        // States 2 to 4 read back from Info mean the app stopped mid-download: the state drops to
        // 0 and the download restarts from the beginning with the same sample choice. An edition
        // that still lacks required credentials stays at 0.
        if (state == 2 || state == 3 || state == 4) {
            setState(0);
            if (!requiresAuthorisation() || hasAuthorisation())
                startDownload(sampleURL);
        }
    }

    public void clearContent() {
        if (state == 2 || state == 3 || state == 4)
            issue.cancelAllDownloads();
        // The data source is dropped and state 6 is set before the manager is asked to clear the
        // issue.
        setDataSourceCache(null);
        setState(6);
        DocumentManager.sharedManager().clearIssue(issue);
    }

    public void checkCacheStatus() {
        checkIssueStatus();
    }

    // Brings the state in line with what is on disk.
    void checkIssueStatus() {
        // A clearing issue always reads as 6; downloaded or out-of-date content whose cache is
        // empty falls back to 0.
        if (DocumentManager.sharedManager().clearingIssue(issue)) {
            setState(6);
        } else if ((state == 5 || state == 1) && cache.isEmpty()) {
            setDataSourceCache(null);
            setState(0);
        }
    }

    Issue issue() {
        return issue;
    }

    void initIssue() {
        Library library = Library.sharedLibrary();
        // The issue is named by the raw uuid, not by uniqueName().
        issue = library.issueWithName(uuid);
        if (issue == null)
            issue = library.addIssueWithName(uuid, issueDate);
    }

    // The issue has no downloads left: unpack the queued zips, then the document is complete.
    void downloadCompleteNotification() {
        if (state != 3)
            return;
        // A failure recorded through setDownloadFailed while assets were still running ends the
        // download here with its recorded cause.
        if (downloadFailed) {
            failDownload(null, downloadFailureCause);
            return;
        }
        if (unzipQueue.isEmpty()) {
            finishDownload();
            return;
        }

        setState(4);
        // The queue is copied and then cleared, so the worker thread owns its own list.
        final ArrayList<URL> zips = new ArrayList<URL>(unzipQueue);
        unzipQueue.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = true;
                for (URL zip : zips) {
                    // Each zip unpacks into the cache folder of its parent URL, so
                    // .../issue/content.zip goes into the folder for .../issue/.
                    String destination = cache.filePathForURL(URLUtils.URLByDeletingLastPathComponent(zip));
                    if (cache.unzipURL(zip, destination))
                        cache.setData(new byte[0], zip);
                    else
                        ok = false;
                }
                final boolean fOk = ok;
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        // A cancel during unpacking moves the state off 4, and the result is then
                        // dropped.
                        if (state != 4)
                            return;
                        if (fOk)
                            finishDownload();
                        else
                            failDownload(new java.io.IOException("Unpacking failed"), -3);
                    }
                });
            }
        }).start();
    }

    private void finishDownload() {
        lastDownloadedDate = new Date();
        previousDownloadFailed = false;
        setDownloadProgress(1.0F);
        // The data source is dropped so the next dataSource() is built from the new content.
        setDataSourceCache(null);
        setState(5);
        NotificationCenter.postNotification(DownloadDidSucceedNotification, this);
    }

    // ---- Used by the document types

    public DocumentCache cache() {
        return cache;
    }

    public boolean downloadURL(URL url) {
        return downloadURL(url, null);
    }

    // false for null, for a URL already queued in this download, or when no download runs
    public boolean downloadURL(URL url, Dictionary userInfo) {
        if (url == null || state != 3 || queuedURLs.contains(url.toString()))
            return false;
        // The string form is the key, so two URL objects with the same text count as one.
        queuedURLs.add(url.toString());
        queueRequest(url, userInfo);
        return true;
    }

    public int numberOfDownloadingAssets() {
        return issue.downloadingAssets().size();
    }

    public void queueUnzipURL(URL url) {
        // Zips are unpacked only when the download completes; a URL already queued is not added
        // twice.
        if (url != null && !unzipQueue.contains(url))
            unzipQueue.add(url);
    }

    public void sendPageUpdateNotificationForURL(URL url) {
        // Observers receive the page's cache URL, not the network URL.
        NotificationCenter.postNotification(PageUpdateNotification, this,
                Dictionary.withObject(cache.cacheURLForURL(url), "url"));
    }

    // ---- Reading

    public DocumentDataSource dataSource() {
        // Content is readable while out of date, downloading or unpacking as well as when
        // downloaded; new, authorising and clearing editions give null.
        if (state != 1 && state != 3 && state != 4 && state != 5)
            return null;
        return dataSourceFromCache();
    }

    // the data source of whatever content is cached, whatever the state
    DocumentDataSource dataSourceFromCache() {
        if (dataSourceCache == null) {
            DocumentTypeDelegate delegate = sourceTypeDelegate();
            // Without the source file in the cache there is no data source, and a null result is
            // not remembered, so each call tries again.
            if (delegate == null || sourceURL() == null || !FileManager.isFileAtPath(cache.filePathForURL(sourceURL())))
                return null;
            dataSourceCache = delegate.dataSourceForDocument(this);
        }
        return dataSourceCache;
    }

    void setDataSourceCache(DocumentDataSource dataSource) {
        // Observers of dataSource are told even when the value does not change.
        willChangeValueForKey("dataSource");
        dataSourceCache = dataSource;
        didChangeValueForKey("dataSource");
    }

    private String paneManagementPath() {
        return StringUtils.stringByAppendingPathComponent(configurationPath(), "PaneManagement");
    }

    public DocumentImageStore imageStore() {
        // A new store object on each call, always over the same folder.
        return new DiskImageStore(StringUtils.stringByAppendingPathComponent(configurationPath(), "ImageStore"));
    }

    public DocumentPaneManagement paneManagerWithClass(Class paneManagerClass) {
        DocumentPaneManagement paneManagement = null;
        // A class that is not a DocumentPaneManagement gives null.
        if (DocumentPaneManagement.class.isAssignableFrom(paneManagerClass)) {
            paneManagement = (DocumentPaneManagement) Helper.constructClass(paneManagerClass);
            paneManagement.initWithPath(paneManagementPath());
        }
        return paneManagement;
    }

    void clearRenderState() {
        // Drops the page snapshots and the saved pane-management data together.
        imageStore().removeAllImages();
        FileManager.removeItemAtPath(paneManagementPath());
    }
}
