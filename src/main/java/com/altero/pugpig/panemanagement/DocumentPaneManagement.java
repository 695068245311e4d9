package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;

public interface DocumentPaneManagement {

    // Manage images to show 
    void setImageStore(DocumentImageStore imageStore);
    DocumentImageStore imageStore();
    
    void setDataSource(DocumentDataSource dataSource);
    DocumentDataSource dataSource();

    // Do we want to switch to new pane management scheme?
    // Will only be valid if pane management is reloaded
    // or resetAllPages is called.
    boolean isVerticalLayout();
    boolean canChangeWidth();

    int numberOfPanesInOrientation(int orientation);
    int widthForPageNumber(int pageNumber, int orientation);
    
    /**
     * pageForPaneNumber and paneForPageNumber convert in opposite directions and must agree for
     * the same orientation.
     */
    int pageForPaneNumber(int paneNumber, int orientation);
    int paneForPageNumber(int pageNumber, int orientation);
    int offsetForPaneNumber(int paneNumber, int orientation); 
    /**
     * Converts a possibly fractional pane position into a fractional page position.
     */
    float fractionalPageFromPane(float pane, int orientation);

    // Sometimes, when receiving a URL or deep link,
    // we may need to compute a pane based on the web view
    // or page coordinates. When we don't know
    // (for eg. we open a regular document link)
    // return -1.
    int paneFromFragment(final String fragment, WebView webView, Size landscapeSize, int orientation);

    // Control whether a particular location in the document may be navigated to.
    boolean canScrollPageNumber(int pageNumber, int orientation);

    // Manage how to display the page in the scroller
    boolean layoutWebView(WebView webView, Size landscapeSize, int orientation);
    /**
     * The orientation value is passed through to snapshot lookups as its decimal string.
     */
    void displayWebView(WebView webView, int pageNumber, Size landscapeSize, int orientation);
    boolean hasSnapshotsForPageNumber(int pageNumber, int orientation);
    boolean canTakeForegroundSnapshots();
    /**
     * complete must be run exactly once, whether or not any snapshot was taken.
     */
    void takeSnapshotsForWebView(WebView webView, Size landscapeSize, int orientation, SnapshotProgressCallback progress, SnapshotCompletionCallback complete);
    Bitmap snapshotForPaneNumber(int paneNumber, int orientation, int screenNumber);

    // Support for persistence: restoring previous pane number
    Object persistentStateForPaneNumber(int paneNumber, int orientation);
    /**
     * Takes an object produced by persistentStateForPaneNumber for the same orientation.
     */
    int paneFromPersistentState(Object persistentState, int orientation);

    // Methods to implement difference between reloadData and willRotateToOrientation
    void resetAllPages();
    void resetPageNumber(int pageNumber);

    // initialize with/without path
    Object init();
    Object initWithPath(String path);
}
