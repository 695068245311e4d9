/*
 * Adds drag-to-reorder to a RecyclerView. The same object must be registered as an item
 * decoration, as a touch listener and, through getScrollListener, as a scroll listener. An
 * ACTION_DOWN on a visible handle starts a drag: the row is captured into a bitmap, hidden, and
 * the gesture is claimed. Later move events shift the copy and auto-scroll the list, onDrawOver
 * paints the copy, and release or cancel ends the drag. selectedPosition is the single
 * idle/dragging flag that every path reads.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag-to-reorder for RecyclerView rows. A touch on a row's handle view (viewHandleId) lifts the
 * row; a translucent copy follows the finger, the list scrolls near its edges, and on release
 * onItemMoved(from, to) is reported. The adapter does the actual move.
 */
public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void onItemMoved(int from, int to);
    }

    public interface OnDragStateChangedListener {
        void onDragStart();
        void onDragStop();
    }

    /**
     * While this is -1, onInterceptTouchEvent never starts a drag.
     */
    private int viewHandleId = -1;
    private float floatingAlpha = 0.5f;
    private float autoScrollSpeed = 0.5f;
    private float autoScrollWindow = 0.1f;
    private OnItemMovedListener moveListener;
    private OnDragStateChangedListener dragStateChangedListener;

    /**
     * -1 means idle; any other value is the adapter position being dragged.
     */
    private int selectedPosition = -1;
    private BitmapDrawable floatingItem;
    private final Rect floatingItemBounds = new Rect();
    /**
     * The distance from the row's top to the touch point, kept so the copy stays under the finger
     * at the same spot.
     */
    private int fingerOffsetInView;
    private int fingerY;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Scrolling moves rows under the copy and can rebind recycled views to the dragged
            // position, so the alpha of every row is worked out again.
            if (isDragging()) {
                hideSelectedView(recyclerView);
                recyclerView.invalidate();
            }
        }
    };

    public DragSortRecycler() {
    }

    public void setViewHandleId(int viewId) {
        viewHandleId = viewId;
    }

    public void setFloatingAlpha(float alpha) {
        floatingAlpha = alpha;
    }

    /**
     * The scroll step per move event, as a fraction of the list height, at the very edge.
     */
    public void setAutoScrollSpeed(float speed) {
        autoScrollSpeed = speed;
    }

    /**
     * The band at the top and bottom, as a fraction of the list height, where auto-scroll starts.
     */
    public void setAutoScrollWindow(float window) {
        autoScrollWindow = window;
    }

    public void setOnItemMovedListener(OnItemMovedListener listener) {
        moveListener = listener;
    }

    public void setOnDragStateChangedListener(OnDragStateChangedListener listener) {
        dragStateChangedListener = listener;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    private boolean isDragging() {
        return selectedPosition != -1;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // After the down event, the listener claims the rest of the gesture only while a drag is
        // running.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN)
            return isDragging();

        View itemView = rv.findChildViewUnder(e.getX(), e.getY());
        if (itemView == null || viewHandleId == -1)
            return false;

        View handle = itemView.findViewById(viewHandleId);
        // isShown also requires every ancestor to be visible, so a handle inside a hidden
        // container cannot start a drag.
        if (handle == null || handle.getVisibility() != View.VISIBLE || !handle.isShown())
            return false;

        // The handle's bounds in the list's coordinates
        Rect handleRect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        // Converts the handle's bounds from its own coordinates into the list's, so they can be
        // tested against the touch point.
        rv.offsetDescendantRectToMyCoords(handle, handleRect);
        if (!handleRect.contains((int) e.getX(), (int) e.getY()))
            return false;

        int position = rv.getChildAdapterPosition(itemView);
        // Rows that are being laid out or removed have no adapter position and cannot be dragged.
        if (position == RecyclerView.NO_POSITION)
            return false;

        startDrag(rv, itemView, position, (int) e.getY());
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!isDragging())
            return;

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                fingerY = (int) e.getY();
                updateFloatingBounds();
                autoScroll(rv);
                rv.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                fingerY = (int) e.getY();
                updateFloatingBounds();
                int from = selectedPosition;
                int to = targetPosition(rv);
                stopDrag(rv);
                // A move is reported only when the drop lands on a different row; a cancel never
                // reports one. The listener runs after stopDrag, so every row is fully visible
                // again by then.
                if (moveListener != null && to != -1 && to != from)
                    moveListener.onItemMoved(from, to);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(rv);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (floatingItem != null) {
            // The fraction is turned into 0–255 alpha; for example, 0.5 gives 127.
            floatingItem.setAlpha((int) (255 * floatingAlpha));
            floatingItem.setBounds(floatingItemBounds);
            floatingItem.draw(c);
        }
    }

    private void startDrag(RecyclerView rv, View itemView, int position, int y) {
        selectedPosition = position;
        fingerY = y;
        // For example, a touch at y 340 on a row whose top is 300 gives an offset of 40; moving to
        // y 500 then puts the copy's top at 460.
        fingerOffsetInView = y - itemView.getTop();

        // Math.max keeps a zero-sized row from reaching createBitmap with a zero dimension.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, itemView.getWidth()), Math.max(1, itemView.getHeight()), Bitmap.Config.ARGB_8888);
        itemView.draw(new Canvas(bitmap));
        floatingItem = new BitmapDrawable(rv.getResources(), bitmap);
        floatingItemBounds.set(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom());

        hideSelectedView(rv);
        // Stops enclosing scrollers or pagers from taking over the gesture during the drag.
        rv.getParent().requestDisallowInterceptTouchEvent(true);
        if (dragStateChangedListener != null)
            dragStateChangedListener.onDragStart();
        rv.invalidate();
    }

    private void stopDrag(RecyclerView rv) {
        selectedPosition = -1;
        floatingItem = null;
        // Every visible row is reset, not only the dragged one, because scrolling may have hidden
        // a different view.
        for (int i = 0; i < rv.getChildCount(); i++)
            rv.getChildAt(i).setAlpha(1.0f);
        if (dragStateChangedListener != null)
            dragStateChangedListener.onDragStop();
        rv.invalidate();
    }

    /**
     * The row being dragged stays in the list but is hidden; recycled rows are shown again.
     */
    private void hideSelectedView(RecyclerView rv) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            child.setAlpha(rv.getChildAdapterPosition(child) == selectedPosition ? 0.0f : 1.0f);
        }
    }

    private void updateFloatingBounds() {
        // Only the vertical position follows the finger; the left and right edges stay where the
        // row was.
        int height = floatingItemBounds.height();
        floatingItemBounds.top = fingerY - fingerOffsetInView;
        floatingItemBounds.bottom = floatingItemBounds.top + height;
    }

    /**
     * The adapter position of the row under the floating row's centre; above or below every row
     * gives the first or last visible row.
     */
    private int targetPosition(RecyclerView rv) {
        int centreY = floatingItemBounds.centerY();
        int target = -1;
        int topMost = Integer.MAX_VALUE, bottomMost = Integer.MIN_VALUE;
        int topPosition = -1, bottomPosition = -1;

        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            int position = rv.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION)
                continue;
            // The bottom edge is exclusive, so a centre on a boundary belongs to the lower row.
            if (centreY >= child.getTop() && centreY < child.getBottom())
                target = position;
            if (child.getTop() < topMost) {
                topMost = child.getTop();
                topPosition = position;
            }
            if (child.getBottom() > bottomMost) {
                bottomMost = child.getBottom();
                bottomPosition = position;
            }
        }

        // When no row holds the centre, a point above all rows gives the topmost one and a point
        // below all gives the bottommost one. A centre in a gap between rows leaves -1, and no
        // move is reported.
        if (target == -1) {
            if (centreY < topMost)
                target = topPosition;
            else if (centreY >= bottomMost)
                target = bottomPosition;
        }
        return target;
    }

    private void autoScroll(RecyclerView rv) {
        int height = rv.getHeight();
        float window = height * autoScrollWindow;
        // A list of zero height, or a window set to 0 or below, turns auto-scroll off.
        if (window <= 0)
            return;

        int dy = 0;
        if (fingerY < window)
            dy = -(int) (autoScrollSpeed * window * (1.0f - fingerY / window));
        else if (fingerY > height - window)
            dy = (int) (autoScrollSpeed * window * (1.0f - (height - fingerY) / window));

        if (dy != 0)
            rv.scrollBy(0, dy);
    }
}
