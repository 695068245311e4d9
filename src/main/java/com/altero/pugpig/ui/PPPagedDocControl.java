/*
 * Declares the operations a paged document view exposes: paging by page and pane number or by
 * unique page token, zoom, font size and full-page mode, snapshotting, saving and restoring
 * position, and its data source, image store and pane manager. Extending Observable means every
 * implementation can also be observed. No behaviour is defined here; each implementing class
 * supplies it.
 */
package com.altero.pugpig.ui;

import android.widget.ImageView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Observable;

public interface PPPagedDocControl extends Observable {
    boolean isZoomable();
    void setZoomable(final boolean zoomable);
    void setImageViewingEnabled(final boolean enable);

    void initFontSizeFromUserDefaults();
    void updateActiveOrientation();

    float fractionalPaneNumber();
    void setThumbnailPositionWithTop(float top, float offset);
    boolean isFullPageMode();

    void layoutSubviews();
    void startSnapshotting();
    void stopSnapshotting();
    void setDelegate(final PagedDocControlDelegate delegate);
    void addBodyClass(final String className);
    void removeBodyClass(final String className);
    void unregisterLoadEvent();

    int getWidth();
    int getHeight();

    /**
     * There are two overloads; only this one takes an explicit animated flag.
     */
    void setFullPageMode(boolean fullPageMode, boolean animated);
    void setFullPageMode(boolean fullPageMode);
    void setPageSeparation(final EdgeInsets edgeInsets);

    PPUniquePageToken uniqueTokenForCurrentPage();
    boolean goToPageForUniqueToken(final PPUniquePageToken token, final boolean animated);
    /**
     * Like the two-argument form, but also takes an anchor name; both return a boolean result.
     */
    boolean goToPageForUniqueToken(final PPUniquePageToken token, final String anchorName, final boolean animated);

    void setDataSource(final DocumentDataSource dataSource);
    void setPageNumber(int pageNumber, boolean animated);
    void setPageNumber(int pageNumber);
    void setShowReflection(boolean showReflection);
    void setMonitorPageUpdates(boolean monitorPageUpdates);
    void setShowAllPanes(boolean showAllPanes);
    void setPaywall(final PaywallView paywall);

    int numberOfPages();
    int numberOfPanes();
    int pageNumber();
    int paneNumber();

    void setImageStore(DocumentImageStore imagestore);
    void setUserInteractionEnabled(final boolean enable);
    void setScrollEnabled(final boolean enable);

    float thumbPageNumber();
    float fractionalPageNumber();
    float fontSize();
    void setFontSize(float fontSize);

    /**
     * The position is typed as Object, so callers can only pass back to restorePosition what this
     * method returned, without looking inside it.
     */
    Object savePosition();
    void restorePosition(Object position);

    PagedDocControlEx innerPagedDocControlEx();
    ImageView coverView();

    Dictionary customDataDictionary();
    void setCustomDataDictionary(Dictionary dictionary);

    void setBackgroundColor(int color);

    /**
     * Declared separately from destroy, which suggests memory can be released while the control
     * stays in use, though this interface does not fix either behaviour.
     */
    void releaseMemory();
    void destroy();

    DocumentPaneManagement paneManager();
    void setPaneManager(DocumentPaneManagement paneManager);
    DocumentDataSource dataSource();

    int activeOrientation();
}
