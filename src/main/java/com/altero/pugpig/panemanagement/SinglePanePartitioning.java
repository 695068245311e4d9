/*
 * Maps a document as one pane per page, each pane one unit wide with no offset, so page and pane
 * numbers are interchangeable and the persisted state is the pane number itself. Web views are
 * placed side by side in steps of one page width. Snapshots are kept in the image store, keyed by
 * page and orientation string. takeSnapshotsForWebView checks the view's page tag and the
 * orientation, and schedules a delayed capture when no image is stored. The capture saves the
 * bitmap and then runs the completion callback. The image store must be set before any snapshot
 * method is called.
 */
package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.Dispatch;

import java.util.ArrayList;
import java.util.Arrays;

public class SinglePanePartitioning implements DocumentPaneManagement {

    protected DocumentImageStore imageStore;
    protected DocumentDataSource dataSource;

    @Override
    public void setImageStore(DocumentImageStore imageStore) {
        this.imageStore = imageStore;
    }

    @Override
    public DocumentImageStore imageStore() {
        return imageStore;
    }

    @Override
    public void setDataSource(DocumentDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public DocumentDataSource dataSource() {
        return dataSource;
    }

    /**
     * Vertical layout means the pages will be viewed horizontally, all one width, one after the other.
     * The other stuff will be viewed vertically.
     * <p>
     * Horizontal layout means the pages will be viewed vertically, all one width, one after the other.
     * The other stuff will be viewed horizontally.
     */
    @Override
    public boolean isVerticalLayout() {
        return false;
    }

    @Override
    public boolean canChangeWidth() {
        return false;
    }

    @Override
    public int numberOfPanesInOrientation(int orientation) {
        // There are zero panes until a data source is set; a ten-page source gives ten panes.
        return dataSource != null ? dataSource.numberOfPages() : 0;
    }

    @Override
    public int widthForPageNumber(int pageNumber, int orientation) {
        return 1;
    }

    @Override
    public int paneForPageNumber(int pageNumber, int orientation) {
        return pageNumber;
    }

    @Override
    public int offsetForPaneNumber(int paneNumber, int orientation) {
        return 0;
    }

    /**
     * With one pane per page the pane number is returned unchanged.
     */
    @Override
    public int pageForPaneNumber(int paneNumber, int orientation) {
        return paneNumber;
    }

    @Override
    public float fractionalPageFromPane(float frac, int orientation) {
        return frac;
    }

    @Override
    public int paneFromFragment(final String fragment, WebView webView, Size landscapeSize, int orientation) {
        // -1 signals that no pane can be derived from the fragment.
        return -1;
    }

    @Override
    public boolean canScrollPageNumber(int pageNumber, int orientation) {
        return true;
    }

    @Override
    public boolean layoutWebView(WebView webView, Size landscapeSize, int orientation) {
        // Leave all layout to the pane scroller
        return false;
    }

    @Override
    public void displayWebView(WebView webView, int pageNumber, Size landscapeSize, int orientation) {
        // Pane view is left to pane scroller -- just control positioning within the pane
        Rect frame = new Rect(pageNumber * landscapeSize.width, 0, landscapeSize.width, landscapeSize.height);
        // The frame's x is the page number times the landscape width, so page 3 at width 1024
        // starts at x 3072 with y 0.
        ViewUtils.setViewFrame(webView, frame);
    }

    @Override
    public boolean hasSnapshotsForPageNumber(int pageNumber, int orientation) {
        // Should always have the snapshot locally
        String orientationString = Integer.toString(orientation);
        // The orientation integer is turned into a string to form the store key, the same key used
        // when a capture is saved.
        return imageStore.hasImageForPageNumber(pageNumber, orientationString);
    }

    @Override
    public boolean canTakeForegroundSnapshots() {
        return true;
    }

    @Override
    public void takeSnapshotsForWebView(WebView webView, Size landscapeSize, int interfaceOrientation, SnapshotProgressCallback progress, SnapshotCompletionCallback complete) {
        boolean scheduled = false;
        if (dataSource != null) {
            // The page comes from the web view's tag rather than a parameter, and it must lie
            // within 0 to numberOfPages minus 1.
            int pageNumber = ((Number) webView.getTag()).intValue();
            if (pageNumber >= 0 && pageNumber < dataSource.numberOfPages() && interfaceOrientationMatchesOrientation(interfaceOrientation)) {
                scheduled = scheduleSnapshotForPageNumber(pageNumber, webView, interfaceOrientation, progress, complete);
            }
        }
        // When nothing was scheduled, the completion callback runs at once, so a request that
        // captures nothing still finishes.
        if (!scheduled) {
            complete.run(webView);
        }
    }

    @Override
    public Bitmap snapshotForPaneNumber(int paneNumber, int orientation, int screenNumber) {
        // Should always have the snapshot locally
        String orientationString = Integer.toString(orientation);
        // The pane number is used directly as the page number because the two are equal here.
        return imageStore.imageForPageNumber(paneNumber, orientationString, screenNumber);
    }

    @Override
    public Object persistentStateForPaneNumber(int paneNumber, int orientation) {
        // The state is boxed as an Integer, and paneFromPersistentState unboxes it through Number,
        // so any numeric state is accepted.
        return paneNumber;
    }

    @Override
    public int paneFromPersistentState(Object persistentState, int orientation) {
        return ((Number) persistentState).intValue();
    }

    @Override
    public void resetAllPages() {
    }

    @Override
    public void resetPageNumber(int pageNumber) {
    }

    @Override
    public Object init() {
        return this;
    }

    @Override
    public Object initWithPath(String path) {
        return this;
    }

    /* Private methods */
    private boolean scheduleSnapshotForPageNumber(int pageNumber, WebView webView, int interfaceOrientation, SnapshotProgressCallback progress, SnapshotCompletionCallback complete) {
        String orientationString = Integer.toString(interfaceOrientation);
        // An image that is already stored ends scheduling, which also ends the recapture cycle in
        // takeSnapshotWithParms.
        if (!imageStore.hasImageForPageNumber(pageNumber, orientationString)) {
            progress.run(0, false);
            // invoke method with a few extra parameters (webView, pageNumber etc). The order of parms needs to match the method signature
            Dispatch.performSelectorAfterDelay(this, "takeSnapshotWithParms", new ArrayList<>(Arrays.asList(webView, interfaceOrientation, pageNumber, progress, complete)), 0.0);
            // Returning true tells the caller not to run complete, because the dispatched method
            // will run it.
            return true;
        }
        return false;
    }

    /**
     * Runs later through Dispatch, found by the name string passed in
     * scheduleSnapshotForPageNumber. That name and the list order of webView, orientation, page,
     * progress and complete must stay in step with this method.
     */
    private void takeSnapshotWithParms(ArrayList parms) {
        boolean scheduled = false;
        WebView webView = (WebView) parms.get(0);
        int interfaceOrientation = ((Number) parms.get(1)).intValue();
        int pageNumber = ((Number) parms.get(2)).intValue();
        SnapshotProgressCallback progress = (SnapshotProgressCallback) parms.get(3);
        SnapshotCompletionCallback complete = (SnapshotCompletionCallback) parms.get(4);

        int webViewPageNum = ((Number) webView.getTag()).intValue();
        // During the delay the web view may have moved to another page or the application
        // orientation may have changed, and either change skips the capture and only completes.
        if (webViewPageNum == pageNumber && interfaceOrientationMatchesOrientation(interfaceOrientation)) {
            Bitmap image = webView.getImageFromView();
            String orientationString = Integer.toString(interfaceOrientation);
            imageStore.saveImage(image, pageNumber, orientationString);
            progress.run(0, true);

            // Checks the store again; once the saved image is found this returns false and
            // complete runs.
            scheduled = scheduleSnapshotForPageNumber(pageNumber, webView, interfaceOrientation, progress, complete);
        }
        if (!scheduled) {
            complete.run(webView);
        }
    }

    private boolean interfaceOrientationMatchesOrientation(int orientation) {
        // Need to check that the documents orientation matches the interface orientation
        int interfaceOrientation = Application.orientation();
        // Matches when the application orientation is 2 and the requested one is 1, when it is 1
        // and the requested one is 2, or whenever it is 3. For example, application 2 with
        // requested 2 fails.
        return (interfaceOrientation == 2 && orientation == 1) ||
                (interfaceOrientation == 1 && orientation == 2) ||
                (interfaceOrientation == 3);
    }
}
