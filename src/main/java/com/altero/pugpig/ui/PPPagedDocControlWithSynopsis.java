package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;

/**
 * The document control that zooms out: in full page mode it is the paged control; zoomed out, the
 * pages are shown as a strip of thumbnails in the band set by setThumbnailPositionWithTop, with
 * the title and summary of the page in view below it when showSynopsis is set. Tapping a thumbnail
 * zooms back in on that page. The keys "fullPageMode", "isChangingMode" and "thumbPageNumber" are
 * observable.
 */
public class PPPagedDocControlWithSynopsis extends PPPagedDocControlWithCover {

    private static final long MODE_ANIMATION_MS = 300;

    private final ObservationManager modeObservers = new ObservationManager(this);
    private PPPagedDocThumbnailControl thumbStrip;
    private TextView synopsisLabel;
    private boolean showSynopsis;
    private boolean showReflection;
    private EdgeInsets pageSeparation = new EdgeInsets(0, 0, 0, 0);
    private boolean fullPageMode = true;
    private boolean changingMode;
    private float thumbPageNumber;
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

    public void setShowSynopsis(boolean show) {
        showSynopsis = show;
        updateSynopsis();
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
        if (mode == fullPageMode || changingMode) {
            return;
        }
        // With no pages there is nothing to zoom: the mode alone changes, and the cover stays.
        if (numberOfPages() == 0) {
            setModeObservably(mode);
            return;
        }
        if (!mode && getParent() == null) {
            return;
        }
        setChangingMode(true);
        layoutThumbStrip();

        if (mode) {
            zoomIn(animated);
        } else {
            zoomOut(animated);
        }
    }

    private void zoomOut(boolean animated) {
        int page = Math.max(0, pageNumber());
        setThumbPageNumberObservably(page);

        PPPagedDocThumbnailControl strip = thumbStrip();
        strip.setNumberOfThumbs(numberOfPages());
        strip.scrollToThumbNumber(page, false);
        // The live page is drawn over its own thumb while it shrinks.
        strip.setThumbNumber(page);
        strip.setVisibility(VISIBLE);
        setUserInteractionEnabled(false);

        float scale = thumbScaleFactor();
        float translationY = thumbCentreY() - (getTop() + getHeight() / 2.0f);
        animate().scaleX(scale).scaleY(scale).translationY(translationY)
                .setDuration(animated ? MODE_ANIMATION_MS : 0)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(INVISIBLE);
                        thumbStrip().setThumbNumber(-1);
                        setModeObservably(false);
                        setChangingMode(false);
                        updateSynopsis();
                    }
                });
    }

    private void zoomIn(boolean animated) {
        int page = Math.round(thumbPageNumber);
        if (page >= 0 && page < numberOfPages() && page != pageNumber()) {
            setPageNumber(page, false);
        }
        final PPPagedDocThumbnailControl strip = thumbStrip();
        strip.scrollToThumbNumber(Math.max(0, pageNumber()), false);
        strip.setThumbNumber(pageNumber());
        setVisibility(VISIBLE);
        updateSynopsis();

        animate().scaleX(1).scaleY(1).translationY(0)
                .setDuration(animated ? MODE_ANIMATION_MS : 0)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        strip.setVisibility(GONE);
                        setUserInteractionEnabled(true);
                        setModeObservably(true);
                        setChangingMode(false);
                        updateSynopsis();
                    }
                });
    }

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
        if (number != thumbPageNumber) {
            willChangeValueForKey("thumbPageNumber");
            thumbPageNumber = number;
            didChangeValueForKey("thumbPageNumber");
        }
    }

    // Strip events

    private void thumbStripScrolled() {
        if (!fullPageMode && !changingMode) {
            setThumbPageNumberObservably(thumbStrip.fractionalThumbNumber());
            updateSynopsis();
        }
    }

    private void thumbStripSelected() {
        if (!fullPageMode && !changingMode) {
            setThumbPageNumberObservably(thumbStrip.selectedThumbNumber());
            setFullPageMode(true, true);
        }
    }

    /**
     * Zoomed out, a page set here (a contents pick, a search result) is the page under the strip.
     */
    @Override
    public void setPageNumber(int page, boolean animated) {
        super.setPageNumber(page, animated);
        if (!fullPageMode && !changingMode && page == pageNumber()) {
            setThumbPageNumberObservably(page);
            thumbStrip().scrollToThumbNumber(page, false);
            updateSynopsis();
        }
    }

    // Settings passed to the strip

    @Override
    public void setThumbnailPositionWithTop(float top, float bottom) {
        super.setThumbnailPositionWithTop(top, bottom);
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
            thumbStrip.setNumberOfThumbs(numberOfPages());
        }
        updateSynopsis();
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
            thumbStrip.removeActionForControlEvents(this, "thumbStripScrolled", PPPagedDocThumbnailControl.EVENT_SCROLLED);
            thumbStrip.removeActionForControlEvents(this, "thumbStripSelected", PPPagedDocThumbnailControl.EVENT_THUMB_SELECTED);
            removeFromParent(thumbStrip);
            thumbStrip = null;
        }
        if (synopsisLabel != null) {
            removeFromParent(synopsisLabel);
            synopsisLabel = null;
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

    // Private: the strip and the synopsis, siblings of this control in its parent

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
            if (getParent() instanceof ViewGroup) {
                PPViewUtils.addSubview((ViewGroup) getParent(), thumbStrip, bandFrame(), PPViewUtils.FlexibleWidth);
            }
            layoutThumbStrip();
        }
        return thumbStrip;
    }

    private TextView synopsisLabel() {
        if (synopsisLabel == null && getParent() instanceof ViewGroup) {
            synopsisLabel = new TextView(getContext());
            synopsisLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            synopsisLabel.setTextColor(Color.DKGRAY);
            synopsisLabel.setEllipsize(TextUtils.TruncateAt.END);
            synopsisLabel.setVisibility(GONE);
            PPViewUtils.addSubview((ViewGroup) getParent(), synopsisLabel, synopsisFrame(), PPViewUtils.FlexibleWidth);
        }
        return synopsisLabel;
    }

    private Rect bandFrame() {
        View parent = (View) getParent();
        float parentHeight = parent != null ? parent.getHeight() : getHeight();
        float parentWidth = parent != null ? parent.getWidth() : getWidth();
        return new Rect(0, bandTop * parentHeight, parentWidth, (bandBottom - bandTop) * parentHeight);
    }

    private Rect synopsisFrame() {
        Rect band = bandFrame();
        View parent = (View) getParent();
        float parentHeight = parent != null ? parent.getHeight() : getHeight();
        float top = band.origin.y + band.size.height;
        float margin = 0.05f * band.size.width;
        return new Rect(margin, top, band.size.width - 2 * margin, Math.max(0, parentHeight - top));
    }

    /**
     * The thumbnail is 90% of the band high (the rest is reflection space) with the page's shape.
     */
    private float thumbScaleFactor() {
        float height = getHeight();
        return height > 0 ? 0.9f * bandFrame().size.height / height : 1;
    }

    private float thumbCentreY() {
        Rect band = bandFrame();
        return band.origin.y + 0.45f * band.size.height;
    }

    private void layoutThumbStrip() {
        if (thumbStrip == null || getParent() == null || getHeight() == 0) {
            return;
        }
        Rect band = bandFrame();
        setFrame(thumbStrip, band);
        float thumbHeight = 0.9f * band.size.height;
        thumbStrip.setPageSize(new Size(thumbHeight * getWidth() / getHeight(), band.size.height));
        if (synopsisLabel != null) {
            setFrame(synopsisLabel, synopsisFrame());
        }
    }

    private void updateSynopsis() {
        if (!showSynopsis || fullPageMode || changingMode) {
            if (synopsisLabel != null) {
                synopsisLabel.setVisibility(GONE);
            }
            return;
        }
        TextView label = synopsisLabel();
        if (label == null) {
            return;
        }
        int page = Math.round(thumbPageNumber);
        String text = null;
        if (dataSource() instanceof DocumentExtendedDataSource && page >= 0 && page < numberOfPages()) {
            DocumentExtendedDataSource source = (DocumentExtendedDataSource) dataSource();
            String title = source.titleForPageNumber(page);
            String summary = source.summaryForPageNumber(page);
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(summary)) {
                text = title + "\n" + summary;
            } else {
                text = !TextUtils.isEmpty(title) ? title : summary;
            }
        }
        label.setText(text);
        label.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    // The strip and the label sit in this control's parent, a FrameLayout there: placed by margins.
    private static void setFrame(View view, Rect frame) {
        if (!(view.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            ViewUtils.setViewFrame(view, frame);
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) frame.size.width, (int) frame.size.height);
        params.setMargins((int) frame.origin.x, (int) frame.origin.y, 0, 0);
        view.setLayoutParams(params);
        view.layout((int) frame.origin.x, (int) frame.origin.y, (int) (frame.origin.x + frame.size.width), (int) (frame.origin.y + frame.size.height));
    }

    private static void removeFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
