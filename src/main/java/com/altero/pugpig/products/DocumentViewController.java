package com.altero.pugpig.products;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.datasource.PPPredicate;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.OnlineSearch;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class DocumentViewController extends ContentViewController {

    private URL delayedTargetPage = null;

    private static final String kPageControlFileName = "pageControlState.plist";
    private static final String kPageControlStateTimestampKey = "timestamp";
    private static final String kPageControlStateTokenKey = "token";

    private int trackedVisiblePage;
    private DocumentPaneManagement _paneManager;

    // Subscriber status as last applied to the page control.
    //
    private boolean isSubscriber = PPPurchasesManager.sharedManager().isSubscriber();

    @Override
    public void init() {
        super.init();
        themePrefix = "Document";
        PPTheme.currentTheme().setOrientation(this, "Document.LockOrientation");
    }

    // ----------------------------------------------------------------------
    // View Lifecycle
    // ----------------------------------------------------------------------

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        // initialize to -1 so we can detect when the very first callback has
        // completed (we need to record the initial page gap).
        //
        trackedPageShuffleGap = -1;
    }

    @Override
    public void viewDidUnload() {
        saveState();

        super.viewDidUnload();
    }

    @Override
    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
        super.didRotateFromInterfaceOrientation(fromInterfaceOrientation);

        // notify the data source of the current page if we're in spread mode
        //
        if (spreadMode && (pageControl() != null)) {
            // post to the top of the runloop, allowing for the new page size to be determined
            //
            view().post(new Runnable() {
                @Override
                public void run() {
                    // The comparison is against the orientation stored when the data source was
                    // last built. An unchanged orientation leaves the source as it is.
                    if ((pageControl() != null) && (pageControl().activeOrientation() != activeOrientation)) {
                        // forward that onto the data source
                        //
                        int pageNumber = pageControl().pageNumber();
                        PPDataSource dataSource = (PPDataSource)pageControl().dataSource();
                        if (dataSource != null) {

                            String fragment = StringUtils.machineFormat("alternate/%s", stringFromOrientation(pageControl().activeOrientation()));

                            URL url = dataSource.linkForPageNumber(pageNumber, fragment);
                            // True keeps the linked page, so the search source and the full-page
                            // mode are left unchanged.
                            updateDocumentDataSourceWithTargetPage(url, true);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void closeViewController() {
        // with no document picker and no zoomed page displayed, go back to the first page or dismiss;
        // otherwise return to thumbnails
        //
        if (!hasPicker && (!canZoomPages || !pageControl().isFullPageMode())) {
            // if the overview isn't visible, return to it
            //
            if ((pageControl() != null) && pageControl().pageNumber() > 0)
                pageControl().setPageNumber(0, true);
            else
                dismissViewController();
        }
        else
            returnToThumbnailView();
    }

    @Override
    protected void returnToDocumentPicker() {

        if (!hasPicker && (pageControl() != null))
            pageControl().setPageNumber(0);
        else
            super.returnToDocumentPicker();
    }

    // ----------------------------------------------------------------------
    // Observers.
    // ----------------------------------------------------------------------

    @Override
    protected void addObservers() {

        super.addObservers();

        NotificationCenter.addObserver(this, "subscriptionStateChanged", "KGAuthChangeNotification", null);
        pageControl().addObserver(this, "fractionalPaneNumber", 0, null);
        pageControl().addObserver(this, "fractionalPageNumber", 0, null);
    }

    @Override
    protected void removeObservers() {
        super.removeObservers();
        // Clearing the document also removes this controller's observers from it.
        setCurrentDocument(null);
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
        if (pageControl() != null) {
            pageControl().removeObserver(this, "fractionalPaneNumber");
            pageControl().removeObserver(this, "fractionalPageNumber");
        }
    }

    @Override
    void openDataSource(DocumentDataSource dataSource, DocumentImageStore imageStore, DocumentPaneManagement paneManager) {

        trackedVisiblePage = -1;
        trackedPageShuffleGap = 0;

        if (_documentActionsView != null)
            _documentActionsView.setDataSource((DocumentExtendedDataSource)dataSource);

        super.openDataSource(dataSource, imageStore, paneManager);

        paneManager.resetAllPages();
        refreshToolbarIcons();

        if (dataSource != null)
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(PPUniquePageToken.uniquePageTokenForPageNumber(pageControl().pageNumber(), dataSource));
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {

        super.observeValueForKeyPath(keyPath, object, change, context);

        PPPagedDocControl pageControl = pageControl();
        if (object == pageControl) {
            switch (keyPath) {
                case "fullPageMode":
                    becomeScreen();
                    updatePaywallAsync();
                    break;

                case "pageNumber":
                    saveState();
                    prioritisePageNumber(pageControl().pageNumber());
                    if (pageControl().isFullPageMode()) {
                        KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentDocument());
                    }
                    updatePaywallAsync();

                    break;
                case "thumbPageNumber":
                    if (_documentActionsView != null)
                        _documentActionsView.setCurrentPageNumber((int)pageControl().thumbPageNumber());
                    break;
                case "fractionalPaneNumber":
                    // Keep trackedPageShuffleGap (and trackedShuffleUrl, the URL
                    // of the page it was taken from) in sync with the page shown,
                    // once the visible page has moved by about a whole page.

                    float targetPageNumberf = Math.round(pageControl().fractionalPageNumber());
                    // For a position of 3.4 the rounded target is 3. With trackedVisiblePage at 2
                    // the offset is 1.4, which counts as a move.
                    float offset = pageControl().fractionalPageNumber() - (float) trackedVisiblePage;

                    // The offset is measured from the last tracked page, so the gap is updated
                    // only about once per page turn. It is not updated on every scroll callback.
                    // With trackedVisiblePage at -1, any position from page 0 on is already more
                    // than 0.95 away, so the first callback always updates.
                    if (offset < -0.95F || offset > 0.95F) {
                        trackedVisiblePage = (int) targetPageNumberf;
                        if (pageControl().dataSource() instanceof PPDataSource) {
                            int pageNumber = pageControl().pageNumber();
                            if (pageNumber >= 0) {
                                int shuffleGap = ((PPDataSource) pageControl().dataSource())
                                        .shuffleGapForPageNumber(pageNumber);
                                // A gap of -1 means this page carries no gap of its own. In that
                                // case the gap taken from an earlier page keeps counting down
                                // toward zero and is never driven negative here.
                                if (shuffleGap != -1) {
                                    trackedPageShuffleGap = shuffleGap;
                                    trackedShuffleUrl = pageControl().dataSource().urlForPageNumber(pageNumber);
                                }
                                // There was no gap in this page: count down the remaining gap
                                else if (trackedPageShuffleGap > 0) {
                                    trackedPageShuffleGap--;
                                }
                            }
                        }

                    }

                    updatePaywallAsync();
                    break;
            }
        }
        else if (object == currentDocument()) {
            switch (keyPath) {
                case "state":
                    // State 6 drops the data source. States 5 and 0 rebuild it around the current
                    // thumbnail page.
                    if (currentDocument().state() == 6) {
                        KGAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(currentDocument());
                        clearDataSource();
                    }
                    else if (currentDocument().state() == 5
                            || (currentDocument().state() == 0)) {
                        // a delayed target page may have been set here for when a document has finished downloading... but favour any new target page if there is one
                        //
                        URL url = ((pageControl() != null) && (pageControl().dataSource() != null))
                                ? pageControl().dataSource().urlForPageNumber((int)pageControl().thumbPageNumber()) : null;
                        updateDocumentDataSourceWithTargetPage(url);
                    }

                    // currentDocument() is checked again because clearDataSource above may have
                    // changed it.
                    if ((currentDocument() != null) && (currentDocument().state() == 5)
                            && (pageControl() != null) && !pageControl().isFullPageMode()) {
                        KGAnalyticsManager.sharedInstance().setScreenDocumentNavigator(currentDocument());
                    }

                    // hide the TOC if there is no content to display
                    //
                    if ((currentDocument() == null) || (pageControl() == null)
                            || (currentDocument().state() == 6)
                            || (currentDocument().state() == 0)) {
                        hideTableOfContents(true);
                    }
                    else if ((currentDocument() != null) && (pageControl() != null) && shouldAutomaticallyOpenTOC
                            && ((currentDocument().state() == 5) || (currentDocument().state() == 1))
                            ) {
                        // show the table of contents initially
                        //
                        hideTableOfContents(false);
                    }

                    cancelCompletedNotifications();
                    break;
                case "coverImage":
                    PPLog.Log("CVC: observeValueForKeyPath: document, coverImage");
                    Bitmap cover = currentDocument().coverImage();
                    if ((cover != null) && (pageControl() != null) && (pageControl().coverView() != null))
                        pageControl().coverView().setImageBitmap(cover);

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean documentDidClickLink(PagedDocControl doc, URL url) {
        // if it's our own URL, go to the relevant page
        //
        if (!goToPageForUrl(url, true)) {
            // open external URLs with the browser
            //
            KGAnalyticsManager.sharedInstance().trackExternalLinkOpened(url.toString());
            PPBrowserHelper.openURL(url);
        }
        return true;
    }

    @Override
    public void documentDidExecuteCommand(PagedDocControl doc, URL url) {

        // The pugpigPredicate command jumps to the URL using a data source filtered by the
        // predicate in the query. The superclass still receives every command afterwards.
        if (url.getHost().equals("pugpigPredicate")) {
            Dictionary urlParameters = URLUtils.URLQueryParameters(url);
            Predicate<Dictionary> predicate = PPPredicate.predicateWithPugpigPredicateCommandString((String) urlParameters.objectForKey("predicate"));

            goToPageForUrlWithPredicate(URLUtils.URLWithString((String)urlParameters.objectForKey("url")), predicate, true);
        }
        super.documentDidExecuteCommand(doc, url);
    }

    // ----------------------------------------------------------------------
    // Properties
    // ----------------------------------------------------------------------

    private void updateDocumentDataSourceWithTargetPage(URL targetPage, boolean preserveLinkedPage) {
        // Setting null first makes the manager see a change even when the same document is set
        // again.
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        DocumentManager.sharedManager().setCurrentlyReadingDocument(currentDocument());

        // A target page that was stored while the document was still downloading is used only when
        // the caller gave none.
        if ((targetPage == null) && (delayedTargetPage != null))
            targetPage = delayedTargetPage;


        PPDataSource filteredDataSource = null;
        DocumentImageStore filteredImageStore = null;

        if (currentDocumentIsDownloaded() && (currentDocument().dataSource() != null)) {
            // special handling for custom data sources -- no point doing any further processing
            //
            if (PPDataSourceUtils.isCustomDataSource(currentDocument().dataSource())) {
                appDelegate().openDocument(currentDocument(), targetPage);
                return;
            }

            // create a predicate which represents a single publication, which will be used to filter pages which are not in
            // this publication (articles, etc.)
            //
            Predicate<Dictionary> predicate = PPPredicate.defaultPredicateForDocument(currentDocument());
            // The orientation is recorded before building the filtered source, which is shaped by
            // spreadOrientation().
            activeOrientation = pageControl().activeOrientation();

            // create a filtered data source
            //
            filteredDataSource = PPDataSource.dataSourceWithPredicateAndTargetPage(currentDocument().dataSource(), predicate, spreadOrientation(), targetPage, trackedPageShuffleGap, trackedShuffleUrl);
            filteredImageStore = filteredDataSource.filteredImageStoreFromOriginal(currentDocument().imageStore());

            // if we got a new filtered data source, update the search control
            //
            if ((_searchControl != null) && !preserveLinkedPage)
                _searchControl.setDataSource(dataSourceForSearchControl());
        }
        else {
            // The target page is kept until the download completes. The "state" observer then
            // calls back into this method.
            delayedTargetPage = targetPage;

            // clear the data source if the document isn't downloaded
            //
            if (currentDocument().state() == 0)
                clearDataSource();
        }

        // open the new data source
        //
        if ((filteredDataSource != null) && (filteredDataSource.numberOfPages() > 0)) {
            openDataSource(filteredDataSource, filteredImageStore, _paneManager);

            setTableOfContentsDataSource((DocumentExtendedDataSource)currentDocument().dataSource());

            if (targetPage != null) {
                // if we couldn't go to the target page, start at the first page
                //
                if (!goToPageForUrl(targetPage, false)) {
                    pageControl().setPageNumber(0, false);
                }

                // The delayed target is cleared only after a real target has been tried, whether
                // or not the move succeeded.
                delayedTargetPage = null;
            }
            else {
                restoreState();
            }

            // without a picker, explicitly notify the full page mode
            //
            if (!hasPicker)
                super.observeValueForKeyPath("fullPageMode", pageControl(), new Dictionary(), null);
        }

        cancelCompletedNotifications();

        // only show full pages once the document is downloaded, unless the linked page is preserved
        //
        if (!preserveLinkedPage)
            pageControl().setFullPageMode(currentDocument().state() == 5);
    }

    private void updateDocumentDataSourceWithTargetPage(URL targetPage) {
        updateDocumentDataSourceWithTargetPage(targetPage, false);
    }

    private void cancelCompletedNotifications() {
        if ((Application.topActivity() instanceof DocumentViewController)
                && ((currentDocument().state() == 0) || (currentDocument().state() == 1) || (currentDocument().state() == 5))) {
            DocumentNotificationManager.sharedManager().cancel(currentDocument());
        }
    }

    public void openDocument(Document document, URL targetPage) {
        // Do nothing if the view isn't loaded.
        if (pageControl() == null)
            return;

        // hide the table of contents if it's open
        //
        if (tableOfContentsIsOpen())
            hideTableOfContents(true);

        // make sure that we have no data source
        //
        this.clearDataSource();

        // now set the current document, and the doc actions
        //
        this.setCurrentDocument(document);

        if (_documentActionsView != null)
            _documentActionsView.setCurrentDocument(currentDocument());

        // set the table of contents for the current document
        //
        setTableOfContentsForDocument(document);

        // load the cover image
        //
        loadCoverImage();

        // activate table of contents appearance if there's no page open instruction
        //
        shouldAutomaticallyOpenTOC = shouldAutomaticallyOpenTOC && targetPage == null;

        trackedPageShuffleGap = -1;
        // set whether all panes are shown for this document
        //
        pageControl().setShowAllPanes(showAllPanesForDocument(document));

        // The pane manager must be set before the data source is opened, because
        // updateDocumentDataSourceWithTargetPage passes _paneManager on.
        _paneManager = document.paneManagerWithClass(PPConfig.sharedConfig().paneManagerClassForDocument(document));

        refreshProducts();

        // now open the data source
        //
        pageControl().updateActiveOrientation();
        updateDocumentDataSourceWithTargetPage(targetPage);

        // log this event
        //
        if (PPDocumentUtils.hasPreview(document) && !document.isPurchased())
            KGAnalyticsManager.sharedInstance().trackPreviewOpen(document);
        else
            KGAnalyticsManager.sharedInstance().trackDocumentOpen(document);
    }

    private void loadCoverImage() {
        if ((pageControl() != null) && (pageControl().coverView() != null)) {
            // Cover bitmaps can be large. Running out of memory is only logged, and the cover view
            // then keeps its previous image.
            try {
                Bitmap cover = currentDocument().coverImage();
                if (cover != null)
                    pageControl().coverView().setImageBitmap(cover);
            }
            catch (OutOfMemoryError e) {
                PPLog.Log("Out of memory error, cover image for %s (%s)", currentDocument().uuid(), e.getMessage());
            }
        }
    }

    private void showNewlyOpenedDocumentAsync() {
        PPDispatchUtils.performNewSelectorAfterDelay(this, "showNewlyOpenedDocument", null, 1.0);
    }

    /**
     * This polls once a second until both the outer and the inner page controls have data sources.
     */
    private void showNewlyOpenedDocument() {
        // If the view isn't loaded or there's no data sources, retry later.
        if (pageControl() == null
                || pageControl().dataSource() == null
                || pageControl().innerPagedDocControlEx() == null
                || pageControl().innerPagedDocControlEx().dataSource() == null) {
            showNewlyOpenedDocumentAsync();
        }
        else {
            pageControl().setFullPageMode(true, true);
            pageControl().startSnapshotting();
        }
    }

    /**
     * Observers are moved from the old document to the new one, so that exactly one document is
     * observed at any time. Setting the same document again does nothing.
     */
    private void setCurrentDocument(Document document) {
        if (document != _currentDocument) {
            if (_currentDocument != null) {
                _currentDocument.removeObserver(this, "state");
                _currentDocument.removeObserver(this, "coverImage");
                _currentDocument.removeObserver(this, "downloadProgress");
            }

            _currentDocument = document;

            if (_currentDocument != null) {
                _currentDocument.addObserver(this, "state", 0, null);
                _currentDocument.addObserver(this, "coverImage", 0, null);
                _currentDocument.addObserver(this, "downloadProgress", 0, null);
                setZoomable();
                spreadMode = PPDocumentUtils.hasAttribute(_currentDocument, "spread");
            }
        }
    }


    // ----------------------------------------------------------------------
    // Internal Methods
    // ----------------------------------------------------------------------

    private void saveState() {

        // persist the view controller state
        //
        if (currentDocument() != null && pageControl() != null && pageControl().dataSource() != null
                && _paneManager != null) {
            String path = StringUtils.stringByAppendingPathComponent(currentDocument().configurationPath(), kPageControlFileName);

            Dictionary dictionary = new Dictionary();
            dictionary.setObject(new Date(), kPageControlStateTimestampKey);

            // The file is written only when there is a current-page token. If the token cannot be
            // serialised, only the timestamp is stored.
            if (pageControl().uniqueTokenForCurrentPage() != null) {
                Dictionary token = pageControl().uniqueTokenForCurrentPage().serialisableDictionaryWithCache(currentDocument().cache());
                if (token != null)
                    dictionary.setObject(token, kPageControlStateTokenKey);
                dictionary.writeToFile(path);
            }
        }
    }

    private void restoreState() {
        if (pageControl() == null || currentDocument() == null)
            return;

        // get a dictionary
        //
        Dictionary dictionary = Dictionary.withContentsOfFile(StringUtils.stringByAppendingPathComponent(currentDocument().configurationPath(), kPageControlFileName));
        if (dictionary != null) {
            int secondsToReturnToFrontPage = PPConfig.sharedConfig().returnToFrontPageTimeoutInSeconds();

            // get the timestamp and token for this date
            //
            Date timestamp = (Date)dictionary.objectForKey(kPageControlStateTimestampKey);
            PPUniquePageToken token = PPUniquePageToken.uniqueTokenWithSerialisedDictionary((Dictionary)dictionary.objectForKey(kPageControlStateTokenKey), currentDocument().cache());

            // if this is overtime, then return to page zero even if we could return to a saved page
            //
            long secondsSinceLastAccess = 0;
            if (timestamp != null) {
                // The stored timestamp is in the past, so this difference is negative: a state
                // saved 90 seconds ago gives -90. Integer division truncates toward zero.
                secondsSinceLastAccess = ((timestamp.getTime() - (new Date()).getTime()) / 1000);
            }

            // With a timeout of 600 seconds, a state saved more than 600 seconds ago gives a value
            // below -600 and reopens at page 0. A timeout of zero or less disables the expiry. A
            // missing token, or a token whose page can no longer be reached, also falls back to
            // page 0.
            if (((secondsToReturnToFrontPage > 0) && (secondsSinceLastAccess < -secondsToReturnToFrontPage)) || (token == null) || !goToPageForUniqueToken(token, false))
                pageControl().setPageNumber(0, false);
        }
        else {
            // no saved state, start at the start
            //
            pageControl().setPageNumber(0, false);
        }
    }

    @Override
    boolean pageNumberIsFree(int pageNumber) {
        // A purchased document makes every page free. Otherwise each page is checked on its own
        // against the displayed data source.
        return (_currentDocument != null && PPPurchasesManager.sharedManager().hasPurchasedDocument(_currentDocument)) ||
                (pageControl() != null && PPDataSourceUtils.isPageFree(pageControl().dataSource(), pageNumber));
    }

    private boolean goToPageForUrl(URL url, boolean animated) {
        boolean ok = false;

        // get a page number for the data source
        //
        int pageNumber = currentDocument().dataSource().pageNumberForURL(url);

        // if it's our own URL and it has an anchor, handle that directly and get the pager to go to the page
        //
        final String anchor = url == null ? null : url.getRef();

        // A URL with an anchor scrolls within the page through the inner control. Without an
        // anchor, the move goes through a unique page token.
        if ((pageNumber != -1) && (url != null) && !TextUtils.isEmpty(anchor)) {
            ok = pageControl().innerPagedDocControlEx().moveToPageNumber(pageNumber, anchor, animated);
        }
        else if (pageNumber != -1) {
            // just go to the page specified by simply getting a page number and going to it
            //
            PPUniquePageToken pageToken = PPUniquePageToken.uniqueURLPageTokenForPageNumber(pageNumber, currentDocument().dataSource());
            ok = goToPageForUniqueToken(pageToken, animated);
        }

        return ok;
    }

    @Override
    boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated) {
        // don't animate if the page to go to is far away
        //
        boolean shouldAnimate = animated && !PPDataSourceUtils.shouldNotAnimateToPageNumber(_currentDocument.dataSource(), PPUniquePageToken.pageNumberForUniquePageToken(token, _currentDocument.dataSource()));

        boolean ok = false;
        // The fallbacks are tried in turn: the plain token, then a source filtered to the
        // document's default categories, and then, in spread mode only, the other orientation's
        // alternate page.
        if (super.goToPageForUniqueToken(token, shouldAnimate)) {
            ok = true;
        }
        // check this page against a predicate where we filter out everything except the default categories for the document
        //
        else if (goToPageForUniqueTokenWithPredicate(token, PPPredicate.predicateForPageWithDefaultCategoriesFromDocument(token, currentDocument()), shouldAnimate)) {
            ok = true;
        }
        else if (spreadMode) {
            // in spread mode, attempt to go to the same page included in the other doc orientation (portrait <-> landscape)
            //
            String fragment = stringFromOrientation(pageControl().activeOrientation() == 1 ? 2 : 1);

            String urlPath = StringUtils.machineFormat("alternate/%s", fragment);

            if (pageControl().goToPageForUniqueToken(token, urlPath, shouldAnimate)) {
                ok = true;
            }
        }
        return ok;
    }

    private boolean goToPageForUniqueTokenWithPredicate(PPUniquePageToken token, Predicate<Dictionary> predicate, boolean animated) {
        // create a filtered data source from the datasource/page in the shuffled doc provided
        //
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, currentDocument().dataSource());

        if (pageNumber == -1)
            return false;

        // keep track of the old active orientation so that spread mode only continues only when we need it to
        //
        activeOrientation = pageControl().activeOrientation();

        // determine the page just after this page in the filtered data source
        //
        PPDataSource dataSource = PPDataSource.dataSourceWithPredicateAndTargetPage(currentDocument().dataSource(),
                predicate, spreadOrientation(),
                currentDocument().dataSource().urlForPageNumber(pageNumber),
                trackedPageShuffleGap, trackedShuffleUrl);

        // The page number is looked up again in the filtered source, because filtering renumbers
        // pages. The source is switched only if the page survives the filter.
        int newPageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource);
        if (newPageNumber != -1) {
            openDataSource(dataSource, dataSource.filteredImageStoreFromOriginal(currentDocument().imageStore()), _paneManager);
            pageControl().setPageNumber(newPageNumber, animated);
            return true;
        }
        else
            return false;
    }

    private boolean goToPageForUrlWithPredicate(URL url, Predicate<Dictionary> predicate, boolean animated) {
        // keep track of the old active orientation
        //
        activeOrientation = pageControl().activeOrientation();

        // create a filtered data source from the datasource/page in the shuffled doc provided
        //
        PPDataSource dataSource = PPDataSource.dataSourceWithPredicateAndTargetPage(currentDocument().dataSource(),
                predicate, spreadOrientation(), url, trackedPageShuffleGap, trackedShuffleUrl);
        // The source is opened only when the URL survives the predicate; otherwise the current
        // source is left unchanged.
        int pageNumber = dataSource.pageNumberForURL(url);

        if (pageNumber != -1) {
            openDataSource(dataSource, dataSource.filteredImageStoreFromOriginal(currentDocument().imageStore()), _paneManager);
            pageControl().setPageNumber(pageNumber, animated);
            return true;
        }
        else
            return false;
    }

    protected void updatePaywallForCurrentPane() {
        if (pageControl() != null)
            updatePaywall(Math.round(pageControl().fractionalPaneNumber()));
    }

    private void updatePaywall(int paneNumber)
    {
        if (_paywall == null)
            return;
        // Cancels any previously scheduled delayed show request
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "showPaywall", null);

        // Update the document shown on the paywall
        _paywall.setDocument(_currentDocument);
        refreshToolbarIconStates();

        if (pageControl().dataSource() instanceof DocumentExtendedDataSource && pageControl().isFullPageMode())
        {
            DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource)pageControl().dataSource();
            int pageNumber = pageControl().pageNumber();
            // Pane numbers outside 0 to numberOfPanes()-1 count as free, so no paywall is shown
            // for them.
            Boolean pageIsFree = pageNumberIsFree(pageNumber) || (paneNumber < 0) || (paneNumber >= pageControl().numberOfPanes());
            if (pageIsFree)
            {
                _paywall.setVisibility(View.GONE);
            }
            else
            {
                if (pageNumber > -1)
                {
                    // The paywall stays invisible while it is filled, and showPaywall makes it
                    // visible after the dispatch.
                    if (_paywall.getVisibility() != View.VISIBLE)
                        _paywall.setVisibility(View.INVISIBLE);

                    // Fill the paywall with the details of the current page
                    //
                    _paywall.setTitle(dataSource.titleForPageNumber(pageNumber));

                    AtomEntry entry = PPDataSourceUtils.entryForPageNumber(dataSource, pageNumber);
                    if (entry != null) {
                        String category = dataSource.sectionForPageNumber(pageNumber);
                        String title = dataSource.titleForPageNumber(pageNumber);
                        _paywall.setFormattedIntentInfo(new String[]{category, title});
                        _paywall.setAuthors(entry.author());
                    }
                    else {
                        _paywall.setAuthors(dataSource.authorForPageNumber(pageNumber));
                    }

                    _paywall.setSummary(dataSource.summaryForPageNumber(pageNumber));

                    _paywall.refreshButtons();
                    setPaywallSnapshot();
                }

                // The show is posted even when pageNumber is negative, in which case the paywall
                // keeps its earlier contents.
                PPDispatchUtils.performNewSelectorAfterDelay(this, "showPaywall", null, 0);
            }
        }
        else
        {
            _paywall.setVisibility(View.GONE);
        }

        _paywall.setWebViewUserInteraction(pageControl().innerPagedDocControlEx());
    }

    /**
     * Extracts a new image to use as the icon for the paywall
     */
    private void setPaywallSnapshot()
    {
        if (_paywall == null ||  pageControl() == null || pageControl().paneManager() == null)
            return;
         URL iconURL = ((DocumentExtendedDataSource)pageControl().dataSource()).linkForPageNumber(pageControl().pageNumber(), "icon");
         Bitmap panebitmap = null;
        if (iconURL != null)
        {
            // Only local file icons are decoded. Any other scheme, or a missing icon, clears the
            // snapshot to null.
            if (iconURL.getProtocol().equals("file"))
            {
                panebitmap = BitmapUtils.decodeFile(iconURL.getPath());
            }
        }
        _paywall.setSnapshot(panebitmap);
        _paywall.layoutSubviews();
    }

    private void showPaywall() {
        if (_paywall == null)
            return;

        // In case it hadn't been hidden yet, make sure the "Add to Front" button doesn't appear on top of the paywall
        if (_addToLayout != null)
            _addToLayout.setVisibility(View.GONE);
        hideToolbar(false, true);

        _paywall.setVisibility(View.VISIBLE);
        if (pageControl() != null)
            _paywall.setWebViewUserInteraction(pageControl().innerPagedDocControlEx());
    }

    private void updatePaywallAsync() {
        if (_paywall == null)
            return;

        // Update the paywall for the current pane after a short delay.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "updatePaywallForCurrentPane", null, 0.5);
    }

    /**
     * Applies a change of the subscriber status to the page control, its content and the paywall.
     */
    private void subscriptionStateChanged() {
        // The status is toggled only on a real change, so repeated notifications do not add or
        // remove the body class twice.
        if ((pageControl() != null) && (isSubscriber != PPPurchasesManager.sharedManager().isSubscriber())) {
            isSubscriber = !isSubscriber;
            if (isSubscriber)
                pageControl().addBodyClass("pp-is-subscribed");
            else
                pageControl().removeBodyClass("pp-is-subscribed");

            // Only documents with subscription attributes reload their pages, so that gated
            // content is rebuilt for the new status.
            if ((currentDocument() != null) && PPDataSourceUtils.dataSourceHasSubsAttributes(currentDocument().dataSource()) && pageControl().dataSource() != null) {
                // forward back to the current page, recreating content
                //
                updateDocumentDataSourceWithTargetPage(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
            }

            // JavaScript status has to be updated too.
            Dictionary customDataDictionary = pageControl().customDataDictionary();
            Dictionary userData = PPPurchasesManager.sharedManager().userInfo();
            if (userData != null) {
                customDataDictionary.setObject(userData.map(), "ppUserInfo");
            }
            else {
                customDataDictionary.removeObjectForKey("ppUserInfo");
            }
            pageControl().setCustomDataDictionary(customDataDictionary);

            updatePaywall(pageControl().paneNumber());

            // Refresh the audio tracks for the new subscriber status.
            if (_audioControl != null)
                _audioControl.refreshTracklist();
        
            promoSlotsChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updatePaywallAsync();
    }

    private void setZoomable() {
        if (currentDocument() != null && pageControl() != null) {
            pageControl().setZoomable(PPDocumentUtils.isZoomable(currentDocument()));
        }
    }

    @Override
    protected void configureSearchMode() {
        if (PPConfig.sharedConfig().enableOnlineSearch() && (appDelegate().activeEndpoint() != null)) {
            URL endpoint = URLUtils.URLWithString(appDelegate().activeEndpoint());
            if (endpoint != null) {
                String rawEndpointTemplate = null;
                // The first link with rel "search" is used, and any later ones are ignored.
                for (Dictionary dictionary: currentDocument().links()) {
                    String rel = (String)dictionary.objectForKey("rel");
                    if ((rel != null) && rel.equals("search")) {
                        rawEndpointTemplate = (String)dictionary.objectForKey("href");
                        break;
                    }
                }

                if (rawEndpointTemplate != null) {
                    // Resolve the endpoint into a URL by first putting it through templating.
                    //
                    URL placeholderUrl;
                    // The {query} token is swapped for a marker before the URL is resolved against
                    // the endpoint. This keeps the braces from passing through URL parsing. The
                    // marker is then turned into %s for formatting.
                    placeholderUrl = URLUtils.URLWithString(rawEndpointTemplate.replace("{query}", "PP______query______PP"), endpoint);
                    if (placeholderUrl != null) {

                        // Convert this placeholder url back into our own format.
                        //
                        final String finalEndpointTemplate = placeholderUrl.toExternalForm().replace("PP______query______PP", "%s");
                        searchControl().searchFactory = new SearchControl.SearchFactory() {
                            @Override
                            public Search buildSearch(String searchTerm, DocumentDataSource searchDataSource)
                            {
                                return (OnlineSearch)new OnlineSearch().initWithSearchTerm(searchTerm, searchDataSource, finalEndpointTemplate);
                            }
                        };
                    }
                }
            }
        }
    }

    protected DocumentExtendedDataSource dataSourceForSearchControl() {
        DocumentExtendedDataSource dataSource;

        // Don't dedup pages if searching online.
        //
        if (spreadMode && !PPConfig.sharedConfig().enableOnlineSearch())
            dataSource = PPDataSource.dataSourceWithPredicate(_currentDocument.dataSource(), null, "portrait");
        else
            dataSource = (DocumentExtendedDataSource)_currentDocument.dataSource();

        return dataSource;
    }

    private void prioritisePageNumber(int pageNumber) {
    }

}
