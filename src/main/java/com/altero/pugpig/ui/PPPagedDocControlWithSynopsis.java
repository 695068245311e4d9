/*
 * Switches the reading control between full-page mode and a zoomed-out mode in which it shrinks
 * over a thumbnail strip. The strip is created on first use as a sibling in the same parent.
 * setFullPageMode sets changingMode, lays out the strip and runs zoomIn or zoomOut; the
 * animation's end action sets fullPageMode and clears changingMode, so mode requests made
 * meanwhile are ignored. While zoomed out, scroll and select events from the strip update
 * thumbPageNumber, and a selection zooms back in on that page. The three mode keys are observed
 * through a local ObservationManager; all other keys go to the superclass. Band fractions of the
 * parent's height set the strip's frame, the thumb size and the zoom scale.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altero.pugpig.datasource.DocumentDataSource;

/**
 * The document control that zooms out: in full page mode it is the paged control; zoomed out, the
 * pages are shown as a strip of thumbnails in the band set by setThumbnailPositionWithTop, and the
 * owner's view behind this control names the page under the strip (thumbPageNumber). Tapping a
 * thumbnail zooms back in on that page. The keys "fullPageMode", "isChangingMode" and
 * "thumbPageNumber" are observable.
 */
public class PPPagedDocControlWithSynopsis extends PPPagedDocControlWithCover {

    /**
     * An unanimated change runs the same animation with duration 0, so in both cases its end
     * action, not the call, completes the change.
     */
    private static final long MODE_ANIMATION_MS = 300;

    /**
     * Holds observers of the three mode keys only; isModeKey sends them here instead of to the
     * superclass.
     */
    private final ObservationManager modeObservers = new ObservationManager(this);
    /**
     * Null until thumbStrip() first creates it and again after destroy, which is why direct uses
     * check for null.
     */
    private PPPagedDocThumbnailControl thumbStrip;
    /**
     * Kept, like pageSeparation, so that a strip created later gets settings made before it
     * existed.
     */
    private boolean showReflection;
    private EdgeInsets pageSeparation = new EdgeInsets(0, 0, 0, 0);
    private boolean fullPageMode = true;
    private boolean changingMode;
    /**
     * Read only while zoomed out, because thumbPageNumber() returns pageNumber() in full-page
     * mode; it can be fractional while the strip scrolls.
     */
    private float thumbPageNumber;
    /**
     * Band edges are fractions of the parent's height; the defaults give a centred band 0.45 of
     * the height.
     */
    private float bandTop = 0.275f;
    private float bandBottom = 0.725f;

    public PPPagedDocControlWithSynopsis(Context context) {
        super(context);
    }

    public PPPagedDocControlWithSynopsis(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPPagedDocControlWithSynopsis(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The synopsis below the strip (the page's title and summary) is the owner's own view behind
     * this control (PPDocumentActionsView, PPScrapbookDetailsView), which reads thumbPageNumber.
     */
    public void setShowSynopsis(boolean show) {
        // NO OP
    }

    // Mode

    @Override
    public boolean isFullPageMode() {
        return fullPageMode;
    }

    public boolean isChangingMode() {
        return changingMode;
    }

    @Override
    public float thumbPageNumber() {
        return fullPageMode ? pageNumber() : thumbPageNumber;
    }

    @Override
    public void setFullPageMode(boolean mode) {
        setFullPageMode(mode, false);
    }

    @Override
    public void setFullPageMode(boolean mode, boolean animated) {
        // The end action alone clears changingMode, so a call made during an animation cannot
        // start an opposing one.
        if (mode == fullPageMode || changingMode) {
            return;
        }
        // With no pages there is nothing to zoom: the mode changes, and the cover stays; a zoom-out
        // is undone, so that pages that come later show at full size.
        if (numberOfPages() == 0) {
            if (mode) {
                setScaleX(1);
                setScaleY(1);
                setTranslationY(0);
                if (thumbStrip != null) {
                    thumbStrip.setVisibility(GONE);
                }
                setUserInteractionEnabled(true);
            }
            setModeObservably(mode);
            return;
        }
        // Zooming out needs a parent to host the strip; without one the call does nothing.
        if (!mode && getParent() == null) {
            return;
        }
        // Set before the strip is set up, so scroll and select events it raises meanwhile are
        // ignored by thumbStripScrolled and thumbStripSelected.
        setChangingMode(true);
        layoutThumbStrip();

        if (mode) {
            zoomIn(animated);
        } else {
            zoomOut(animated);
        }
    }

    private void zoomOut(boolean animated) {
        // The page in view: a move that has put it in place may not have ended yet, and ends here.
        int page = Math.max(0, pageForPane(Math.round(fractionalPaneNumber())));
        if (page != pageNumber()) setPageNumber(page, false);
        // Set directly because strip scroll events are ignored while changingMode is true.
        setThumbPageNumberObservably(page);

        // The first zoom-out creates the strip here and adds it to the parent.
        PPPagedDocThumbnailControl strip = thumbStrip();
        strip.setNumberOfThumbs(numberOfPages());
        strip.scrollToThumbNumber(page, false);
        // The live page is drawn over its own thumb while it shrinks.
        strip.setThumbNumber(page);
        strip.setVisibility(VISIBLE);
        setUserInteractionEnabled(false);

        float scale = thumbScaleFactor();
        // Moves the control's centre onto the thumb's centre. For example, a parent and control
        // both 1000 high with the default band: the thumb centre is 275 + 0.45 × 450 = 477.5, the
        // control's centre is 500, so translationY is -22.5 and the scale is 0.9 × 450 / 1000 =
        // 0.405.
        float translationY = thumbCentreY() - (getTop() + getHeight() / 2.0f);
        animate().scaleX(scale).scaleY(scale).translationY(translationY)
                .setDuration(animated ? MODE_ANIMATION_MS : 0)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Once shrunk, the control hides and the thumb number set before the
                        // animation is reset to -1.
                        setVisibility(INVISIBLE);
                        thumbStrip().setThumbNumber(-1);
                        setModeObservably(false);
                        setChangingMode(false);
                    }
                });
    }

    private void zoomIn(boolean animated) {
        // Rounded because a scrolled strip can leave a fractional number; a value outside 0 to
        // numberOfPages() - 1 leaves the page unchanged.
        int page = Math.round(thumbPageNumber);
        if (page >= 0 && page < numberOfPages() && page != pageNumber()) {
            setPageNumber(page, false);
        }
        final PPPagedDocThumbnailControl strip = thumbStrip();
        // max guards against pageNumber() being -1.
        strip.scrollToThumbNumber(Math.max(0, pageNumber()), false);
        strip.setThumbNumber(pageNumber());
        // zoomOut's end action hid the control, so it must be visible again before it scales up.
        setVisibility(VISIBLE);

        animate().scaleX(1).scaleY(1).translationY(0)
                .setDuration(animated ? MODE_ANIMATION_MS : 0)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        strip.setVisibility(GONE);
                        setUserInteractionEnabled(true);
                        setModeObservably(true);
                        setChangingMode(false);
                    }
                });
    }

    /**
     * The will/did pair goes through the overrides below, which route this key to modeObservers.
     */
    private void setModeObservably(boolean mode) {
        willChangeValueForKey("fullPageMode");
        fullPageMode = mode;
        didChangeValueForKey("fullPageMode");
    }

    private void setChangingMode(boolean changing) {
        willChangeValueForKey("isChangingMode");
        changingMode = changing;
        didChangeValueForKey("isChangingMode");
    }

    private void setThumbPageNumberObservably(float number) {
        // An equal value sends no notification, so repeated scroll events at one position stay
        // quiet.
        if (number != thumbPageNumber) {
            willChangeValueForKey("thumbPageNumber");
            thumbPageNumber = number;
            didChangeValueForKey("thumbPageNumber");
        }
    }

    // Strip events

    private void thumbStripScrolled() {
        // Scrolls made by zoomIn and zoomOut are ignored, so thumbPageNumber keeps the page they
        // set.
        if (!fullPageMode && !changingMode) {
            setThumbPageNumberObservably(thumbStrip.fractionalThumbNumber());
        }
    }

    private void thumbStripSelected() {
        if (!fullPageMode && !changingMode) {
            setThumbPageNumberObservably(thumbStrip.selectedThumbNumber());
            // The number is stored first because zoomIn rounds thumbPageNumber to choose the page.
            setFullPageMode(true, true);
        }
    }

    /**
     * Zoomed out, a page set here (a contents pick, a search result) is the page under the strip.
     */
    @Override
    public void setPageNumber(int page, boolean animated) {
        super.setPageNumber(page, animated);
        // The page == pageNumber() check skips pages the superclass did not take, so the strip
        // follows only a page actually shown.
        if (!fullPageMode && !changingMode && page == pageNumber()) {
            setThumbPageNumberObservably(page);
            thumbStrip().scrollToThumbNumber(page, false);
        }
    }

    // Settings passed to the strip

    @Override
    public void setThumbnailPositionWithTop(float top, float bottom) {
        super.setThumbnailPositionWithTop(top, bottom);
        // min and max make the argument order irrelevant: (0.7, 0.3) gives a band from 0.3 to 0.7.
        bandTop = Math.min(top, bottom);
        bandBottom = Math.max(top, bottom);
        layoutThumbStrip();
    }

    @Override
    public void setShowReflection(boolean show) {
        showReflection = show;
        if (thumbStrip != null) {
            thumbStrip.setShowReflection(show);
        }
    }

    @Override
    public void setPageSeparation(EdgeInsets insets) {
        pageSeparation = insets;
        if (thumbStrip != null) {
            thumbStrip.setPageSeparation(insets);
        }
    }

    @Override
    public void setDataSource(DocumentDataSource dataSource) {
        super.setDataSource(dataSource);
        if (thumbStrip != null) {
            // Keeps the thumb count in step with the new data source once the strip exists.
            thumbStrip.setNumberOfThumbs(numberOfPages());
        }
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        layoutThumbStrip();
    }

    @Override
    public void releaseMemory() {
        super.releaseMemory();
        if (thumbStrip != null) {
            thumbStrip.releaseMemory();
        }
    }

    @Override
    public void destroy() {
        if (thumbStrip != null) {
            // The actions are removed before the strip is dropped, so the strip can no longer call
            // back into this control.
            thumbStrip.removeActionForControlEvents(this, "thumbStripScrolled", PPPagedDocThumbnailControl.EVENT_SCROLLED);
            thumbStrip.removeActionForControlEvents(this, "thumbStripSelected", PPPagedDocThumbnailControl.EVENT_THUMB_SELECTED);
            removeFromParent(thumbStrip);
            thumbStrip = null;
        }
        super.destroy();
    }

    // Observable: the mode keys are kept here, the others by the page control.

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        if (isModeKey(keyPath)) {
            modeObservers.addObserver(observer, keyPath, options, context);
        } else {
            super.addObserver(observer, keyPath, options, context);
        }
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        if (isModeKey(keyPath)) {
            modeObservers.removeObserver(observer, keyPath);
        } else {
            super.removeObserver(observer, keyPath);
        }
    }

    @Override
    public void willChangeValueForKey(String key) {
        if (isModeKey(key)) {
            modeObservers.willChangeValueForKey(key);
        } else {
            super.willChangeValueForKey(key);
        }
    }

    @Override
    public void didChangeValueForKey(String key) {
        if (isModeKey(key)) {
            modeObservers.didChangeValueForKey(key);
        } else {
            super.didChangeValueForKey(key);
        }
    }

    private static boolean isModeKey(String key) {
        return "fullPageMode".equals(key) || "isChangingMode".equals(key) || "thumbPageNumber".equals(key);
    }

    // Private: the strip, a sibling of this control in its parent

    private PPPagedDocThumbnailControl thumbStrip() {
        if (thumbStrip == null) {
            thumbStrip = new PPPagedDocThumbnailControl(getContext());
            thumbStrip.setImageSource(this);
            thumbStrip.setShowReflection(showReflection);
            thumbStrip.setPageSeparation(pageSeparation);
            thumbStrip.setNumberOfThumbs(numberOfPages());
            thumbStrip.setVisibility(GONE);
            thumbStrip.addActionForControlEvents(this, "thumbStripScrolled", PPPagedDocThumbnailControl.EVENT_SCROLLED);
            thumbStrip.addActionForControlEvents(this, "thumbStripSelected", PPPagedDocThumbnailControl.EVENT_THUMB_SELECTED);
            // If the parent is not a ViewGroup the strip is not added, and layoutThumbStrip
            // returns early while there is no parent.
            if (getParent() instanceof ViewGroup) {
                PPViewUtils.addSubview((ViewGroup) getParent(), thumbStrip, bandFrame(), PPViewUtils.FlexibleWidth);
            }
            layoutThumbStrip();
        }
        return thumbStrip;
    }

    private Rect bandFrame() {
        View parent = (View) getParent();
        float parentHeight = parent != null ? parent.getHeight() : getHeight();
        float parentWidth = parent != null ? parent.getWidth() : getWidth();
        // The band spans the parent's width. For a 1000-high parent with the defaults, it starts
        // at y 275 and is 450 high.
        return new Rect(0, bandTop * parentHeight, parentWidth, (bandBottom - bandTop) * parentHeight);
    }

    /**
     * The thumbnail is 90% of the band high (the rest is reflection space) with the page's shape.
     */
    private float thumbScaleFactor() {
        float height = getHeight();
        // A zero height would divide by zero, so the scale stays 1 until the control is measured.
        return height > 0 ? 0.9f * bandFrame().size.height / height : 1;
    }

    private float thumbCentreY() {
        Rect band = bandFrame();
        // Centre of the thumb's 90% share of the band: the band top plus 45% of its height.
        return band.origin.y + 0.45f * band.size.height;
    }

    private void layoutThumbStrip() {
        // Skipped until the control is attached and measured; layoutSubviews and
        // setThumbnailPositionWithTop call it again later.
        if (thumbStrip == null || getParent() == null || getHeight() == 0) {
            return;
        }
        Rect band = bandFrame();
        setFrame(thumbStrip, band);
        float thumbHeight = 0.9f * band.size.height;
        // The thumb keeps the control's shape. For a 600×1000 control and a 450 band, the thumb is
        // 405 high and 243 wide, while the page-size height is the whole band.
        thumbStrip.setPageSize(new Size(thumbHeight * getWidth() / getHeight(), band.size.height));
    }

    // The strip sits in this control's parent, a FrameLayout there: placed by margins.
    private static void setFrame(View view, Rect frame) {
        // Parents whose layout params are not FrameLayout params are placed by
        // ViewUtils.setViewFrame instead.
        if (!(view.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            ViewUtils.setViewFrame(view, frame);
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) frame.size.width, (int) frame.size.height);
        params.setMargins((int) frame.origin.x, (int) frame.origin.y, 0, 0);
        view.setLayoutParams(params);
        // Laying out at once makes the frame take effect before the next layout pass.
        view.layout((int) frame.origin.x, (int) frame.origin.y, (int) (frame.origin.x + frame.size.width), (int) (frame.origin.y + frame.size.height));
    }

    private static void removeFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
