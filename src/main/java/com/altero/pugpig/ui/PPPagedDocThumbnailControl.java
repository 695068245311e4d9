/*
 * Shows a horizontally scrolling row of page thumbnails and reports scrolls and taps to registered
 * targets. Thumb n is at rest when contentOffset.x equals n × fullWidth(); fractionalThumbNumber,
 * scrollToThumbNumber, the tap handler and snapToNearestThumb all rely on this mapping. A content
 * view laid over the visible part is reframed on every scroll and gets its images from
 * thumbImageForThumbNumber, which scales them once from the image source's snapshots. When a drag
 * or a fling ends, the strip snaps to the nearest thumb.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.altero.pugpig.panemanagement.DocumentPaneManagement;

import java.util.HashMap;

/**
 * A horizontal strip of page thumbnails, one per page, spaced fullWidth() apart and centred on
 * the thumb being looked at. The images are the page control's snapshots, scaled to pageSize.
 * Sends control event 1 while scrolling and 2 when a thumb is tapped.
 */
public class PPPagedDocThumbnailControl extends ScrollView implements Control {

    /**
     * Event bits for EventManager; the synopsis control listens for both.
     */
    static final int EVENT_SCROLLED = 1;
    static final int EVENT_THUMB_SELECTED = 2;

    private final EventManager eventManager = new EventManager(this);
    /**
     * Scaled thumbs keyed by page number; cleared when the thumb size, count or source changes,
     * and by releaseMemory.
     */
    private final HashMap<Integer, Bitmap> thumbCache = new HashMap<>();
    private PPPagedDocThumbnailContentView thumbContentView;
    private PagedDocControl imageSource;

    private Size pageSize = new Size(0, 0);
    private EdgeInsets pageSeparation = new EdgeInsets(0, 0, 0, 0);
    private boolean showReflection;
    private int numberOfThumbs;
    private int thumbNumber = -1;
    /**
     * Stays -1 until the first tap, which is the only thing that sets it.
     */
    private int selectedThumbNumber = -1;

    public PPPagedDocThumbnailControl(Context context) {
        super(context);
        setup();
    }

    public PPPagedDocThumbnailControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public PPPagedDocThumbnailControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setDecelerationRate(DecelerationRateFast);
        setBackgroundColor(Color.TRANSPARENT);

        thumbContentView = new PPPagedDocThumbnailContentView(getContext());
        thumbContentView.setControl(this);
        thumbContentView.setBackgroundColor(Color.TRANSPARENT);
        addView(thumbContentView);

        setDelegate(new ScrollViewDelegate() {
            @Override
            public void scrollViewDidScroll(ScrollView scrollView) {
                // Each scrolled frame moves the content view over the new visible area before the
                // event goes out.
                redraw();
                sendActionsForControlEvents(EVENT_SCROLLED);
            }

            @Override
            public void scrollViewWillBeginDragging(ScrollView scrollView) {
            }

            @Override
            public void scrollViewDidEndDragging(ScrollView scrollView, boolean willDecelerate) {
                // A drag that turns into a fling snaps when the fling ends instead.
                if (!willDecelerate) {
                    snapToNearestThumb();
                }
            }

            @Override
            public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
            }

            @Override
            public void scrollViewDidEndDecelerating(ScrollView scrollView) {
                snapToNearestThumb();
            }
        });

        addGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                float pitch = fullWidth();
                if (pitch <= 0) {
                    return false;
                }
                // The tapped position in strip coordinates, measured from the first thumb.
                float x = contentOffset().x + e.getX() - leftHorizontalPadding() + pageSeparation.left;
                // With a 600 px strip, a 400 px page and no separation, the pitch is 400 and the
                // padding 100. A tap at 150 with offset 800 gives 800 + 150 - 100 = 850, and
                // floor(850 / 400) is thumb 2.
                int thumb = (int) Math.floor(x / pitch);
                if (thumb >= 0 && thumb < numberOfThumbs) {
                    selectedThumbNumber = thumb;
                    scrollToThumbNumber(thumb, true);
                    sendActionsForControlEvents(EVENT_THUMB_SELECTED);
                    return true;
                }
                return false;
            }
        });
    }

    // Geometry read by the content view

    public Size pageSize() {
        return pageSize;
    }

    public void setPageSize(Size size) {
        // The thumb is read before the pitch changes so that refreshContentSize can put it back at
        // the new offset.
        float thumb = fractionalThumbNumber();
        pageSize = new Size(size);
        thumbCache.clear();
        refreshContentSize(thumb);
    }

    /**
     * The padding before the first thumb, so that a thumb scrolled into place sits in the middle.
     */
    public float leftHorizontalPadding() {
        // A 600 px strip with a 400 px page and no separation gives 100.
        return getWidth() / 2.0f - pageSize.width / 2.0f + pageSeparation.left;
    }

    public EdgeInsets pageSeparation() {
        return pageSeparation;
    }

    /**
     * Negative insets widen the gap between thumbs, as with UIKit edge insets.
     */
    public void setPageSeparation(EdgeInsets insets) {
        float thumb = fractionalThumbNumber();
        pageSeparation = insets;
        refreshContentSize(thumb);
    }

    /**
     * The thumb pitch: the page width plus the separation on both sides.
     */
    public float fullWidth() {
        // A 400 px page with left and right insets of -10 gives a pitch of 420.
        return pageSize.width - pageSeparation.left - pageSeparation.right;
    }

    public int numberOfThumbs() {
        return numberOfThumbs;
    }

    public void setNumberOfThumbs(int count) {
        numberOfThumbs = count;
        thumbCache.clear();
        refreshContentSize();
    }

    /**
     * The thumb left out of the strip because the live page is drawn over it; -1 for none.
     */
    public int thumbNumber() {
        return thumbNumber;
    }

    public void setThumbNumber(int thumb) {
        thumbNumber = thumb;
        redraw();
    }

    public int selectedThumbNumber() {
        return selectedThumbNumber;
    }

    public boolean showReflection() {
        return showReflection;
    }

    public void setShowReflection(boolean show) {
        showReflection = show;
        redraw();
    }

    /**
     * The control whose snapshots are shown.
     */
    public void setImageSource(PagedDocControl control) {
        imageSource = control;
        thumbCache.clear();
        redraw();
    }

    /**
     * The page's snapshot scaled to the thumb size, or null while there is none.
     */
    public Bitmap thumbImageForThumbNumber(int thumb) {
        Bitmap cached = thumbCache.get(thumb);
        if (cached != null) {
            return cached;
        }
        // Nothing is cached here, so a later call tries again once a snapshot exists.
        if (imageSource == null || imageSource.paneManager() == null || imageSource.imageStore() == null) {
            return null;
        }
        DocumentPaneManagement paneManager = imageSource.paneManager();
        int orientation = imageSource.currentOrientation;
        Bitmap snapshot = paneManager.snapshotForPaneNumber(paneManager.paneForPageNumber(thumb, orientation), orientation, 0);
        int width = (int) pageSize.width;
        // The image takes 90% of the thumb height, leaving the rest below it.
        int height = (int) (0.9f * pageSize.height);
        if (snapshot == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap thumbImage = Bitmap.createScaledBitmap(snapshot, width, height, true);
        thumbCache.put(thumb, thumbImage);
        return thumbImage;
    }

    /**
     * The thumb under the middle of the strip; a whole number when the strip rests on a thumb (the
     * offset is whole pixels, within one of the thumb's place).
     */
    public float fractionalThumbNumber() {
        float pitch = fullWidth();
        if (pitch <= 0) {
            return 0;
        }
        int thumb = Math.round(contentOffset().x / pitch);
        // With pitch 400, an offset of 799.5 gives 2 and an offset of 900 gives 2.25.
        return Math.abs(thumb * pitch - contentOffset().x) < 1 ? thumb : contentOffset().x / pitch;
    }

    public void scrollToThumbNumber(float thumb, boolean animated) {
        // A jump ends any scroll still running (a tap's), which would otherwise carry the strip on when next drawn.
        if (!animated) {
            mScroller.abortAnimation();
        }
        setContentOffset(new Point(thumb * fullWidth(), 0), animated);
        redraw();
    }

    public void releaseMemory() {
        thumbCache.clear();
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        refreshContentSize();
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
        eventManager.sendActionsForControlEvents(events, this);
    }

    // Private

    private void refreshContentSize() {
        refreshContentSize(fractionalThumbNumber());
    }

    private void refreshContentSize(float thumb) {
        if (contentView() == null || getWidth() == 0) {
            return;
        }
        // One strip width plus one pitch for each thumb after the first: a 600 px strip with 5
        // thumbs at pitch 400 gives 2200, so the last thumb centres at offset 1600.
        float width = getWidth() + Math.max(0, numberOfThumbs - 1) * fullWidth();
        setContentSize(new Size(width, getHeight()));
        // Stays on the same thumb without ending a scroll still running (a layout comes with each scrolled frame).
        setContentOffset(new Point(thumb * fullWidth(), 0));
        redraw();
    }

    private void snapToNearestThumb() {
        int thumb = Math.round(fractionalThumbNumber());
        // Only an offset a pixel or more away starts an animated scroll, so a strip at rest does
        // not start a new one.
        if (Math.abs(thumb * fullWidth() - contentOffset().x) >= 1) {
            scrollToThumbNumber(thumb, true);
        }
    }

    /**
     * The content view covers the visible part of the strip and is redrawn as it scrolls.
     */
    private void redraw() {
        if (thumbContentView == null || contentView() == null) {
            return;
        }
        // The content view sits at the scroll offset at the strip's own size, so it covers just
        // the visible area.
        ViewUtils.setViewFrame(thumbContentView, new Rect(contentOffset().x, 0, getWidth(), getHeight()));
        thumbContentView.invalidate();
    }
}
