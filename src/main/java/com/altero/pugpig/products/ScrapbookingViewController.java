/*
 * Shows the pages saved in the current scrapbook in a paged document control, with a details view
 * over it, and handles removing pages and tracking analytics for that screen. viewDidLoad builds
 * the details view, sets up the page control and calls openScrapbook. openScrapbook wraps the
 * scrapbook's pages in an orientation filter, opens them and restores a page by URL. Page removal
 * and rotation both go back through openScrapbook. The open scrapbook, the spreadMode flag
 * (written by the filter predicate as it checks pages) and the cached search data source are
 * shared across these paths; removal clears the cache so that it is rebuilt.
 */
package com.altero.pugpig.products;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.data_source_filter.KGFilteredImageStore;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.PPPaneModel;
import com.altero.pugpig.ui.PPScrapbookDetailsView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class ScrapbookingViewController extends ContentViewController {

    public ScrapbookingViewController() {
        this(R.layout.scrapbook);
    }

    public ScrapbookingViewController(int contentViewResID) {
        super(contentViewResID);
    }

    @Override
    public void init() {
        super.init();
        themePrefix = "Scrapbook";
        // The orientation lock comes from the theme key "Scrapbook.LockOrientation", which matches
        // the "Scrapbook" prefix set just above.
        PPTheme.currentTheme().setOrientation(this, "Scrapbook.LockOrientation");
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        if (_documentActionsView != null) {
            _documentActionsView.setVisibility(View.GONE);
        }

        setAppDelegate((AppDelegate)Application.delegate());

        PPTheme theme = PPTheme.currentTheme();

        containerView().setBackgroundColor(theme.colorForKey("Scrapbook.BackgroundColor"));
        int backgroundImageResID = theme.imageForKey("Scrapbook.BackgroundImage");
        // A resource ID of zero means the theme names no background image, so the existing image
        // is left in place.
        if (backgroundImageResID != 0) {
            backgroundImage().setImageResource(backgroundImageResID);
        }

        // The details view is first sized to the parent of the container, then added to the
        // container with a frame that covers the container's current width and height.
        Rect f = PPViewUtils.getViewFrame((View) containerView().getParent());
        _scrapbookDetailsView = new PPScrapbookDetailsView(getContext());
        _scrapbookDetailsView.initWithFrame(f);

        PPViewUtils.addSubview(containerView(), scrapbookDetailsView(), new Rect(0, 0, containerView().getWidth(), containerView().getHeight()),
                18, 0);

        pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));
        pageControl().setThumbnailPositionWithTop(0.275f, 0.725f);
        // The details view reserves its thumbnail area from the same 0.725 fraction given to the
        // page control, so these two values must change together.
        scrapbookDetailsView().setReservedThumbnailAreaWithTop(0.725f);
        pageControl().updateActiveOrientation();

        // This runs only after the details view exists, because openScrapbook stores the scrapbook
        // but returns early while the details view is null.
        openScrapbook(currentScrapbook());
    }

    @Override
    protected void becomeScreen() {
        KGAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        super.observeValueForKeyPath(keyPath, object, change, context);
        // Only events from this controller's own page control are acted on. Page views are
        // reported only in full page mode with a non-empty scrapbook. Leaving full page mode, or
        // being empty, reports the navigator screen instead.
        switch (keyPath) {
            case "pageNumber":
                if (pageControl() == object) {
                    if (pageControl().isFullPageMode() && !isScrapbookEmpty()) {
                        KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentScrapbook());
                    }
                }
                break;
            case "thumbPageNumber":
                if (pageControl() == object) {
                    scrapbookDetailsView().updateDescriptionsAsync();
                }
                break;
            case "fullPageMode":
                if (pageControl() == object) {
                    // If we just zoomed into document view
                    if (pageControl().isFullPageMode() && !isScrapbookEmpty()) {
                        KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentScrapbook());
                    }
                    else {
                        KGAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
                    }
                }
            break;
        }
    }

    public void openScrapbook(Scrapbook scrapbook) {
        openScrapbook(scrapbook, false);
    }

    protected void openScrapbook(Scrapbook scrapbook, boolean retainPage) {
        // The scrapbook is stored before the null check so that a later open can still pick it up
        // through currentScrapbook().
        this._currentScrapbook = scrapbook;
        if (scrapbookDetailsView() == null)
            return;

        scrapbookDetailsView().setCurrentScrapbook(currentScrapbook());
        this._scrapbookDetailsView.currentPageControl = pageControl();

        if (pageControl() != null) {
            // The default scrapbook cover is set only when the cover view has no drawable yet.
            if (pageControl().coverView() != null && pageControl().coverView().getDrawable() == null) {
                pageControl().coverView().setImageResource(R.drawable.scrapbookcover);
            }
            if (scrapbook != null) {
                scrapbookDetailsView().setCurrentScrapbook(scrapbook);
                setTableOfContentsForDocument(null);

                // The orientation is recorded here so that the rotation handler can tell whether
                // the orientation has changed since this open.
                activeOrientation = pageControl().activeOrientation();
                pageControl().setShowAllPanes(showAllPanesForScrapbook(scrapbook));
                Class paneManagerClass = paneManagerForScrapbook(scrapbook);

                KGFilteredDataSource filteredDataSource = filteredDataSource((DocumentExtendedDataSource) scrapbook.dataSource(), activeOrientation);
                KGFilteredImageStore filteredImageStore = new KGFilteredImageStore(scrapbook.imageStore(), filteredDataSource);

                // The page is reset to 0 before the new data source is opened, so a stale page
                // number is not carried over to it.
                pageControl().setPageNumber(0);
                openDataSource(filteredDataSource, filteredImageStore, scrapbook.paneManagerWithClass(paneManagerClass));
                searchControl().setDataSource(dataSourceForSearchControl());
                int pageNumber = 0;
                // A URL set by the rotation handler is mapped to its index in the filtered pages,
                // and -1 (not found) falls back to 0. For example, a URL at index 3 of 5 filtered
                // pages opens page 3. The bounds check below keeps any out-of-range index from
                // being applied.
                if (currentPageURL() != null) {
                    pageNumber = (filteredDataSource != null) ? filteredDataSource.pageNumberForURL(currentPageURL()) : 0;
                    if (pageNumber == -1) {
                        pageNumber = 0;
                    }
                }
                if (filteredDataSource != null && pageNumber >= 0 && filteredDataSource.numberOfPages() > pageNumber) {
                    pageControl().setPageNumber(pageNumber);
                }
                // The URL is cleared so that a later open does not jump back to the same page.
                setCurrentPageURL(null);
            }

            // A rotation reopen, or with zoomable pages a reopen after removal, passes retainPage so
            // the user stays in their current mode. Every other open of a scrapbook with pages
            // switches to full page mode.
            if (!retainPage && !isScrapbookEmpty()) {
                pageControl().setFullPageMode(true);
            }
        }
        refreshToolbarIcons();
        _scrapbookDetailsView.updateDescriptionsAsync();
    }

    @Override
    boolean scrapbookPage(boolean scrapbookable) {
        // When the page can be scrapbooked, the user confirms through an action sheet with a
        // single Remove option. Otherwise the page is removed at once by acting as if button 0
        // were pressed.
        final CharSequence removeActions[] = new CharSequence[] { PPStringUtils.get(R.string.pugpig_scrapbooking_remove)};
        if (scrapbookable) {
            createActionSheet(removeActions).show();
        }
        else {
            actionSheetClickedButtonAtIndex(null, 0);
        }
        return true;
    }

    @Override
    public void actionSheetClickedButtonAtIndex(CharSequence[] actions, int buttonIndex) {
        // Remove
        if (buttonIndex == 0) {
            // The URL is read from the filtered data source at the current page and then matched
            // to every related page number in the scrapbook's own data source. Each of those pages
            // is removed from the app's scrapbook.
            pageControl().setFullPageMode(false, true);
            URL url = pageControl().dataSource().urlForPageNumber(pageControl().pageNumber());
            // Remove sub-pages
            ArrayList<Integer> pageNumbers = orientationRelatedPageNumbersForURL(url, (DocumentExtendedDataSource) _currentScrapbook.dataSource());
            for (Integer pageNumber : pageNumbers) {
                appDelegate().scrapbook().removePageAtIndex(pageNumber);
            }
            // With zoomable pages the control stays in thumbnail mode. Without them the thumbnail
            // control is hidden.
            if (canZoomPages) {
                pageControl().setFullPageMode(false, true);
            }
            else {
                if (thumbnailControl() != null) {
                    thumbnailControl().setHidden(true);
                }
            }

            // Refresh
            cachedSearchDataSource = null;
            // The search cache is dropped so that it is rebuilt from the changed scrapbook.
            // Reopening passes canZoomPages as retainPage, so only zoomable layouts keep their
            // current mode.
            openScrapbook(currentScrapbook(), canZoomPages);
            KGAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(currentScrapbook());
        }
    }

    private boolean showAllPanesForScrapbook(Scrapbook scrapbook) {
        // All panes are shown only when the majority pane model over the scrapbook's pages is
        // Horizontal.
        return paneModelForDataSource(scrapbook.dataSource()) == PPPaneModel.Horizontal;
    }

    private Class paneManagerForScrapbook(Scrapbook scrapbook) {
        return SinglePanePartitioning.class;
    }

    /**
     * The pane model of each page is counted, and Vertical wins only with a strict majority. For
     * example, 3 vertical and 2 horizontal pages give Vertical, a 2 and 2 tie gives Horizontal,
     * and no horizontal or vertical pages give Scrolling.
     */
    private PPPaneModel paneModelForDataSource(DocumentDataSource dataSource) {
        int horizontalPages = 0;
        int verticalPages = 0;

        for (int i = 0; i < dataSource.numberOfPages(); i++) {
            PPPaneModel paneModel = paneModelForPage(i, (DocumentExtendedDataSource)dataSource);
            if (paneModel == PPPaneModel.Horizontal) {
                horizontalPages++;
            }
            else if (paneModel == PPPaneModel.Vertical) {
                verticalPages++;
            }
        }

        if (verticalPages > horizontalPages) {
            return PPPaneModel.Vertical;
        }
        else if (horizontalPages > 0) {
            return PPPaneModel.Horizontal;
        }
        return PPPaneModel.Scrolling;
    }

    /**
     * Only the first value of the page's pane_model property is used, compared without regard to
     * case. A missing property or any other value gives Scrolling.
     */
    private PPPaneModel paneModelForPage(int i, DocumentExtendedDataSource dataSource) {
        String paneMode = null;
        ArrayList<String> propertyValues = dataSource.propertiesForPageNumber(i, "http://schema.pugpig.com/pane_model");
        if (propertyValues != null && propertyValues.size() != 0) {
            paneMode = propertyValues.get(0);
        }

        PPPaneModel paneModel = PPPaneModel.Scrolling;
        if (paneMode != null) {
            if (paneMode.toUpperCase(Locale.getDefault()).equals("HORIZONTAL")) {
                paneModel = PPPaneModel.Horizontal;
            }
            else if (paneMode.toUpperCase(Locale.getDefault()).equals("VERTICAL")) {
                paneModel = PPPaneModel.Vertical;
            }
        }
        return paneModel;
    }

    @Override
    public boolean documentDidClickLink(PagedDocControl pagedDocControl, URL url) {
        // The external link is tracked for analytics, and the method then returns false.
        KGAnalyticsManager.sharedInstance().trackExternalLinkOpened(url.toString());
        return false;
    }

    @Override
    public void documentDidExecuteCommand(PagedDocControl pagedDocControl, URL url) {
        // The browseProductList command is ignored on this screen, and every other command goes to
        // the superclass.
        if (!url.getHost().equals("browseProductList")) {
            super.documentDidExecuteCommand(pagedDocControl, url);
        }
    }

    @Override
    void closeViewController() {
        // Back handling runs in this order: without zoom and past the first page, it animates to
        // page 0. With zoom in full page mode, it returns to the thumbnails. If a document screen
        // is running, this screen finishes. Only otherwise does the superclass close it.
        if (!canZoomPages && pageControl() != null && pageControl().pageNumber() >  0) {
            pageControl().setPageNumber(0, true);
        }
        else if (canZoomPages && pageControl() != null && pageControl().isFullPageMode()) {
            returnToThumbnailView();
        }
        else if (appDelegate().runningActivityOfType(DocumentViewController.class) != null) {
            finish();
        }
        else {
            super.closeViewController();
        }
    }

    @Override
    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
        super.didRotateFromInterfaceOrientation(fromInterfaceOrientation);

        // This applies only when the last filter found orientation-tagged pages. The work is
        // posted to the view, so it runs after the current rotation callback returns.
        if (spreadMode && pageControl() != null) {
            view().post(new Runnable() {
                @Override
                public void run() {
                    if (pageControl() != null && pageControl().activeOrientation() != activeOrientation) {
                        int pageNumber = pageControl().pageNumber();
                        DocumentExtendedDataSource documentExtendedDataSource = (DocumentExtendedDataSource) pageControl().dataSource();
                        if (documentExtendedDataSource != null) {
                            // The alternate link for the new orientation becomes the page URL, so
                            // the reopen lands on the matching page. Passing retainPage as true
                            // keeps the current mode.
                            URL url = documentExtendedDataSource.linkForPageNumber(pageNumber, StringUtils.machineFormat("alternate/%s", stringFromOrientation(pageControl().activeOrientation())));
                            setCurrentPageURL(url);
                            openScrapbook(_currentScrapbook, true);
                        }
                    }
                }
            });
        }
    }

    private Scrapbook currentScrapbook() {
        return this._currentScrapbook;
    }

    private PPScrapbookDetailsView scrapbookDetailsView() {
        return this._scrapbookDetailsView;
    }

    private Scrapbook _currentScrapbook;
    private PPScrapbookDetailsView _scrapbookDetailsView;

    @Override
    public void viewDidUnload() {
        // The details view is destroyed and cleared before the superclass unloads. A later
        // openScrapbook then returns early until viewDidLoad builds a new details view.
        if (_scrapbookDetailsView != null) {
            _scrapbookDetailsView.destroy();
            _scrapbookDetailsView = null;
        }
        super.viewDidUnload();
    }

    public boolean showScrapbookIcon() {
        // This is the exact negation of isScrapbookEmpty, so the icon shows only when the
        // scrapbook has at least one page.
        return currentScrapbook() != null && currentScrapbook().dataSource() != null && currentScrapbook().dataSource().numberOfPages() > 0;
    }

    private boolean isScrapbookEmpty() {
        return currentScrapbook() == null ||  currentScrapbook().dataSource() == null || currentScrapbook().dataSource().numberOfPages() == 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    /**
     * The filter keeps a page when it has no orientation property, or when the first value equals
     * this orientation's string. spreadMode is reset here and set to true once the predicate meets
     * any page that has an orientation value.
     */
    protected KGFilteredDataSource filteredDataSource(DocumentExtendedDataSource source, int orientation) {
        final String orientationString = stringFromOrientation(orientation);
        spreadMode = false;
        return new KGFilteredDataSource(source, new KGFilteredDataSource.FilterPredicate() {
            @Override
            public boolean apply(DocumentExtendedDataSource dataSource, int pageNumber) {
                String orientation = null;
                ArrayList<String> orientations = dataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/orientation");
                if (orientations != null && orientations.size() > 0) {
                    orientation = orientations.get(0);
                }
                if (orientation != null) {
                    spreadMode = true;
                }
                return (orientation == null) || orientation.equals(orientationString);
            }
        });
    }

    protected DocumentExtendedDataSource dataSourceForSearchControl() {
        if (cachedSearchDataSource == null) {
            // The result is built once and then reused. In spread mode, search uses a filter for
            // the fixed orientation value 2; otherwise it uses the scrapbook's unfiltered data
            // source.
            cachedSearchDataSource = spreadMode
                    ?  filteredDataSource((DocumentExtendedDataSource) _currentScrapbook.dataSource(), 2)
                    : (DocumentExtendedDataSource) _currentScrapbook.dataSource();
        }
        return cachedSearchDataSource;
    }

    /**
     * This stays null until search first asks for it, and page removal sets it back to null.
     */
    private DocumentExtendedDataSource cachedSearchDataSource;
}
