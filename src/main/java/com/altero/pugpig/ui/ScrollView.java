/*
 * Scroll container that owns one FixedAbsoluteLayout content view and reroutes child add, remove
 * and reorder calls to it, so callers treat the scroll view as holding their views directly.
 * setContentSize sizes and lays out that inner view, which defines the scrollable area. scrollTo
 * can pin one axis to a locked offset and is dropped while onLayout or onSizeChanged run.
 * Detectors registered through addGestureListener see each touch before normal dispatch and can
 * consume it.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

class ScrollView extends ScrollView2D {

    /**
     * Null after destroy; the addView overloads then fall back to super, but the remove, reorder
     * and subview methods need it non-null.
     */
    private FixedAbsoluteLayout contentView;
    /**
     * Lock offsets in scroll coordinates; lockToX and lockToY leave at most one lock flag true,
     * and inLayout is true only inside the layout callbacks.
     */
    private float yLock, xLock;
    private boolean isLockedY, isLockedX, inLayout;

    /**
     * Holds GestureDetector and ScaleGestureDetector objects in registration order;
     * dispatchTouchEvent tells them apart by class.
     */
    private ArrayList gestures = new ArrayList();

    ScrollView(Context context)
    {
        super(context);
        createContentView();
    }

    ScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        createContentView();
    }

    ScrollView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        createContentView();
    }

    /**
     * Calls super so the removal acts on the scroll view itself, since the override below forwards
     * to the content view.
     */
    protected void destroy() {
        if (contentView != null) {
            super.removeViewInLayout(contentView);
            contentView = null;
        }
    }

    /**
     * Called at the end of each onLayout, after inLayout is cleared; empty here.
     */
    public void layoutSubviews() {
    }




    private void createContentView() {
        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Added through super so it becomes the scroll view's own child 0, which getChildAt(0)
        // then fetches.
        super.addView(new FixedAbsoluteLayout(getContext()));

        contentView = (FixedAbsoluteLayout) getChildAt(0);
        contentView.setBackgroundColor(Color.TRANSPARENT);
        contentView.setBackground(null);

    }

    FixedAbsoluteLayout contentView() {
        return contentView;
    }

    /**
     * Forwards to the content view once it exists; before createContentView or after destroy the
     * child goes to the scroll view itself.
     */
    @Override
    public void addView(View child) {
        if (contentView != null) {
            contentView.addView(child);
        } else {
            super.addView(child);
        }
    }

    @Override
    public void addView(View child, int index) {
        if (contentView != null) {
            contentView.addView(child, index);
        } else {
            super.addView(child, index);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (contentView != null) {
            contentView.addView(child, params);
        } else {
            super.addView(child, params);
        }
    }

    @Override
    public void removeViewInLayout(View child) {
        contentView.removeViewInLayout(child);
    }

    @Override
    public void removeAllViews() {
        contentView.removeAllViews();
    }

    @Override
    public void bringChildToFront(View child) {
        contentView.bringChildToFront(child);
    }

    int numberOfSubviews() {
        return contentView.getChildCount();
    }

    View subviewAtIndex(int index) {
        return contentView.getChildAt(index);
    }

    ArrayList<View> subviews() {
        int views = numberOfSubviews();
        ArrayList<View> viewList = new ArrayList<>(views);
        for (int i = 0; i < views; ++i) {
            viewList.add(subviewAtIndex(i));
        }
        return viewList;
    }

    /**
     * Example: after lockToY(99.7F), scrollTo(30, 250) scrolls to (30, 99), as the float lock is
     * truncated.
     */
    @Override
    public void scrollTo(int x, int y) {
        if (isLockedX)
            x = (int)xLock;
        if (isLockedY)
            y = (int)yLock;
        // The call is dropped, not deferred, while a layout callback is running.
        if (!inLayout)
            super.scrollTo(x, y);
    }

    public Size contentSize() {
        return new Size(contentView.getWidth(), contentView.getHeight());
    }

    /**
     * Laying the view out at (0,0) right away makes contentSize report the new size without
     * waiting for the next layout pass.
     */
    public void setContentSize(Size newSize) {

        contentView.setLayoutParams(new FrameLayout.LayoutParams((int) newSize.width, (int) newSize.height));

        contentView.layout(0, 0, (int) newSize.width, (int) newSize.height);

    }

    /**
     * Locking X clears any Y lock, then moves to the locked x while keeping the current y.
     */
    public void lockToX(float x) {
        xLock = x;
        isLockedX = true;
        isLockedY = false;
        setContentOffset(new Point(xLock, contentOffset().y));
    }

    public void lockToY(float y) {
        yLock = y;
        isLockedY = true;
        isLockedX = false;
        setContentOffset(new Point(contentOffset().x, yLock));
    }

    /**
     * Clears both locks without moving the view.
     */
    public void unlock() {
        isLockedX = false;
        isLockedY = false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Scrolls triggered during the parent's layout are ignored; the flag is cleared before
        // layoutSubviews so that hook can scroll.
        inLayout = true;
        super.onLayout(changed, l, t, r, b);
        inLayout = false;
        layoutSubviews();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        inLayout = true;
        super.onSizeChanged(w, h, oldw, oldh);
        inLayout = false;
    }

    public void addGestureListener(GestureDetector.OnGestureListener listener) {
        gestures.add(new GestureDetector(getContext(), listener));
    }

    public void addGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        gestures.add(new ScaleGestureDetector(getContext(), listener));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Detectors run in registration order, and a consumed event reaches neither later
        // detectors nor super. A scale detector consumes only while a scale is in progress, so
        // single-finger moves still reach the scroll view.
        for (Object gesture : gestures) {
            if (GestureDetector.class.isAssignableFrom(gesture.getClass())) {
                if (((GestureDetector) gesture).onTouchEvent(ev)) {
                    return true;
                }
            } else if (ScaleGestureDetector.class.isAssignableFrom(gesture.getClass())) {
                if (((ScaleGestureDetector) gesture).onTouchEvent(ev) && ((ScaleGestureDetector) gesture).isInProgress()) {
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }


}
