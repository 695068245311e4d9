/*
 * Scrolls a single child view in both directions in response to touch, and on release either
 * flings, snaps to a grid of view-sized panes or simply stops, depending on the chosen behaviour.
 * Touches pass through onInterceptTouchEvent and onTouchEvent into the down, move and up handlers,
 * which move the content with scrollBy. When direction locking is enabled, a gesture is confined
 * to the axis that dominated its first real move. A Scroller drives the animations and is advanced
 * from computeScroll, and scrollTo clamps every offset to the child's bounds. The scroll phase
 * (not scrolling, dragging, finishing with animation) is shared by all of these paths and, after
 * construction, changes only in stateTransitionToScrollPhase, which also fires the delegate
 * callbacks.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Scroller;

// A single-child container that scrolls in both directions, with optional flinging or snapping to panes.
public class ScrollView2D extends FrameLayout {
    /**
     * These are values for setDecelerationRate, which sets the Scroller's friction. The fast rate
     * is four times the platform default, so a fling slows to a stop sooner.
     */
    public static final float DecelerationRateNormal = ViewConfiguration.getScrollFriction();
    public static final float DecelerationRateFast = DecelerationRateNormal * 4;
    /**
     * When false, onInterceptTouchEvent returns false at once, so this view never takes a gesture
     * away from its child and scrolls only on events that reach onTouchEvent.
     */
    public boolean interceptTouches = true;
    protected Scroller mScroller;
    /**
     * Time of the last smoothScrollBy call. A call that comes within ANIMATED_SCROLL_GAP_MILLIS of
     * it jumps to the target instead of animating.
     */
    private long mLastScrollTimeMillis;
    private static final int ANIMATED_SCROLL_GAP_MILLIS = 250;
    private static float baseScrollerDeceleration;
    /**
     * Null between gestures. It is created lazily on the first tracked event and recycled when a
     * drag ends.
     */
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinimumVelocity;
    /**
     * Last touch position in view coordinates. A move delta is computed as last minus current, so
     * a finger moving left gives a positive deltaX and increases scrollX.
     */
    private int mLastMotionX;
    private int mLastMotionY;
    private boolean mScrollDirectionLockingEnabled;
    private ScrollViewBehaviourAfterUserInteraction mScrollViewBehaviourAfterUserInteraction;
    /**
     * Set on the first move past the touch slop in a gesture, and reset to NONE when the phase
     * returns to NOT_SCROLLING.
     */
    private ScrollDirection mCurrentScrollDirection;
    private ScrollPhase mCurrentScrollPhase;
    /**
     * Touch position where the current drag began. Snapping compares it with the last position to
     * decide whether an axis really moved.
     */
    private int mDragStartX;
    private int mDragStartY;
    private ScrollViewDelegate delegate;

    public ScrollView2D(final Context context) {
        super(context);
        initScrollView2D();
    }

    public ScrollView2D(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initScrollView2D();
    }

    public ScrollView2D(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initScrollView2D();
    }

    /**
     * The strength ramps linearly from 0 to 1 as the scroll offset grows through the fading-edge
     * length. For example, a length of 40 and a scrollY of 10 give 0.25.
     */
    protected float getTopFadingEdgeStrength() {
        if (this.getChildCount() == 0) {
            return 0.0f;
        }
        final int length = this.getVerticalFadingEdgeLength();
        final int scrollY = this.getScrollY();
        if (scrollY < length) {
            return scrollY / (float)length;
        }
        return 1.0f;
    }

    /**
     * span is the number of child pixels still hidden below the padded bottom edge. For example,
     * child bottom 1000, scrollY 480, height 520 and bottom padding 20 give span 0 and no fade.
     */
    protected float getBottomFadingEdgeStrength() {
        if (this.getChildCount() == 0) {
            return 0.0f;
        }
        final int length = this.getVerticalFadingEdgeLength();
        final int drawBottom = this.getHeight() - this.getPaddingBottom();
        final int span = this.getChildAt(0).getBottom() - this.getScrollY() - drawBottom;
        if (span < length) {
            return span / (float)length;
        }
        return 1.0f;
    }

    /**
     * Same ramp as the top edge, driven by scrollX and the horizontal fading-edge length.
     */
    protected float getLeftFadingEdgeStrength() {
        if (this.getChildCount() == 0) {
            return 0.0f;
        }
        final int length = this.getHorizontalFadingEdgeLength();
        final int scrollX = this.getScrollX();
        if (scrollX < length) {
            return scrollX / (float)length;
        }
        return 1.0f;
    }

    /**
     * span is the number of child pixels hidden past the padded right edge. The fade reaches full
     * strength once that is at least the edge length.
     */
    protected float getRightFadingEdgeStrength() {
        if (this.getChildCount() == 0) {
            return 0.0f;
        }
        final int length = this.getHorizontalFadingEdgeLength();
        final int drawRight = this.getWidth() - this.getPaddingRight();
        final int span = this.getChildAt(0).getRight() - this.getScrollX() - drawRight;
        if (span < length) {
            return span / (float)length;
        }
        return 1.0f;
    }

    /**
     * Reads the touch slop and the minimum fling velocity, scaled for the screen density, and
     * creates the Scroller. It starts out not scrolling with no direction, locking enabled and
     * FLING on release. setWillNotDraw(false) keeps this container from being skipped when
     * drawing.
     */
    private void initScrollView2D() {
        final ViewConfiguration configuration = ViewConfiguration.get(this.getContext());
        this.mTouchSlop = configuration.getScaledTouchSlop();
        this.mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        this.mScroller = new Scroller(this.getContext());
        this.mCurrentScrollDirection = ScrollDirection.NONE;
        this.mCurrentScrollPhase = ScrollPhase.NOT_SCROLLING;
        this.setFocusable(true);
        this.setDescendantFocusability(262144);
        this.setWillNotDraw(false);
        this.setScrollDirectionLockingEnabled(true);
        this.setScrollViewBehaviourAfterUserInteraction(ScrollViewBehaviourAfterUserInteraction.FLING);
    }

    /**
     * Each addView overload throws once a child exists, because all the scroll and clamp
     * arithmetic reads getChildAt(0) as the whole content.
     */
    public void addView(final View view) {
        if (this.getChildCount() > 0) {
            throw new IllegalStateException("ScrollView2D can host only one direct child");
        }
        super.addView(view);
    }

    public void addView(final View view, final int n) {
        if (this.getChildCount() > 0) {
            throw new IllegalStateException("ScrollView2D can host only one direct child");
        }
        super.addView(view, n);
    }

    public void addView(final View view, final ViewGroup.LayoutParams layoutParams) {
        if (this.getChildCount() > 0) {
            throw new IllegalStateException("ScrollView2D can host only one direct child");
        }
        super.addView(view, layoutParams);
    }

    public void addView(final View view, final int n, final ViewGroup.LayoutParams layoutParams) {
        if (this.getChildCount() > 0) {
            throw new IllegalStateException("ScrollView2D can host only one direct child");
        }
        super.addView(view, n, layoutParams);
    }

    /**
     * Returns null while no child has been added.
     */
    public View getContentView() {
        return this.getChildAt(0);
    }

    /**
     * True when the child plus padding exceeds the view in either dimension. For example, a view
     * height of 800 with a child height of 900 and no padding gives true.
     */
    public boolean canScroll() {
        boolean b = false;
        final View child = this.getChildAt(0);
        if (child != null) {
            final int height = child.getHeight();
            final int width = child.getWidth();
            if (this.getHeight() < height + this.getPaddingTop() + this.getPaddingBottom() ||
                    this.getWidth() < width + this.getPaddingLeft() + this.getPaddingRight()) {
                b = true;
            }
        }
        return b;
    }

    private boolean canScrollVertically() {
        boolean b = false;
        final View child = this.getChildAt(0);
        if (child != null) {
            final int width = child.getWidth();
            if (this.getWidth() < width + this.getPaddingLeft() + this.getPaddingRight()) {
                b = true;
            }
        }
        return b;
    }

    /**
     * The range minus the extent is the largest offset. A zero range reports no scrolling. The
     * forward check uses maxScrollOffset - 1, so the last pixel counts as the end.
     */
    public boolean canScrollHorizontally(final int direction) {
        final int scrollOffset = this.computeHorizontalScrollOffset();
        final int maxScrollOffset = this.computeHorizontalScrollRange() - this.computeHorizontalScrollExtent();
        return maxScrollOffset != 0 && ((direction < 0) ? (scrollOffset > 0) : (scrollOffset < maxScrollOffset - 1));
    }

    /**
     * Same rule as canScrollHorizontally on the vertical axis. For example, a range of 1200 and an
     * extent of 800 give a maximum of 400, so at offset 399 a forward scroll already reports
     * false.
     */
    public boolean canScrollVertically(final int direction) {
        final int scrollOffset = this.computeVerticalScrollOffset();
        final int maxScrollOffset = this.computeVerticalScrollRange() - this.computeVerticalScrollExtent();
        return maxScrollOffset != 0 && ((direction < 0) ? (scrollOffset > 0) : (scrollOffset < maxScrollOffset - 1));
    }

    /**
     * Decides whether to take the gesture from the child. Once the phase has left NOT_SCROLLING, a
     * move is taken at once. Otherwise the event is examined only if this view can scroll.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!interceptTouches) {
            return false;
        }

        int action = event.getAction();
        if ((action == MotionEvent.ACTION_MOVE) && (isDragging())) {
            return true;
        }
        // Goes on only if there is room to scroll forward from the origin, or the content is
        // already offset on either axis. Otherwise every event stays with the child.
        if ((getScrollY() == 0 && canScrollVertically(1) || getScrollY() != 0) ||
                (getScrollX() == 0 && canScrollHorizontally(1) || getScrollX() != 0)) {
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE: {
                    int x = (int) event.getX();
                    int absdx = Math.abs(mLastMotionX - x);
                    int y = (int) event.getY();
                    int absdy = Math.abs(mLastMotionY - y);
                    // The gesture is claimed when the dominant axis moved past the slop and can
                    // scroll in the sign of its delta. For example, last x 100 and current x 70
                    // give a delta of 30, which checks forward horizontal room. Start and last
                    // positions are then reset here so scrolling begins from this point, and the
                    // parent is told not to intercept.
                    if ((absdx > absdy && absdx > mTouchSlop && canScrollHorizontally(mLastMotionX - x)) ||
                        (absdy > absdx && absdy > mTouchSlop && canScrollVertically(mLastMotionY - y))) {
                        stateTransitionToScrollPhase(ScrollPhase.USER_DRAGS);
                        mDragStartX = mLastMotionX = x;
                        mDragStartY = mLastMotionY = y;
                        initVelocityTrackerIfNotExists();
                        mVelocityTracker.addMovement(event);
                        final ViewParent parent = this.getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                break;

                // The down position is recorded and a fresh tracker is started. If the Scroller is
                // still animating, the touch catches the moving content: the drag phase begins and
                // the gesture is intercepted.
                case MotionEvent.ACTION_DOWN: {
                    final int x = (int) event.getX();
                    final int y = (int) event.getY();
                    if (inChild(x, y)) {
                        mLastMotionX = x;
                        mLastMotionY = y;
                        initOrResetVelocityTracker();
                        mVelocityTracker.addMovement(event);

                        if (!mScroller.isFinished()) {
                            stateTransitionToScrollPhase(ScrollPhase.USER_DRAGS);
                            return true;
                        }
                        return false;
                    }
                    else {
                        // A down outside the child ends any current phase the way a cancel does.
                        handleActionCancelledEvent(event);
                        recycleVelocityTracker();
                        return isDragging();
                    }
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // The raw action is compared here, so UP runs the release logic (fling or
                    // snap), while CANCEL goes through handleActionCancelledEvent, which does the
                    // same.
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        handleActionUpEvent(event);
                    }
                    else {//ACTION_CANCEL
                        handleActionCancelledEvent(event);
                    }
                    recycleVelocityTracker();
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    break;
            }
            // True once the phase has left NOT_SCROLLING, which diverts the rest of the gesture to
            // onTouchEvent.
            return isDragging();
        } else {
            return false;
        }
    }

    /**
     * Every event is added to the tracker before dispatch, so the up event's position counts
     * toward the fling velocity.
     */
    public boolean onTouchEvent(MotionEvent event) {
        initVelocityTrackerIfNotExists();
        mVelocityTracker.addMovement(event);
        return handleInterceptedMotionEvent(event);
    }

    /**
    * Dispatches a motion event to the matching down, move, up or cancel handler.
    */
    public boolean handleInterceptedMotionEvent(MotionEvent event) {
        // The raw action is switched on, so secondary-pointer actions fall through and return true
        // without moving anything.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return handleActionDownEvent(event);

            case MotionEvent.ACTION_MOVE:
                return handleActionMoveEvent(event);

            case MotionEvent.ACTION_UP:
                return handleActionUpEvent(event);

            case MotionEvent.ACTION_CANCEL:
                return handleActionCancelledEvent(event);
        }
        return true;
    }

    /**
     * Recycling here means the next gesture always starts with a new tracker.
     */
    private void trackDragEnd(MotionEvent event) {
        recycleVelocityTracker();
    }

    /**
     * Returns true so the rest of the gesture keeps arriving here. If a fling or snap is still
     * running, the phase moves to USER_DRAGS first, so the delegate hears that decelerating ended
     * and dragging began. The animation is then aborted, leaving the content where it is.
     */
    private boolean handleActionDownEvent(MotionEvent event) {
        if (this.getChildCount() == 0) {
            return false;
        }

        if (!mScroller.isFinished()) {
            stateTransitionToScrollPhase(ScrollPhase.USER_DRAGS);
        }

        if (isDragging()) {
            final ViewParent parent = this.getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }

        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }

        mDragStartX = mLastMotionX = (int) event.getX();
        mDragStartY = mLastMotionY = (int) event.getY();
        return true;
    }

    private boolean handleActionMoveEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        int deltaX = mLastMotionX - x;
        int deltaY = mLastMotionY - y;

        // Until a drag has started, moves under the slop on both axes are ignored without updating
        // the last position, so small moves add up. With a slop of 8, moves of 5 and then 5 more
        // scroll 10 at once.
        if (mCurrentScrollPhase == ScrollPhase.NOT_SCROLLING) {
            if (Math.abs(deltaX) < mTouchSlop && Math.abs(deltaY) < mTouchSlop) {
                return false;
            }
        }

        // The direction is fixed by the first move that gets here, and the locks below depend on
        // it.
        computeCurrentScrollDirection(deltaX, deltaY);

        if (!isHorizontalScrollDirectionLocked()) {
            // Backward moves are left to scrollTo's clamp at zero. Forward moves are capped by the
            // child width still beyond the padded right edge. For example, child right 1500,
            // scrollX 900 and width 600 leave 0, so deltaX becomes 0.
            if (deltaX < 0) {
                if (getScrollX() < 0) {
                    deltaX = 0;
                }
            } else if (deltaX > 0) {
                final int availableXToScroll = getChildAt(0).getRight() - getScrollX() - (getWidth() - getPaddingRight());
                if (availableXToScroll > 0) {
                    deltaX = Math.min(availableXToScroll, deltaX);
                } else {
                    deltaX = 0;
                }
            }
        } else {
            deltaX = 0;
        }

        if (!isVerticalScrollDirectionLocked()) {
            // Same capping on the vertical axis, using the child's bottom edge and the bottom
            // padding.
            if (deltaY < 0) {
                if (getScrollY() < 0) {
                    deltaY = 0;
                }
            } else if (deltaY > 0) {
                final int availableYToScroll = getChildAt(0).getBottom() - getScrollY() - (getHeight() - getPaddingBottom());
                if (availableYToScroll > 0) {
                    deltaY = Math.min(availableYToScroll, deltaY);
                } else {
                    deltaY = 0;
                }
            }
        } else {
            deltaY = 0;
        }

        // scrollBy goes through scrollTo, so the final offset is clamped again.
        if (deltaY != 0 || deltaX != 0) {
            stateTransitionToScrollPhase(ScrollPhase.USER_DRAGS);
            scrollBy(deltaX, deltaY);
        }

        // The last position is updated even when a delta was capped to zero, so finger motion past
        // an edge is dropped rather than saved up.
        mLastMotionX = (int) event.getX();
        mLastMotionY = (int) event.getY();
        return false;
    }

    /**
     * In SNAP_TO_PANE, a started snap enters FINISHING_WITH_ANIMATION, and computeScroll ends it
     * later. A drag with nothing to snap passes through FINISHING_WITH_ANIMATION straight to
     * NOT_SCROLLING, so the delegate still gets end-dragging, begin-decelerating and
     * end-decelerating in order. FLING acts only on a real drag. NONE just ends the drag.
     */
    private boolean handleActionUpEvent(MotionEvent event) {
        switch (getScrollViewBehaviourAfterUserInteraction()) {
            case SNAP_TO_PANE:
                final boolean snappedToPane = this.finishWithSnapToPane();
                if(snappedToPane || mCurrentScrollPhase == ScrollPhase.USER_DRAGS) {
                    stateTransitionToScrollPhase(ScrollPhase.FINISHING_WITH_ANIMATION);
                    if(!snappedToPane) {
                        stateTransitionToScrollPhase(ScrollPhase.NOT_SCROLLING);
                    }
                }
                break;

            case FLING:
                if(mCurrentScrollPhase == ScrollPhase.USER_DRAGS) {
                    final boolean flinged = this.finishWithFling();
                    if (flinged || mCurrentScrollPhase == ScrollPhase.USER_DRAGS) {
                        stateTransitionToScrollPhase(ScrollPhase.FINISHING_WITH_ANIMATION);
                        if (!flinged) {
                            stateTransitionToScrollPhase(ScrollPhase.NOT_SCROLLING);
                        }
                    }
                }
                break;

            default:
                if(mCurrentScrollPhase == ScrollPhase.USER_DRAGS) {
                    stateTransitionToScrollPhase(ScrollPhase.NOT_SCROLLING);
                }
        }
        trackDragEnd(event);
        return false;
    }

    /**
     * A cancel is handled exactly like a release, so it can still start a fling or a snap.
     */
    private boolean handleActionCancelledEvent(MotionEvent event) {
        handleActionUpEvent(event);
        return false;
    }

    /**
     * Velocity is in pixels per second. The sum of both axis speeds must exceed the minimum fling
     * velocity. A locked axis is zeroed, and the values are negated because a finger moving up
     * (negative y velocity) must increase scrollY. For example, -2000 becomes a fling of +2000.
     * Returns false when both axes end up zero.
     */
    private boolean finishWithFling() {
        mVelocityTracker.computeCurrentVelocity(1000);

        int velocityX = (int) mVelocityTracker.getXVelocity();
        int velocityY = (int) mVelocityTracker.getYVelocity();

        if ((Math.abs(velocityX) + Math.abs(velocityY) > mMinimumVelocity) && getChildCount() > 0) {
            if (isHorizontalScrollDirectionLocked()) {
                velocityX = 0;
            } else if (isVerticalScrollDirectionLocked()) {
                velocityY = 0;
            }
            this.fling(-velocityX, -velocityY);
            if(velocityX == 0 && velocityY == 0) return false;
            else return true;
        } else
            return false;
    }

    /**
     * For each axis, an axis that is locked or moved no more than the slop rounds to the nearest
     * pane: with width 1000, scrollX 1499 gives (500+1499)/1000 = 1, so 1000, and 1500 gives 2000.
     * A fast move floors to the pane start and adds one pane when moving forward with room left:
     * scrollX 1300 with vX -900 gives 2000, and with +900 gives 1000. A slow move rounds to the
     * nearest pane.
     */
    private boolean finishWithSnapToPane() {
        int deltaX = mDragStartX - mLastMotionX;
        int deltaY = mDragStartY - mLastMotionY;

        int currentScrollX = getScrollX();
        int currentScrollY = getScrollY();

        int velocityX = 0, velocityY = 0;
        if(mVelocityTracker != null) {
            mVelocityTracker.computeCurrentVelocity(1000);
            velocityX = (int) mVelocityTracker.getXVelocity();
            velocityY = (int) mVelocityTracker.getYVelocity();
        }

        int widthOfView = getWidth();
        int currentPageIndexX;
        int heightOfView = getHeight();
        int currentPageIndexY;
        int targetPaneOffsetX = currentScrollX;
        int targetPaneOffsetY = currentScrollY;
        if (isHorizontalScrollDirectionLocked() || Math.abs(deltaX) <= mTouchSlop) {
            currentPageIndexX = (widthOfView / 2 + currentScrollX) / widthOfView;
            targetPaneOffsetX = currentPageIndexX * widthOfView;
        }
        else {
            if (Math.abs(velocityX) > mMinimumVelocity) {
                targetPaneOffsetX = (currentScrollX / widthOfView) * widthOfView;
                if (canScrollHorizontally(1) && velocityX < 0) {
                    targetPaneOffsetX += widthOfView;
                }
            }
            else {
                currentPageIndexX = (widthOfView / 2 + currentScrollX) / widthOfView;
                targetPaneOffsetX = currentPageIndexX * widthOfView;
            }
        }
        if (isVerticalScrollDirectionLocked() || Math.abs(deltaY) <= mTouchSlop) {
            currentPageIndexY = (heightOfView / 2 + currentScrollY) / heightOfView;
            targetPaneOffsetY = currentPageIndexY * heightOfView;
        }
        else {
            if (Math.abs(velocityY) > mMinimumVelocity) {
                targetPaneOffsetY = (currentScrollY / heightOfView) * heightOfView;
                if (canScrollVertically(1) && velocityY < 0) {
                    targetPaneOffsetY += heightOfView;
                }
            }
            else {
                currentPageIndexY = (heightOfView / 2 + currentScrollY) / heightOfView;
                targetPaneOffsetY = currentPageIndexY * heightOfView;
            }
        }

        // Returns true only when a snap animation was started. An offset already on a pane
        // boundary returns false.
        boolean targetPaneOffsetChanged = (currentScrollX != targetPaneOffsetX || currentScrollY != targetPaneOffsetY);
        if (targetPaneOffsetChanged) {
            smoothScrollTo(targetPaneOffsetX, targetPaneOffsetY);
            return true;
        }
        return false;
    }

    /**
     * The direction is chosen only once per gesture, and ties go to vertical. For example, dx 5
     * and dy 5 give VERTICAL.
     */
    private void computeCurrentScrollDirection(int deltaX, int deltaY) {
        if (mCurrentScrollDirection == ScrollDirection.NONE) {
            mCurrentScrollDirection = ScrollDirection.VERTICAL;
            if(Math.abs(deltaX) > Math.abs(deltaY)) {
                mCurrentScrollDirection = ScrollDirection.HORIZONTAL;
            }
        }
    }

    /**
     * Each axis accepts its two focus constants and ignores any other value. Top or left scrolls
     * back to 0. Bottom or right targets the child's far edge minus the view size, without
     * padding. For example, child bottom 3000, height 800 and scrollY 500 give dy 1700, for a
     * target of 2200. Returns whether any movement was requested.
     */
    public boolean fullScroll(int verticalDirection, int horizontalDirection) {
        int dx = 0;
        int dy = 0;
        switch (verticalDirection) {
            case FOCUS_UP:
                dy = -this.getScrollY();
                break;
            case FOCUS_DOWN: {
                final int count = this.getChildCount();
                if (count > 0) {
                    dy = this.getChildAt(count - 1).getBottom();
                    dy = dy - this.getHeight() - this.getScrollY();
                    break;
                }
                break;
            }
        }
        switch (horizontalDirection) {
            case FOCUS_LEFT:
                dx = -this.getScrollX();
                break;
            case FOCUS_RIGHT: {
                final int count = this.getChildCount();
                if (count > 0) {
                    dx = this.getChildAt(count - 1).getRight();
                    dx = dx - this.getWidth() - this.getScrollX();
                    break;
                }
                break;
            }
        }
        final boolean scrolled = dx != 0 || dy != 0;
        if (scrolled) {
            this.doScroll(dx, dy);
        }
        return scrolled;
    }

    private void doScroll(final int dx, final int dy) {
        if (dx != 0 || dy != 0) {
            this.smoothScrollBy(dx, dy);
        }
    }

    /**
     * Animates with the Scroller's default duration, unless the previous call was under 250 ms
     * ago. In that case any running animation is aborted and the offset jumps, so rapid repeated
     * calls land at once. invalidate leads to computeScroll, which steps and clamps the animation.
     */
    public final void smoothScrollBy(final int x, final int y) {
        if (AnimationUtils.currentAnimationTimeMillis() - this.mLastScrollTimeMillis > ANIMATED_SCROLL_GAP_MILLIS) {
            this.mScroller.startScroll(this.getScrollX(), this.getScrollY(), x, y);
            this.invalidate();
        } else {
            if (!this.mScroller.isFinished()) {
                this.mScroller.abortAnimation();
            }
            this.scrollBy(x, y);
        }
        this.mLastScrollTimeMillis = AnimationUtils.currentAnimationTimeMillis();
    }

    /**
     * Converts the absolute target into a delta from the current offset.
     */
    public final void smoothScrollTo(final int x, final int y) {
        this.smoothScrollBy(x - this.getScrollX(), y - this.getScrollY());
    }

    public void setDecelerationRate(float rate) {
        this.mScroller.setFriction(rate);
    }

    /**
     * The child's bottom is the scroll range. Together with the default extent (the view height),
     * it gives the maximum offset used by canScrollVertically.
     */
    protected int computeVerticalScrollRange() {
        return this.getChildCount() == 0 ? this.getHeight() : this.getChildAt(0).getBottom();
    }

    protected int computeHorizontalScrollRange() {
        return this.getChildCount() == 0 ? this.getWidth() : this.getChildAt(0).getRight();
    }

    protected boolean onRequestFocusInDescendants(final int n, final Rect rect) {
        // Reports focus as taken without passing the request on to the child.
        return true;
    }

    @Override
    protected void measureChild(final View child, final int parentWidthMeasureSpec, final int parentHeightMeasureSpec) {
        final ViewGroup.LayoutParams lp = child.getLayoutParams();
        // The width comes from the parent spec less the horizontal padding and the child's layout
        // width. The height is unspecified, so the child may be as tall as it likes.
        child.measure(getChildMeasureSpec(parentWidthMeasureSpec, this.getPaddingLeft() + this.getPaddingRight(), lp.width), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void measureChildWithMargins(final View child, final int parentWidthMeasureSpec, final int widthUsed, final int parentHeightMeasureSpec, final int heightUsed) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        // FrameLayout measures its children through this method. Both dimensions are unspecified,
        // with the margins as size hints, so the child picks its own size and may exceed this view
        // in both directions.
        child.measure(MeasureSpec.makeMeasureSpec(lp.leftMargin + lp.rightMargin, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin, MeasureSpec.UNSPECIFIED));
    }

    /**
     * Called while drawing. While the Scroller is running, each step clamps its position to the
     * child's bounds, and postInvalidate requests the next frame. Once the Scroller is finished
     * during FINISHING_WITH_ANIMATION, the phase returns to NOT_SCROLLING, which tells the
     * delegate that decelerating ended.
     */
    public void computeScroll() {
        final int scrollX = getScrollX();
        final int scrollY = getScrollY();
        if (this.mScroller.computeScrollOffset()) {
            final int x = mScroller.getCurrX();
            final int y = mScroller.getCurrY();

            if (getChildCount() > 0) {
                final View child = getChildAt(0);
                scrollTo(clamp(x, getWidth() - getPaddingRight() - getPaddingLeft(), child.getWidth()),
                        clamp(y, getHeight() - getPaddingBottom() - getPaddingTop(), child.getHeight()));
            } else {
                scrollTo(x, y);
            }

            this.postInvalidate();
        }
        else if (mCurrentScrollPhase == ScrollPhase.FINISHING_WITH_ANIMATION && mScroller.isFinished()) {
            stateTransitionToScrollPhase(ScrollPhase.NOT_SCROLLING);
        }

        // If this step did not move the view and the view already sits at the Scroller's final
        // point, the animation is aborted so a later computeScroll sees it finished.
        if (scrollX == getScrollX() && scrollY == getScrollY() && !mScroller.isFinished()) {
            final int x2 = mScroller.getFinalX(), y2 = mScroller.getFinalY();
            if (scrollX == x2) {
                if (scrollY == y2) {
                    mScroller.abortAnimation();
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // In snap mode, the pane index is kept across the resize. For example, oldw 1000 and
        // scrollX 2000 with a new w of 800 give 1600. A zero old size, as on the first layout, is
        // skipped so nothing is divided by zero.
        if (getScrollViewBehaviourAfterUserInteraction() == ScrollViewBehaviourAfterUserInteraction.SNAP_TO_PANE) {
            if (oldw != 0 && oldh != 0) {
                scrollTo((getScrollX() / oldw) * w, (getScrollY() / oldh) * h);
            }
        } else {
            // Scrolling to the current offset re-applies the clamp against the new size.
            scrollTo(getScrollX(), getScrollY());
        }
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The delegate is notified before the superclass handles the change.
        if(delegate != null)
            delegate.scrollViewDidScroll((ScrollView) this);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void fling(final int velocityX, final int velocityY) {
        if (this.getChildCount() > 0) {
            int height = this.getHeight() - this.getPaddingBottom() - this.getPaddingTop();
            int bottom = this.getChildAt(0).getHeight();
            int width = this.getWidth() - this.getPaddingRight() - this.getPaddingLeft();
            int right = this.getChildAt(0).getWidth();
            // Bounds run from 0 to the child size minus the padded view size. For example, a child
            // width of 3000 and an inner width of 1000 allow a maxX of 2000.
            this.mScroller.fling(this.getScrollX(), this.getScrollY(), velocityX, velocityY, 0, right - width, 0, bottom - height);
            this.invalidate();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Does nothing with no child or an unchanged clamped offset. A programmatic move from
        // NOT_SCROLLING with a delegate set enters FINISHING_WITH_ANIMATION, which a later
        // computeScroll ends once the Scroller is finished.
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            x = clamp(x, getWidth() - getPaddingRight() - getPaddingLeft(), child.getWidth());
            y = clamp(y, getHeight() - getPaddingBottom() - getPaddingTop(), child.getHeight());
            if (x != getScrollX() || y != getScrollY()) {
                super.scrollTo(x, y);
                if (mCurrentScrollPhase == ScrollPhase.NOT_SCROLLING) {
                    if (delegate != null) {
                        stateTransitionToScrollPhase(ScrollPhase.FINISHING_WITH_ANIMATION);
                    }
                }
            }
        }
    }

    private boolean isHorizontalScrollDirectionLocked() {
        // Horizontal movement is locked when locking is on and the gesture was judged vertical.
        // The vertical lock mirrors this.
        return isScrollDirectionLockingEnabled() && mCurrentScrollDirection == ScrollDirection.VERTICAL;
    }

    private boolean isVerticalScrollDirectionLocked() {
        return isScrollDirectionLockingEnabled() && mCurrentScrollDirection == ScrollDirection.HORIZONTAL;
    }

    public void setScrollDirectionLockingEnabled(boolean mScrollDirectionLockingEnabled) {
        this.mScrollDirectionLockingEnabled = mScrollDirectionLockingEnabled;
    }

    public boolean isScrollDirectionLockingEnabled() {
        return mScrollDirectionLockingEnabled;
    }

    public void setScrollViewBehaviourAfterUserInteraction(ScrollViewBehaviourAfterUserInteraction scrollViewBehaviourAfterUserInteraction) {
        this.mScrollViewBehaviourAfterUserInteraction = scrollViewBehaviourAfterUserInteraction;
    }

    public ScrollViewBehaviourAfterUserInteraction getScrollViewBehaviourAfterUserInteraction() {
        return this.mScrollViewBehaviourAfterUserInteraction;
    }

    /**
    * sometimes we want to scroll to a particular pane.
    * we use these to find out where we should scroll to. */
   public int getCurrentPaneOffsetX() { return getCurrentPaneIndexX() * getWidth(); }

   /**
    * Floor of the offset over the view width. For example, scrollX 1999 with width 1000 gives pane
    * 1.
    */
   public int getCurrentPaneIndexX() { return getScrollX() / getWidth(); }

   public int getCurrentPaneOffsetY() { return getCurrentPaneIndexY() * getHeight(); }

   public ScrollPhase getCurrentScrollPhase() { return mCurrentScrollPhase; }

   public int getCurrentPaneIndexY() { return getScrollY() / getHeight(); }

   /**
    * May be null. Every callback site checks for it first.
    */
   public void setDelegate(ScrollViewDelegate delegate) {
       this.delegate = delegate;
   }

    /**
     * Does nothing if the target equals the current phase. NOT_SCROLLING clears the direction and
     * aborts any animation. The field is assigned after the callbacks, so during a callback
     * getCurrentScrollPhase still reports the old phase.
     */
    private void stateTransitionToScrollPhase(ScrollPhase targetScrollPhase) {
        if (mCurrentScrollPhase != targetScrollPhase) {
            switch (targetScrollPhase) {
                case USER_DRAGS:
                    if(delegate != null) {
                        if (mCurrentScrollPhase == ScrollPhase.FINISHING_WITH_ANIMATION) {
                            delegate.scrollViewDidEndDecelerating((ScrollView) this);
                        }
                        delegate.scrollViewWillBeginDragging((ScrollView) this);
                    }
                break;

                case NOT_SCROLLING:
                    mCurrentScrollDirection = ScrollDirection.NONE;

                    if (!mScroller.isFinished()) {
                        mScroller.abortAnimation();
                    }

                    if (mCurrentScrollPhase == ScrollPhase.USER_DRAGS) {
                        if (delegate != null) {
                            delegate.scrollViewDidEndDragging((ScrollView) this, true);
                        }
                    }
                    else if (mCurrentScrollPhase == ScrollPhase.FINISHING_WITH_ANIMATION) {
                        if (delegate != null) {
                            delegate.scrollViewDidEndDecelerating((ScrollView) this);
                        }
                    }
                break;

                case FINISHING_WITH_ANIMATION:
                    if(delegate != null) {
                        delegate.scrollViewDidEndDragging((ScrollView) this, true);
                        delegate.scrollViewWillBeginDecelerating((ScrollView) this);
                    }
                break;
            }
            mCurrentScrollPhase = targetScrollPhase;
        }
    }

    public boolean isDecelerating() {
        return mCurrentScrollPhase == ScrollPhase.FINISHING_WITH_ANIMATION;
    }

    /**
     * Also true while a fling or snap animation finishes, not only while a finger is down.
     * isTracking returns the same value.
     */
    public boolean isDragging() {
        return mCurrentScrollPhase != ScrollPhase.NOT_SCROLLING;
    }

    public boolean isTracking() {
        return mCurrentScrollPhase != ScrollPhase.NOT_SCROLLING;
    }

    /**
     * Paging maps to snapping and no paging to flinging. The NONE behaviour can only be set
     * through setScrollViewBehaviourAfterUserInteraction.
     */
    void setPagingEnabled(boolean pagingEnabled) {
        setScrollViewBehaviourAfterUserInteraction(pagingEnabled ? ScrollViewBehaviourAfterUserInteraction.SNAP_TO_PANE : ScrollViewBehaviourAfterUserInteraction.FLING);
    }

    boolean isPagingEnabled() {
        return mScrollViewBehaviourAfterUserInteraction == ScrollViewBehaviourAfterUserInteraction.SNAP_TO_PANE;
    }

    /**
     * The y test shifts the child's bounds by scrollY. The x test compares against the child's
     * unshifted left and right.
     */
    private boolean inChild(int x, int y) {
        if (getChildCount() > 0) {
            final int scrollY = getScrollY();
            final View child = getChildAt(0);
            return (y >= child.getTop()  - scrollY) && (y < child.getBottom() - scrollY)
                    && (x >= child.getLeft()) && (x < child.getRight());
        }
        return false;
    }

    /**
     * Reuses an existing tracker by clearing it, so each gesture starts with no old samples.
     */
    private void initOrResetVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
    }

    private void initVelocityTrackerIfNotExists() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Casts both coordinates to int. Animated moves go through smoothScrollTo, and others through
     * the clamping scrollTo.
     */
    void scrollTo(Point point, boolean animated) {
        if(animated) {
            smoothScrollTo((int) point.x, (int) point.y);
        }
        else {
            scrollTo((int) point.x, (int)point.y);
        }
    }

    public Point contentOffset() {
        return new Point(getScrollX(), getScrollY());
    }

    /**
     * Jumps without animation, through the clamping scrollTo.
     */
    public void setContentOffset(Point point) {
        scrollTo(point, false);
    }

    public void setContentOffset(Point point, Boolean animation) {
        scrollTo(point, animation);
    }

    /**
     * Returns an offset in the range 0 to child minus my. For example, with my 800 and child 2000,
     * an n of 1500 gives 1200 and an n of -5 gives 0. Content no larger than the viewport always
     * gives 0.
     */
    private int clamp(int n, int my, int child) {
        if (my >= child || n < 0) {
            return 0;
        }
        if ((my + n) > child) {
            return child - my;
        }
        return n;
    }

    /**
     * Chooses what a release does: stop in place, fling with the tracked velocity, or animate to a
     * pane boundary.
     */
    protected enum ScrollViewBehaviourAfterUserInteraction {
        NONE,
        FLING,
        SNAP_TO_PANE
    }

    /**
     * The phase drives delegate callbacks, isDragging, isDecelerating and whether a move event is
     * intercepted.
     */
    protected enum ScrollPhase {
        NOT_SCROLLING,
        USER_DRAGS,
        FINISHING_WITH_ANIMATION
    }

    private enum ScrollDirection {
        NONE,
        VERTICAL,
        HORIZONTAL
    }

}
