/*
 * A paged document control that reports itself as always in full-page mode and shows a separate
 * cover image whenever it has no pages to show. Setting a data source hides the control when the
 * source is null or empty and shows the cover instead. layoutSubviews then sizes the cover from
 * the thumbnail scale and centre passed to setThumbnailPositionWithTop. Body-class changes and the
 * custom data dictionary are kept in fields that every script reads. Each change is pushed at once
 * into the current page's web view, and is also injected into each page's HTML as it loads once
 * the load events are registered.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPWebViewUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.HashSet;

public class PPPagedDocControlWithCover extends PagedDocControlEx implements PPPagedDocControl {
    /**
     * Pending CSS class names; each add or remove moves a name into one set and out of the other,
     * so a name is never in both, and both sets go into every script built below.
     */
    private final HashSet<String> classesToAdd = new HashSet<String>();
    private final HashSet<String> classesToRemove = new HashSet<String>();
    private Dictionary customInformationDictionary = new Dictionary();
    /**
     * Keeps the load-event actions from being added twice; unregisterLoadEvent clears it so they
     * can be added again.
     */
    private boolean hasRegisteredForLoadEvents = false;
    /**
     * Read on every page load, so a change only takes effect for pages loaded afterwards.
     */
    private boolean zoomable = false;

    public PPPagedDocControlWithCover(Context context) {
        super(context);

        setup();
    }

    public PPPagedDocControlWithCover(Context context, AttributeSet attrs) {
        super(context, attrs);

        setup();
    }

    public PPPagedDocControlWithCover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setup();
    }

    /**
     * Shared by all three constructors; web view local storage goes to a folder under the caches
     * directory.
     */
    private void setup() {
        setBackgroundColor(Color.WHITE);
        enableStorage(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "WebViewLocalStorage"));
    }

    /**
     * Both values are fractions of the parent height, as resetCoverView uses them; e.g. top 0.2
     * and bottom 0.6 give scale 0.4 and centre 0.4, and the abs makes the argument order
     * irrelevant.
     */
    @Override
    public void setThumbnailPositionWithTop(float topPosition, float bottomPosition) {
        setThumbScale(Math.abs(topPosition - bottomPosition));
        setThumbCenter(0.5f * (topPosition + bottomPosition));
    }

    @Override
    public void setDelegate(PagedDocControlDelegate delegate) {
        super.setDelegate(delegate);
    }

    @Override
    public float thumbPageNumber() {
        return pageNumber();
    }

    /**
     * Created lazily the first time it is asked for while the control has a parent: a new
     * RelativeLayout is added to the parent and the image view is put inside it. The nested
     * coverView() call returns the view just set. With no parent and no earlier cover this returns
     * null.
     */
    @Override
    public ImageView coverView() {
        if (_coverView == null && getParent() != null) {
            ViewGroup parent = (ViewGroup) getParent();

            RelativeLayout container = new RelativeLayout(getContext());
            parent.addView(container);

            setCoverView(new ImageView(getContext()));
            container.addView(coverView());
        }
        return _coverView;
    }

    // Override Observer methods so that we do not attempt to support the fullPageMode and isChangingMode keys,
    // nor do we support the thumbPageNumber key.
    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        if (isObserverKeyNotSupported(keyPath)) return;
        super.addObserver(observer, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        if (isObserverKeyNotSupported(keyPath)) return;
        super.removeObserver(observer, keyPath);
    }

    /**
     * A null key also counts as unsupported, so addObserver and removeObserver ignore it instead
     * of passing it on.
     */
    private boolean isObserverKeyNotSupported(String keyPath) {
        return (keyPath == null ||
                keyPath.equals("fullPageMode") ||
                keyPath.equals("isChangingMode") ||
                keyPath.equals("thumbPageNumber"));
    }

    @Override
    public void setFullPageMode(boolean mode) {
        // NO OP
    }

    @Override
    public void setFullPageMode(boolean mode, boolean animated) {
        // NO OP
    }

    @Override
    public void setShowAllPanes(boolean showAllPanes) {
        // NO OP
    }

    @Override
    public void setShowReflection(boolean showReflection) {
        // NO OP
    }

    @Override
    public void setPageSeparation(EdgeInsets pageSeparation) {
        // NO OP
    }

    @Override
    public void setPaywall(final PaywallView view) {
        // NO OP
    }

    @Override
    public void releaseMemory() {
        // NO OP
    }

    /**
     * Always true, matching the mode setters above that do nothing.
     */
    @Override
    public boolean isFullPageMode() {
        return true;
    }

    /**
     * Splits on single spaces; e.g. "dark large" adds "dark" and "large" to classesToAdd and drops
     * them from classesToRemove. Then it registers the load events so later pages get the classes,
     * and updates the visible page at once.
     */
    @Override
    public void addBodyClass(String className) {
        String[] classes = className.split(" ");

        for (String klass : classes) {
            klass = klass.trim();

            classesToAdd.add(klass);
            classesToRemove.remove(klass);
        }

        registerLoadEvent();
        updateCurrentPageView();
    }

    /**
     * Mirror of addBodyClass: names go into classesToRemove and leave classesToAdd.
     */
    @Override
    public void removeBodyClass(String className) {
        String[] classes = className.split(" ");

        for (String klass : classes) {
            klass = klass.trim();

            classesToRemove.add(klass);
            classesToAdd.remove(klass);
        }

        registerLoadEvent();
        updateCurrentPageView();
    }

    @Override
    public Dictionary customDataDictionary() {
        return customInformationDictionary;
    }

    /**
     * Stored as given, and read by every later script through customDataDictionary.
     */
    @Override
    public void setCustomDataDictionary(Dictionary value) {
        customInformationDictionary = value;

        registerLoadEvent();
        updateCurrentPageView();
    }

    /**
     * Only the current page is updated here, flagged as not background; other pages pick up the
     * same state from the on-load script. If there is no current page, nothing is sent.
     */
    private void updateCurrentPageView() {
        WebView pageView = (WebView)currentPageView;

        if (null != pageView) {
            Dictionary data = new Dictionary();

            data.setBool(false, "ppIsBackground");
            String script = PPWebViewUtils.scriptWithDataDictionary(data, classesToAdd, classesToRemove, customDataDictionary());

            pageView.evaluateJavaScriptFromString(script, null);
        }
    }

    /**
     * Registers the two private methods by name for foreground and background HTML events.
     */
    private void registerLoadEvent() {
        if (!hasRegisteredForLoadEvents) {
            addActionForControlEvents(this, "runScriptOnLoadForeground", EVENT_FOREGROUND_HTML);
            addActionForControlEvents(this, "runScriptOnLoadBackground", EVENT_BACKGROUND_HTML);

            hasRegisteredForLoadEvents = true;
        }
    }

    @Override
    public void unregisterLoadEvent() {
        if (hasRegisteredForLoadEvents) {
            removeActionForControlEvents(this, "runScriptOnLoadForeground", EVENT_FOREGROUND_HTML);
            removeActionForControlEvents(this, "runScriptOnLoadBackground", EVENT_BACKGROUND_HTML);

            hasRegisteredForLoadEvents = false;
        }
    }

    private void runScriptOnLoadForeground(StringBuilder sb) {
        runScriptOnLoad(sb, false);
    }

    private void runScriptOnLoadBackground(StringBuilder sb) {
        runScriptOnLoad(sb, true);
    }

    /**
     * Builds the same script as updateCurrentPageView but with the background flag from the event,
     * and inserts it into the HTML being loaded in js. Zoom support is added to the HTML only when
     * zoomable, and the main web view's zoom is set to match either way.
     */
    private void runScriptOnLoad(StringBuilder js, boolean isBackground) {
        Dictionary data = new Dictionary();
        data.setBool(isBackground, "ppIsBackground");
        String script = PPWebViewUtils.scriptWithDataDictionary(data, classesToAdd, classesToRemove, customDataDictionary());

        PPWebViewUtils.insertOnLoadScriptIntoHTML(js, script);
        if (zoomable) {
            PPWebViewUtils.supportZoomable(js);
        }

        mainWebView.setZoomEnabled(zoomable);
    }

    @Override
    public void destroy() {
        // Page-update monitoring is turned off before the superclass tears down.
        setMonitorPageUpdates(false);
        super.destroy();
    }

    @Override
    public void setDataSource(DocumentDataSource dataSource) {
        // Monitoring is on only while there is a data source.
        setMonitorPageUpdates(dataSource != null);
        super.setDataSource(dataSource);

        // Hidden when the source is null or has zero pages.
        setVisibility(dataSource == null || dataSource.numberOfPages() == 0 ? GONE : VISIBLE);

        // Calls coverView(), which is null when there is no parent; the cover is then left
        // untouched.
        ImageView cover = coverView();
        if (cover != null) {
            // The cover is shown exactly when the control is hidden; e.g. an empty data source
            // makes the control GONE and the cover VISIBLE.
            cover.setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
        }

        layoutSubviews();
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        resetCoverView();
    }

    /**
     * Worked example: parent 800x1000 and thumbScale 0.4 give height 400, width 300 (a 3:4 ratio)
     * and x = 250, which centres the cover horizontally. With no parent coverView() returns null,
     * so nothing is laid out.
     */
    private void resetCoverView() {
        ImageView cover = coverView();
        if (cover == null) return;

        float parentHeight = ((ViewGroup)getParent()).getHeight();
        float parentWidth = ((ViewGroup)getParent()).getWidth();

        float height = thumbScale() * parentHeight;
        float width = 0.75f * height;
        float x = 0.5f * (parentWidth - width);

        final PPTheme theme = PPTheme.currentTheme();
        // The inset is 30 units scaled to display density, minus the theme's document-button
        // space.
        float thumbTopInset = theme.scaleToDisplayDensity(30.0f) - theme.documentButtonsSpace();

        float coverHeight = (float)Math.round(1.2f * height);

        // Cover top is placed relative to the thumbnail centre, offset by the inset and the cover height.
        float y = thumbCenter() * parentHeight - 0.5f * coverHeight + thumbTopInset + coverHeight / 2 - 0.5f * height;

        // On tablets the cover is lifted further by the button space.
        if (PPTheme.isTablet()) {
            y -= theme.documentButtonsSpace();
        }

        ViewUtils.setViewFrame(coverView(), new Rect(x, y, width, height));
    }

    private void setCoverView(ImageView coverView) {
        _coverView = coverView;
    }

    @Override
    public PagedDocControlEx innerPagedDocControlEx() {
        return this;
    }

    private float thumbScale() {
        return _thumbScale;
    }

    private void setThumbScale(float thumbScale) {
        _thumbScale = thumbScale;
    }

    private float thumbCenter() {
        return _thumbCenter;
    }

    private void setThumbCenter(float thumbCenter) {
        _thumbCenter = thumbCenter;
    }

    @Override
    public PPUniquePageToken uniqueTokenForCurrentPage() {
        return PPUniquePageToken.uniqueTokenForCurrentPage(dataSource(), pageNumber());
    }

    @Override
    public boolean goToPageForUniqueToken(PPUniquePageToken uniqueToken, boolean animated) {
        // A result of -1 means the token was not found; the page is left unchanged and false is
        // returned.
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(uniqueToken, dataSource());
        if (pageNumber > -1) {
            setPageNumber(pageNumber, animated);
        }

        return pageNumber > -1;
    }

    @Override
    public boolean goToPageForUniqueToken(PPUniquePageToken uniqueToken, String section, boolean animated) {
        // The data source must be a DocumentExtendedDataSource for this cast to succeed.
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(uniqueToken, section, (DocumentExtendedDataSource)dataSource());
        if (pageNumber > -1) {
            setPageNumber(pageNumber, animated);
        }

        return pageNumber > -1;
    }

    @Override
    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    @Override
    public boolean isZoomable() {
        return this.zoomable;
    }

    @Override
    public void updateActiveOrientation() {
        // Recomputed from the current view size; activeOrientation returns this cached value until
        // this is called again.
        currentOrientation = orientationForSize(new Size(getWidth(), getHeight()));
    }

    @Override
    public int activeOrientation() {
        return currentOrientation;
    }

    private ImageView _coverView;
    /**
     * Both are zero until setThumbnailPositionWithTop runs, which gives a zero-size cover.
     */
    private float _thumbScale;
    private float _thumbCenter;
}
