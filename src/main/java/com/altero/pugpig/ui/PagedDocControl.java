/*
 * Shows a document as a row of screen-sized panes that the user pages through; when the pane
 * manager lays out vertically, the panes form a grid with one column per page. The pane manager
 * maps pages to panes for each orientation. Settling on a pane, through setPaneNumber or the
 * scroll delegate, runs paneDidChange, which publishes the page, updates the navigator and loads
 * the page into the live web view. The live view's finish callback lays it out, fires the load
 * events, follows a pending anchor and takes snapshots. Each web view's tag holds the page it was
 * last asked to load, or -1, and finish callbacks compare it with pageNumber to drop stale loads.
 * The background snapshotter then walks outward from the current page, one page at a time, until
 * every page has snapshots for the current orientation; nothing is positioned until the first
 * layout gives the view a size.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.jsbridge.JavascriptBridge;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.SnapshotCompletionCallback;
import com.altero.pugpig.panemanagement.SnapshotProgressCallback;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A horizontally paging view of a document's panes. The current pane is shown live in mainWebView;
 * the panes around it show snapshots from the image store, which a background web view fills in
 * page by page. Page changes are observable under "pageNumber"; page loads are sent as control
 * events (see the EVENT_ constants).
 */
public class PagedDocControl extends ScrollView implements Observable, Control, WebViewDelegate {

    // Control events; the sender type is given for each.
    static final int EVENT_PAGE_WILL_LOAD = 1 << 20;           // URL
    /**
     * Sent with the page's HTML before the live view loads it; edits a listener makes to the
     * builder in place are what gets loaded.
     */
    static final int EVENT_FOREGROUND_HTML = 1 << 22;          // StringBuilder
    /**
     * The same, for pages loaded into the background snapshot view.
     */
    static final int EVENT_BACKGROUND_HTML = 1 << 23;          // StringBuilder
    /**
     * Sent once the live page has loaded and been laid out, before any pending anchor is followed.
     */
    static final int EVENT_PAGE_DID_LOAD = 1 << 24;            // WebView
    /**
     * Sent after foreground snapshots complete, or right after EVENT_PAGE_DID_LOAD when the pane
     * manager takes none.
     */
    static final int EVENT_PAGE_READY = 1 << 25;               // WebView

    // How many panes either side of the current one show snapshots.
    private static final int SNAPSHOT_VIEW_RANGE = 2;

    protected WebView mainWebView;
    protected View currentPageView;
    protected DocumentPaneManagement paneManager;
    protected DocumentDataSource dataSource;
    /**
     * -1 until a document with pages has a current page; changed only through
     * setPageNumberObservably, so observers hear of every change.
     */
    protected int pageNumber = -1;
    /**
     * Replaced by orientationForSize at the first layout with a size; pane counts and snapshots
     * are looked up per orientation.
     */
    protected int currentOrientation = 2;

    private DocumentImageStore imageStore;
    private PagedDocControlDelegate delegate;
    private PagedDocControlNavigator navigator;
    private final EventManager eventManager = new EventManager(this);
    private final ObservationManager observationManager = new ObservationManager(this);

    /**
     * The pane the view rests on, or -1 with none; it can be set before the first layout and is
     * applied then.
     */
    private int paneNumber = -1;
    /**
     * The scroll position measured in panes, updated while scrolling.
     */
    private float fractionalPaneNumber;
    private boolean scrollEnabled = true;
    private boolean userInteractionEnabled = true;
    /**
     * An anchor to follow once the requested page finishes loading; mainPageDidLoad consumes it.
     */
    private String pendingAnchor;
    /**
     * The size last laid out; layoutSubviews does its work only when this changes.
     */
    private int lastWidth, lastHeight;
    /**
     * Snapshot views of the panes near the current one, keyed by pane number.
     */
    private final HashMap<Integer, ImageView> paneImageViews = new HashMap<>();

    // Background snapshotting
    private WebView snapshotWebView;
    /**
     * Set by startSnapshotting and cleared by stopSnapshotting or destroy; while it is false, no
     * background page is loaded and finished ones are dropped.
     */
    private boolean snapshotting;
    /**
     * While paused, scheduleNextSnapshot does nothing until runSnapshotter is called.
     */
    private boolean snapshotterPaused;
    /**
     * True while snapshotWebView holds a page being loaded or captured, so only one background
     * page is worked on at a time.
     */
    private boolean snapshotBusy;
    /**
     * Pages tried in the current run; cleared by runSnapshotter, by a new data source and by an
     * orientation change.
     */
    private final HashSet<Integer> snapshotAttempts = new HashSet<>();

    public PagedDocControl(Context context) {
        super(context);
        setup();
    }

    public PagedDocControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public PagedDocControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        // PagedDocControlEx reads the pane manager before a document is opened.
        paneManager = new SinglePanePartitioning();
        setPagingEnabled(true);
        setScrollDirectionLockingEnabled(true);
        // The scroll delegate drives paneDidChange when paging ends; destroy detaches it.
        setDelegate(new ScrollTracker());

        snapshotWebView = new WebView(getContext());
        // Tag -1 marks a web view with no page; every tag is read as a Number, so it must never be
        // unset.
        snapshotWebView.setTag(-1);
        snapshotWebView.setDelegate(this);
        // Added first, it lies at the bottom of the stack; snapshot image views are later inserted
        // at index 1, between it and the live view.
        addView(snapshotWebView);

        mainWebView = new WebView(getContext());
        mainWebView.setTag(-1);
        mainWebView.setDelegate(this);
        addView(mainWebView);
        // Stays the live web view; nothing in this class points it at another view.
        currentPageView = mainWebView;
    }

    // Data

    public void setDataSource(DocumentDataSource aDataSource) {
        // Setting the same source again is ignored, so it does not reload the page.
        if (aDataSource == dataSource) {
            return;
        }
        dataSource = aDataSource;
        if (paneManager != null) {
            paneManager.setDataSource(aDataSource);
        }

        // The old document's work is dropped: loads are stopped, tags are reset to -1 so late
        // finish callbacks are ignored, and the snapshotter is freed with an empty attempt list.
        removeAllPaneImageViews();
        mainWebView.stopLoading();
        mainWebView.setTag(-1);
        snapshotWebView.stopLoading();
        snapshotWebView.setTag(-1);
        snapshotBusy = false;
        snapshotAttempts.clear();
        // No pane of the old document survives; the main view's tag of -1 also makes paneDidChange
        // load page 0.
        paneNumber = -1;

        if (navigator != null) {
            navigator.setNumberOfPages(numberOfPages());
        }

        refreshContentSize();
        if (numberOfPages() > 0) {
            // Before the first layout this only records pane 0 and publishes its page; the load
            // happens at layout.
            setPaneNumber(0, false);
        } else {
            // An empty document shows a blank page with page number -1.
            setPageNumberObservably(-1);
            mainWebView.loadHTMLString("", null);
        }
    }

    public DocumentDataSource dataSource() {
        return dataSource;
    }

    public void setImageStore(DocumentImageStore anImageStore) {
        imageStore = anImageStore;
        if (paneManager != null) {
            // The pane manager reads and writes snapshots in the store, and the navigator draws
            // its thumbnails from it.
            paneManager.setImageStore(anImageStore);
        }
        if (navigator != null) {
            navigator.setDataSource(anImageStore);
        }
    }

    public DocumentImageStore imageStore() {
        return imageStore;
    }

    public void setPaneManager(DocumentPaneManagement aPaneManager) {
        paneManager = aPaneManager;
        if (paneManager != null) {
            paneManager.setImageStore(imageStore);
            paneManager.setDataSource(dataSource);
        }
        refreshContentSize();
    }

    public DocumentPaneManagement paneManager() {
        return paneManager;
    }

    public void setDelegate(PagedDocControlDelegate aDelegate) {
        delegate = aDelegate;
    }

    /**
     * The navigator (e.g. a thumbnail strip) mirrors the page number and picks pages with
     * control event 2.
     */
    public void setNavigator(PagedDocControlNavigator aNavigator) {
        if (navigator != null) {
            // The old navigator is detached first, so it no longer moves this control.
            navigator.removeActionForControlEvents(this, "navigatorPageSelected", 2);
        }
        navigator = aNavigator;
        if (navigator != null) {
            navigator.setDataSource(imageStore);
            // A new navigator gets the current orientation, page count and page before it starts
            // sending selections.
            navigator.setPageOrientation(currentOrientation);
            navigator.setNumberOfPages(numberOfPages());
            if (pageNumber >= 0) {
                navigator.setPageNumber(pageNumber);
            }
            navigator.addActionForControlEvents(this, "navigatorPageSelected", 2);
        }
    }

    /**
     * Called by name through the action registered in setNavigator; it moves, without animation,
     * to the page the navigator chose.
     */
    private void navigatorPageSelected() {
        if (navigator != null) {
            setPageNumber(navigator.pageNumber(), false);
        }
    }

    // Pages and panes

    public int numberOfPages() {
        return dataSource != null ? dataSource.numberOfPages() : 0;
    }

    public int numberOfPanes() {
        if (dataSource == null) {
            return 0;
        }
        // Without a pane manager, each page is one pane.
        return paneManager != null ? paneManager.numberOfPanesInOrientation(currentOrientation) : numberOfPages();
    }

    public int pageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int page) {
        setPageNumber(page, false);
    }

    public void setPageNumber(int page, boolean animated) {
        // Pages outside the document, and any page before a data source is set, are ignored.
        if (page < 0 || page >= numberOfPages()) {
            return;
        }
        setPaneNumber(paneForPage(page), animated);
    }

    public int paneNumber() {
        return paneNumber;
    }

    public void setPaneNumber(int pane, boolean animated) {
        int panes = numberOfPanes();
        if (panes == 0 || getWidth() == 0) {
            // Remembered and applied at the first layout.
            paneNumber = panes > 0 ? Math.max(0, Math.min(pane, panes - 1)) : -1;
            if (panes > 0) {
                setPageNumberObservably(pageForPane(paneNumber));
            }
            return;
        }
        // Clamped to the document: with 5 panes, 7 becomes 4 and -2 becomes 0.
        pane = Math.max(0, Math.min(pane, panes - 1));
        Point origin = originForPane(pane);
        // An animated move to the pane already shown takes the jump branch, which only re-seats
        // the view.
        if (animated && pane != paneNumber) {
            setContentOffset(origin, true);
            // A scroll started in code ends with no deceleration callback: the pane is taken over now.
            paneDidChange(pane);
        } else {
            // A jump ends any move still running, which would otherwise carry the view on when next drawn.
            mScroller.abortAnimation();
            setContentOffset(origin, false);
            // Both branches go through paneDidChange, which reloads only when the page itself
            // changed.
            paneDidChange(pane);
        }
    }

    public float fractionalPageNumber() {
        if (paneManager == null) {
            return fractionalPaneNumber;
        }
        // With a pane manager, the pane position is converted into pages, since the number of
        // panes per page can vary.
        return paneManager.fractionalPageFromPane(fractionalPaneNumber, currentOrientation);
    }

    public float fractionalPaneNumber() {
        return fractionalPaneNumber;
    }

    /**
     * Goes to a page and, once it has loaded, to the anchor on it. Returns false for a page
     * outside the document.
     */
    public boolean moveToPageNumber(int page, String anchor, boolean animated) {
        if (page < 0 || page >= numberOfPages()) {
            return false;
        }
        // A page that is current and fully loaded takes the anchor now; otherwise the anchor waits
        // in pendingAnchor for mainPageDidLoad, and a null anchor clears any older pending one.
        if (page == pageNumber && isPageLoaded()) {
            pendingAnchor = null;
            goToAnchor(anchor, animated);
        } else {
            pendingAnchor = anchor;
            setPageNumber(page, animated);
        }
        return true;
    }

    public Object savePosition() {
        if (paneManager == null || paneNumber < 0 || numberOfPanes() == 0) {
            return null;
        }
        // The pane manager's own state for the pane, from which the same content can be found
        // again after the pane layout changes.
        return paneManager.persistentStateForPaneNumber(paneNumber, currentOrientation);
    }

    public void restorePosition(Object position) {
        if (position == null || paneManager == null || numberOfPanes() == 0) {
            return;
        }
        // Read back under the current orientation, which may differ from the one it was saved in.
        setPaneNumber(paneManager.paneFromPersistentState(position, currentOrientation), false);
    }

    // Pages and web views

    public View currentPageView() {
        return currentPageView;
    }

    /**
     * A web view is hidden when it is not the one on screen: the background snapshotter, or the
     * main view while hidden.
     */
    public boolean isWebViewHidden(WebView webView) {
        return webView != mainWebView || webView.getVisibility() != VISIBLE;
    }

    public int orientationForSize(Size size) {
        return PPViewUtils.orientationForSize(size);
    }

    public void evaluateScript(String script, ValueCallback<String> callback) {
        if (mainWebView != null) {
            // Scripts run only in the live page; without one, the callback is given null.
            mainWebView.evaluateJavaScriptFromString(script, callback);
        } else if (callback != null) {
            callback.onReceiveValue(null);
        }
    }

    public void refreshCurrentPage() {
        if (pageNumber >= 0 && pageNumber < numberOfPages()) {
            // Reloads even when the page is already shown, so the load events fire again.
            loadPage(mainWebView, pageNumber, true);
        }
    }

    /**
     * Resizes the content to the panes in the current orientation and puts the views back in
     * place.
     */
    public void refreshContentSize() {
        int width = getWidth();
        int height = getHeight();
        // Skipped until the view has a size and a content view; layoutSubviews calls it again
        // then.
        if (contentView() == null || width == 0 || height == 0) {
            return;
        }
        int panes = numberOfPanes();
        Size size;
        if (paneManager != null && paneManager.isVerticalLayout()) {
            int pages = numberOfPages();
            // In a vertical layout each page is a column, and the content is as tall as the page
            // with the most rows, from widthForPageNumber: 3 pages with at most 4 rows on a 1080 ×
            // 1920 screen give 3240 × 7680.
            int rows = 1;
            for (int page = 0; page < pages; page++) {
                rows = Math.max(rows, paneManager.widthForPageNumber(page, currentOrientation));
            }
            size = new Size(Math.max(1, pages) * width, rows * height);
        } else {
            // Otherwise one screen width per pane, at least one: 5 panes at 1080 wide give 5400.
            size = new Size(Math.max(1, panes) * width, height);
        }
        setContentSize(size);

        if (paneNumber >= 0 && panes > 0) {
            // When the pane count has shrunk, the current pane moves to the last one before the
            // offset and the web view are re-seated.
            paneNumber = Math.min(paneNumber, panes - 1);
            setContentOffset(originForPane(paneNumber), false);
            placeMainWebView();
        }
        refreshPaneImageViews();
    }

    public void pauseSnapshotter() {
        // A page already loading still finishes; scheduling resumes with runSnapshotter.
        snapshotterPaused = true;
    }

    public void runSnapshotter() {
        snapshotterPaused = false;
        // Clearing the attempts gives pages that failed earlier another try.
        snapshotAttempts.clear();
        scheduleNextSnapshot();
    }

    public void startSnapshotting() {
        snapshotting = true;
        runSnapshotter();
    }

    public void stopSnapshotting() {
        // A page already loading is dropped when it finishes, because snapshotPageDidLoad checks
        // this flag.
        snapshotting = false;
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    /**
     * Whether a page may scroll within its web view.
     */
    public void setScrollEnabled(boolean enable) {
        scrollEnabled = enable;
        // Affects only the live web view; the snapshot view and the paging itself are unaffected.
        mainWebView.setScrollEnabled(enable);
    }

    public void setUserInteractionEnabled(boolean enable) {
        userInteractionEnabled = enable;
        // While this is false, dispatchTouchEvent also swallows every touch, so the user cannot
        // page either.
        mainWebView.setUserInteractionEnabled(enable);
    }

    /**
     * Turns on DOM and database storage for the pages, with the database under dirPath.
     */
    public void enableStorage(String dirPath) {
        // Both views get storage, so a page behaves the same whether it is rendered live or for a
        // snapshot.
        for (WebView webView : new WebView[] {mainWebView, snapshotWebView}) {
            webView.setLocalStorageEnabled(true);
            webView.setDatabaseStorageEnabled(true, dirPath);
        }
    }

    /**
     * The getter behind the observed key "fullPageMode"; this control is always in full page
     * mode.
     */
    public boolean fullPageMode() {
        return isFullPageMode();
    }

    public boolean isFullPageMode() {
        return true;
    }

    @Override
    public void destroy() {
        // The snapshotter and the scroll callbacks stop first, so nothing schedules work on views
        // being torn down.
        snapshotting = false;
        setDelegate((ScrollViewDelegate) null);
        if (navigator != null) {
            navigator.removeActionForControlEvents(this, "navigatorPageSelected", 2);
        }
        // Image views are removed while the content view still exists; without it,
        // removeAllPaneImageViews only forgets them.
        removeAllPaneImageViews();
        if (snapshotWebView != null) {
            // Each delegate is cleared before its destroy, so no late load callback reaches this
            // control.
            snapshotWebView.setDelegate(null);
            snapshotWebView.destroy();
            // Set to null so scheduleNextSnapshot, which checks it, stops scheduling.
            snapshotWebView = null;
        }
        if (mainWebView != null) {
            mainWebView.setDelegate(null);
            mainWebView.destroy();
        }
        super.destroy();
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        int width = getWidth();
        int height = getHeight();
        // Nothing to lay out once destroyed or before a size is known.
        if (contentView() == null || width == 0 || height == 0 || (width == lastWidth && height == lastHeight)) {
            return;
        }
        // Saved before currentOrientation changes, so the position is read in the old layout and
        // restored in the new one.
        Object position = savePosition();
        lastWidth = width;
        lastHeight = height;

        int orientation = orientationForSize(new Size(width, height));
        if (orientation != currentOrientation) {
            currentOrientation = orientation;
            // Snapshots are kept per orientation, so a new orientation gives every page a fresh
            // try.
            snapshotAttempts.clear();
            if (navigator != null) {
                navigator.setPageOrientation(orientation);
            }
        }
        // A document set before the first layout starts at its first pane.
        if (paneNumber < 0 && numberOfPanes() > 0) {
            paneNumber = 0;
        }
        refreshContentSize();
        if (position != null) {
            restorePosition(position);
        } else if (paneNumber >= 0 && numberOfPanes() > 0) {
            setPaneNumber(paneNumber, false);
        }
        // Catches a current page whose load never started, such as one chosen before the view had
        // a size.
        if (pageNumber >= 0 && ((Number) mainWebView.getTag()).intValue() != pageNumber) {
            refreshCurrentPage();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!userInteractionEnabled) {
            // Reporting the event as handled keeps it from every child, the web view included.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    // Observable

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        // The keys sent from here are pageNumber, fractionalPaneNumber and fractionalPageNumber.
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

    // Control

    @Override
    public void addActionForControlEvents(Object target, String methodName, int events) {
        eventManager.addActionForControlEvents(target, methodName, events);
    }

    @Override
    public void removeActionForControlEvents(Object target, String methodName, int events) {
        eventManager.removeActionForControlEvents(target, methodName, events);
    }

    @Override
    public void sendActionsForControlEvents(int events) {
        // Sends with this control as the sender.
        eventManager.sendActionsForControlEvents(events, this);
    }

    public void sendActionsForControlEvent(int events, Object sender) {
        // Lets an event carry another sender, such as the URL or the HTML listed with the EVENT_
        // constants.
        eventManager.sendActionsForControlEvents(events, sender);
    }

    // WebViewDelegate

    @Override
    public boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType) {
        URL url = request.URL();
        // Every navigation is refused and handled here instead, and the snapshot view never
        // follows links.
        if (webView != mainWebView || url == null) {
            return false;
        }
        // Commands in the "pugpig" scheme go to the delegate, or to the shared JavaScript bridge
        // when no delegate is set.
        if ("pugpig".equals(url.getProtocol())) {
            if (delegate != null) {
                delegate.documentDidExecuteCommand(this, url);
            } else {
                JavascriptBridge.sharedBridge().didExecuteCommand(this, url);
            }
            return false;
        }
        // A delegate that returns true has taken the link.
        if (delegate != null && delegate.documentDidClickLink(this, url)) {
            return false;
        }
        // Unhandled links to a page of this document are followed here.
        if (dataSource != null) {
            int page = dataSource.pageNumberForURL(url);
            if (page != -1) {
                // The URL's fragment becomes the anchor to follow once the page loads.
                moveToPageNumber(page, url.getRef(), true);
            }
        }
        // Links that match no page and that the delegate did not take are dropped.
        return false;
    }

    @Override
    public void webViewDidFinishLoad(WebView webView) {
        // Loads from both views arrive here and are told apart by identity.
        if (webView == mainWebView) {
            mainPageDidLoad();
        } else if (webView == snapshotWebView) {
            snapshotPageDidLoad();
        }
    }

    @Override
    public void webViewDidFailLoadWithError(WebView webView, Exception error) {
        PPLog.Log("Page failed to load (page %s): %s", webView.getTag(), error.getMessage());
        // A failed background page frees the snapshotter; it stays in snapshotAttempts, so it is
        // not tried again in this run, and scheduling goes on at the next call of
        // scheduleNextSnapshot.
        if (webView == snapshotWebView) {
            snapshotBusy = false;
            snapshotWebView.setTag(-1);
        }
    }

    // Private: page state

    private boolean isPageLoaded() {
        // Loaded means the live view holds the current page and has stopped loading.
        return ((Number) mainWebView.getTag()).intValue() == pageNumber && !mainWebView.isLoading();
    }

    private void setPageNumberObservably(int page) {
        // Observers hear only real changes.
        if (page != pageNumber) {
            willChangeValueForKey("pageNumber");
            pageNumber = page;
            didChangeValueForKey("pageNumber");
        }
    }

    private void setFractionalPaneNumberObservably(float fraction) {
        if (fraction != fractionalPaneNumber) {
            // The notifications nest, with the did-changes in the reverse order of the
            // will-changes.
            willChangeValueForKey("fractionalPaneNumber");
            willChangeValueForKey("fractionalPageNumber");
            fractionalPaneNumber = fraction;
            didChangeValueForKey("fractionalPageNumber");
            didChangeValueForKey("fractionalPaneNumber");
            if (navigator != null) {
                // The navigator is given the position in pages, not panes.
                navigator.setFractionalPageNumber(fractionalPageNumber());
            }
        }
    }

    private int paneForPage(int page) {
        return paneManager != null ? paneManager.paneForPageNumber(page, currentOrientation) : page;
    }

    protected int pageForPane(int pane) {
        return paneManager != null ? paneManager.pageForPaneNumber(pane, currentOrientation) : pane;
    }

    private Point originForPane(int pane) {
        // Vertical: x picks the page's column and y the pane's row within it, so page 2, row 1 on
        // 1080 × 1920 gives (2160, 1920); horizontally, pane 3 gives (3240, 0).
        if (paneManager != null && paneManager.isVerticalLayout()) {
            int page = pageForPane(pane);
            int offset = paneManager.offsetForPaneNumber(pane, currentOrientation);
            return new Point(page * getWidth(), offset * getHeight());
        }
        return new Point(pane * getWidth(), 0);
    }

    private int paneAtContentOffset() {
        // The inverse of originForPane: a vertical layout finds the page's column and adds the
        // rows scrolled down; horizontally the offset in screen widths is the pane, so 2160 at
        // 1080 wide gives 2.
        Point offset = contentOffset();
        // At least 1, so a view without a size does not divide by zero.
        int width = Math.max(1, getWidth());
        int height = Math.max(1, getHeight());
        if (paneManager != null && paneManager.isVerticalLayout()) {
            int page = Math.round(offset.x / width);
            return paneForPage(page) + Math.round(offset.y / height);
        }
        return Math.round(offset.x / width);
    }

    private void trackScroll() {
        // The position in panes, between two whole numbers while the view is between panes.
        Point offset = contentOffset();
        int width = Math.max(1, getWidth());
        if (paneManager != null && paneManager.isVerticalLayout()) {
            int page = Math.round(offset.x / width);
            setFractionalPaneNumberObservably(paneForPage(page) + offset.y / Math.max(1, getHeight()));
        } else {
            setFractionalPaneNumberObservably(offset.x / width);
        }
    }

    /**
     * Takes over the pane the view now rests on: moves the live web view there and loads its
     * page when the page changed.
     */
    private void paneDidChange(int pane) {
        // Out-of-range panes, including any pane of an empty document, are ignored.
        if (pane < 0 || pane >= numberOfPanes()) {
            return;
        }
        paneNumber = pane;
        // Brings the fractional position to the resting pane.
        trackScroll();
        int page = pageForPane(pane);
        // A tag that differs from the page, such as -1 after a new data source, forces a reload
        // even when the page number is unchanged.
        boolean pageChanged = page != pageNumber || ((Number) mainWebView.getTag()).intValue() != page;

        setPageNumberObservably(page);
        if (navigator != null) {
            navigator.setPageNumber(page);
        }
        // The image views follow the new pane before the load, so the cover snapshot that loadPage
        // raises already exists.
        refreshPaneImageViews();

        if (pageChanged) {
            loadPage(mainWebView, page, true);
        } else {
            // Moving between panes of the same page only re-seats the live view.
            placeMainWebView();
        }
    }

    private void placeMainWebView() {
        // Until there is a pane and a laid-out size, there is nothing to place.
        if (paneManager == null || paneNumber < 0 || getWidth() == 0) {
            return;
        }
        paneManager.displayWebView(mainWebView, paneNumber, new Size(getWidth(), getHeight()), currentOrientation);
    }

    private void goToAnchor(String anchor, boolean animated) {
        // A null or empty anchor does nothing.
        if (TextUtils.isEmpty(anchor)) {
            return;
        }
        if (paneManager != null) {
            // The pane manager may map the fragment to one of its panes; -1 falls back to
            // scrolling inside the page.
            int pane = paneManager.paneFromFragment(anchor, mainWebView, new Size(getWidth(), getHeight()), currentOrientation);
            if (pane != -1) {
                setPaneNumber(pane, animated);
                return;
            }
        }
        String script = String.format("var el = document.getElementById('%s'); if (el) el.scrollIntoView();",
                anchor.replace("\\", "\\\\").replace("'", "\\'"));
        evaluateScript(script, null);
    }

    // Private: loading

    /**
     * Reads the page, lets listeners edit its HTML (foreground or background event) and loads it.
     */
    private void loadPage(WebView webView, int page, boolean foreground) {
        URL url = dataSource != null ? dataSource.urlForPageNumber(page) : null;
        // The tag is set before anything else, so the finish callback knows which page it belongs
        // to, even for the blank page below.
        webView.setTag(page);
        if (url == null) {
            // With no data source or no URL for the page, the view shows a blank page.
            webView.loadHTMLString("", null);
            return;
        }
        if (foreground) {
            // Live loads only: the view is first placed at the current pane.
            placeMainWebView();
            // The snapshot covers the pane until the new page has drawn.
            ImageView cover = paneImageViews.get(paneNumber);
            if (cover != null) {
                cover.bringToFront();
            }
            sendActionsForControlEvent(EVENT_PAGE_WILL_LOAD, url);
        }
        // The HTML is read on the calling thread before loading; an unreadable page loads as empty
        // HTML.
        StringBuilder html = StringUtils.mutableStringWithContentsOfURL(url);
        if (html == null) {
            html = new StringBuilder();
        }
        sendActionsForControlEvent(foreground ? EVENT_FOREGROUND_HTML : EVENT_BACKGROUND_HTML, html);
        // What loads is the builder's text after listener edits, passed together with the page
        // URL.
        webView.loadHTMLString(html.toString(), url);
    }

    private void mainPageDidLoad() {
        int page = ((Number) mainWebView.getTag()).intValue();
        // A finish for a page that is no longer current, or for the blank page, is ignored.
        if (page != pageNumber || page < 0) {
            return;
        }
        Size size = new Size(getWidth(), getHeight());
        if (paneManager != null && paneManager.layoutWebView(mainWebView, size, currentOrientation)) {
            // The page's width changed: the panes move.
            int pane = paneForPage(page);
            // The content is resized to the new pane count, then the view jumps to the page's pane
            // in it.
            refreshContentSize();
            setPaneNumber(pane, false);
        }
        placeMainWebView();
        // The live view goes above the snapshot that covered it while loading.
        mainWebView.bringToFront();

        sendActionsForControlEvent(EVENT_PAGE_DID_LOAD, mainWebView);

        if (pendingAnchor != null) {
            String anchor = pendingAnchor;
            pendingAnchor = null;
            // The anchor is followed once, without animation.
            goToAnchor(anchor, false);
        }

        // When the pane manager can snapshot the live view, EVENT_PAGE_READY and background
        // snapshotting wait for those snapshots; otherwise both happen now.
        if (paneManager != null && imageStore != null && paneManager.canTakeForegroundSnapshots()) {
            paneManager.takeSnapshotsForWebView(mainWebView, size, currentOrientation, new SnapshotSaved(page), new SnapshotCompletionCallback() {
                @Override
                public void run(WebView webView) {
                    sendActionsForControlEvent(EVENT_PAGE_READY, webView);
                    scheduleNextSnapshot();
                }
            });
        } else {
            sendActionsForControlEvent(EVENT_PAGE_READY, mainWebView);
            scheduleNextSnapshot();
        }
    }

    // Private: background snapshots

    /**
     * Loads the nearest page around the current one that still lacks snapshots into the
     * background web view.
     */
    private void scheduleNextSnapshot() {
        // Any missing piece, a pause or a page already in progress ends the call here; finishing
        // the page in progress calls it again.
        if (!snapshotting || snapshotterPaused || snapshotBusy || snapshotWebView == null
                || dataSource == null || paneManager == null || imageStore == null || getWidth() == 0) {
            return;
        }
        int pages = numberOfPages();
        int centre = Math.max(0, pageNumber);
        boolean foreground = paneManager.canTakeForegroundSnapshots();
        for (int distance = 0; distance < pages; distance++) {
            // Searches outward from the current page: with page 3 of 6 the order is 3, 4, 2, 5, 1,
            // 0.
            int[] candidates = distance == 0 ? new int[] {centre} : new int[] {centre + distance, centre - distance};
            for (int page : candidates) {
                // The current page is skipped when foreground snapshots cover it.
                if (page < 0 || page >= pages || (page == pageNumber && foreground)) {
                    continue;
                }
                // A page is tried once per run, so one that gives no snapshot cannot loop.
                if (!snapshotAttempts.contains(page) && !paneManager.hasSnapshotsForPageNumber(page, currentOrientation)) {
                    snapshotAttempts.add(page);
                    snapshotBusy = true;
                    // The background view is sized and placed for the page's pane, as the live
                    // view would be, before loading.
                    paneManager.displayWebView(snapshotWebView, paneForPage(page), new Size(getWidth(), getHeight()), currentOrientation);
                    loadPage(snapshotWebView, page, false);
                    return;
                }
            }
        }
    }

    private void snapshotPageDidLoad() {
        final int page = ((Number) snapshotWebView.getTag()).intValue();
        // A page finished after a reset, a stop or a failure is dropped, and the snapshotter is
        // freed.
        if (page < 0 || paneManager == null || !snapshotting) {
            snapshotBusy = false;
            return;
        }
        Size size = new Size(getWidth(), getHeight());
        // A width change on this page changes the pane counts, so the content is resized and the
        // user's place is kept through the saved position.
        if (paneManager.layoutWebView(snapshotWebView, size, currentOrientation)) {
            Object position = savePosition();
            refreshContentSize();
            restorePosition(position);
        }
        paneManager.displayWebView(snapshotWebView, paneForPage(page), size, currentOrientation);
        paneManager.takeSnapshotsForWebView(snapshotWebView, size, currentOrientation, new SnapshotSaved(page), new SnapshotCompletionCallback() {
            @Override
            public void run(WebView webView) {
                // Freed before posting, so the queued call can start the next page.
                snapshotBusy = false;
                // The next page is scheduled from the message queue, after this callback returns,
                // not from inside it.
                post(new Runnable() {
                    @Override
                    public void run() {
                        scheduleNextSnapshot();
                    }
                });
            }
        });
    }

    /**
     * Remembers its page at creation, so progress reports stay tied to that page after the web
     * view's tag moves on.
     */
    private class SnapshotSaved implements SnapshotProgressCallback {
        private final int page;

        SnapshotSaved(int page) {
            this.page = page;
        }

        @Override
        public void run(int pageOffset, boolean saved) {
            // Each saved snapshot refreshes the navigator's thumbnail and the neighbouring pane
            // images.
            if (saved) {
                if (navigator != null) {
                    navigator.newImageForPageNumber(page, 0, currentOrientation);
                }
                refreshPaneImageViews();
            }
        }
    }

    // Private: snapshot views of the neighbouring panes

    private void refreshPaneImageViews() {
        int panes = numberOfPanes();
        // Without a pane, a size, a store or a pane manager, all snapshot views are removed.
        if (contentView() == null || paneManager == null || imageStore == null || paneNumber < 0 || getWidth() == 0) {
            removeAllPaneImageViews();
            return;
        }
        Iterator<Map.Entry<Integer, ImageView>> it = paneImageViews.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ImageView> entry = it.next();
            // Views more than two panes away, or past the pane count, are removed: at pane 5,
            // panes 3 to 7 are kept.
            if (Math.abs(entry.getKey() - paneNumber) > SNAPSHOT_VIEW_RANGE || entry.getKey() >= panes) {
                removeViewInLayout(entry.getValue());
                it.remove();
            }
        }
        for (int pane = paneNumber - SNAPSHOT_VIEW_RANGE; pane <= paneNumber + SNAPSHOT_VIEW_RANGE; pane++) {
            if (pane < 0 || pane >= panes) {
                continue;
            }
            ImageView imageView = paneImageViews.get(pane);
            // Missing views are created white and aligned top-left, so a snapshot starts at the
            // top of its pane.
            if (imageView == null) {
                imageView = new ImageView(getContext());
                imageView.setBackgroundColor(Color.WHITE);
                imageView.setScaleType(ImageView.ScaleType.FIT_START);
                // Above the background web view, below the live one.
                addView(imageView, 1);
                paneImageViews.put(pane, imageView);
            }
            Point origin = originForPane(pane);
            // Each view is given the pane's origin and the width and height of one screen.
            ViewUtils.setViewFrame(imageView, new Rect(origin.x, origin.y, getWidth(), getHeight()));
            // Index 0 asks for the pane's first snapshot.
            Bitmap image = paneManager.snapshotForPaneNumber(pane, currentOrientation, 0);
            imageView.setImageBitmap(image);
        }
        // The live page stays above the snapshots.
        if (((Number) mainWebView.getTag()).intValue() == pageNumber && !mainWebView.isLoading()) {
            bringChildToFront(mainWebView);
        }
    }

    private void removeAllPaneImageViews() {
        // Without a content view, the views are only forgotten.
        if (contentView() == null) {
            paneImageViews.clear();
            return;
        }
        for (ImageView imageView : paneImageViews.values()) {
            // removeViewInLayout does not request a new layout, so this can run from layout code.
            removeViewInLayout(imageView);
        }
        paneImageViews.clear();
    }

    /**
     * Follows the scroll: the fractional pane while moving, the resting pane when it stops.
     */
    private class ScrollTracker implements ScrollViewDelegate {
        @Override
        public void scrollViewDidScroll(ScrollView scrollView) {
            trackScroll();
        }

        @Override
        public void scrollViewWillBeginDragging(ScrollView scrollView) {
        }

        @Override
        public void scrollViewDidEndDragging(ScrollView scrollView, boolean willDecelerate) {
            // A drag that ends at rest settles now; one that flings waits for
            // scrollViewDidEndDecelerating.
            if (!willDecelerate) {
                paneDidChange(paneAtContentOffset());
            }
        }

        @Override
        public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
        }

        @Override
        public void scrollViewDidEndDecelerating(ScrollView scrollView) {
            // Settles on the pane nearest the offset where the fling stopped.
            paneDidChange(paneAtContentOffset());
        }
    }
}
