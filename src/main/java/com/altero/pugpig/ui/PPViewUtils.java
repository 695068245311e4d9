/*
 * Static helpers that place Android views using this package's Rect, Point and Size types, turn
 * flexible-resize bit masks into FrameLayout parameters, do rectangle arithmetic and swap views
 * inside their parents. The frame setter and addSubview handle LinearLayout parameters or
 * FrameLayout parents themselves and hand every other case to ViewUtils. The rectangle helpers
 * build new objects rather than changing their arguments, and the class keeps no state between
 * calls.
 */
package com.altero.pugpig.ui;

import android.graphics.Matrix;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A collection of view helper routines.
 */

public class PPViewUtils {

	/**
	 * Bit flags for the autoresize mask of addSubview, combined with |; for example FlexibleWidth
	 * | FlexibleTopMargin is 0x0A.
	 */
	public static final int FlexibleLeftMargin = 0x00000001;
	public static final int FlexibleWidth = 0x00000002;
	public static final int FlexibleRightMargin = 0x00000004;
	public static final int FlexibleTopMargin = 0x00000008;
	public static final int FlexibleHeight = 0x00000010;
	public static final int FlexibleBottomMargin = 0x00000020;
	
	/**
	 * Sizes the view to the given box shrunk by inset on every side, sets margins of inset all
	 * round, then lays it out at the local origin; fractions are truncated by the int casts. For
	 * width 100, height 60 and inset 10 the params are 80 by 40 with margins of 10, laid out at
	 * (0,0,80,40).
	 */
	public static void setViewFrame(View view, float width, float height, float inset) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(width - inset * 2),
                (int)(height - inset * 2));
        int inIntValue = (int)inset;
        params.setMargins(inIntValue,inIntValue,inIntValue,inIntValue);
        view.setLayoutParams(params);
        view.layout(0, 0, params.width, params.height);
    }

	/**
	 * Only views that already carry LinearLayout parameters are sized here, from the rect's size
	 * with no inset, so the rect's origin is not applied; any other view goes to ViewUtils.
	 */
	public static void setViewFrame(View view, Rect rect) {

		if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			setViewFrame(view, rect.size.width, rect.size.height, 0);
		} else {
			ViewUtils.setViewFrame(view, rect);
		}

	}

	public static void addSubview(ViewGroup view, View subview, Rect frame, int autoresize) {
		// Index -1 selects addView without a position, so the subview is appended.
		addSubview(view, subview, frame, autoresize, -1);	
	}
	
	public static void addSubview(ViewGroup view, View subview, Rect frame, int autoresize, int index) {

		// FrameLayout parents with a non-zero mask get FrameLayout parameters built here; a zero
		// mask or any other parent type falls through to ViewUtils.
		if (view instanceof FrameLayout && autoresize != 0) {

			// Only the vertical margins are mapped to a gravity
			int gravity = 0;
			// Both vertical margins flexible centres the view; a flexible top alone pins it to the
			// bottom and a flexible bottom alone pins it to the top, and with neither the gravity
			// stays 0.
			if ((autoresize&FlexibleTopMargin) != 0 && (autoresize&FlexibleBottomMargin) != 0) {
				gravity |= Gravity.CENTER_VERTICAL;
			} else if ((autoresize&FlexibleTopMargin) != 0) {
				gravity |= Gravity.BOTTOM;
			} else if ((autoresize&FlexibleBottomMargin) != 0) {
				gravity |= Gravity.TOP;
			}

			int width;
			// A flexible width or height fills the parent; otherwise the frame's size is truncated
			// to whole pixels.
			if ((autoresize&FlexibleWidth) != 0) {
				width = FrameLayout.LayoutParams.MATCH_PARENT;
			} else {
				width = (int)frame.size.width;
			}

			int height;
			if ((autoresize&FlexibleHeight) != 0) {
				height = FrameLayout.LayoutParams.MATCH_PARENT;
			} else {
				height = (int)frame.size.height;
			}

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);

			int x = (int)frame.origin.x;
			int y = (int)frame.origin.y;
			// Gives the subview the frame's bounds at once; the frame origin is not carried in the
			// layout parameters.
			subview.layout(x, y, x + (int)frame.size.width, y + (int)frame.size.height);
			if (index >= 0) {
				view.addView(subview, index, params);
			} else {
				view.addView(subview, params);
			}

		} else {
			ViewUtils.addSubview(view, subview, frame, autoresize);
		}

	}

	/**
	 * Only the scroll offsets of the two views are used, not their positions or transforms:
	 * (10,20) from a view scrolled by (0,100) into an unscrolled view becomes (10,120).
	 */
	public static Point convertPoint(View fromView, Point point, View toView) {
		return new Point(fromView.getScrollX() + point.x - toView.getScrollX(), fromView.getScrollY() + point.y - toView.getScrollY());
	}

	/**
	 * Shifts the origin the same way as convertPoint and keeps the size unchanged.
	 */
	public static Rect convertRect(View fromView, Rect rect, View toView) {
		return new Rect(fromView.getScrollX() + rect.origin.x - toView.getScrollX(), fromView.getScrollY() + rect.origin.y - toView.getScrollY(),
		rect.size.width, rect.size.height);
	}

	/**
	 * Centres the view on the point by translation relative to its layout position; a null view is
	 * ignored, and an unmeasured view has width and height 0.
	 */
	public static void setCenter(View view, Point point) {
		if (view != null) {
			view.setTranslationX(point.x - view.getWidth() * 0.5f);
			view.setTranslationY(point.y - view.getHeight() * 0.5f);
		}
	}

	/**
	 * Moves the origin in by dx and dy and shrinks each size by twice that, so (0,0,100,50) with
	 * dx 10 and dy 5 gives (10,5,80,40); negative values grow the rect.
	 */
	public static Rect rectInset(Rect rect, float dx, float dy) {

		Rect insetRect = new Rect();

		insetRect.origin.x = rect.origin.x + dx;
		insetRect.origin.y = rect.origin.y + dy;
		insetRect.size.width = rect.size.width - dx * 2;
		insetRect.size.height = rect.size.height - dy * 2;

		return insetRect;
	}

	/**
	 * Edges are inclusive: for (0,0,10,10) both (0,0) and (10,10) count as inside.
	 */
	public static boolean rectContainsPoint(Rect rect, Point point) {

		Point topLeft = rect.origin;
		Point bottomRight = new Point(rect.origin.x + rect.size.width, rect.origin.y + rect.size.height);

		return (topLeft.x <= point.x && point.x <= bottomRight.x && topLeft.y <= point.y && point.y <= bottomRight.y);

	}

	public static boolean rectIntersectsRect(Rect rect1, Rect rect2) {
		// Compares the extents on each axis; edges are inclusive, as in rectContainsPoint.
		return (rect1.origin.x <= rect2.origin.x + rect2.size.width &&
						rect2.origin.x <= rect1.origin.x + rect1.size.width &&
						rect1.origin.y <= rect2.origin.y + rect2.size.height &&
						rect2.origin.y <= rect1.origin.y + rect1.size.height);
	}

	/**
	 * Does nothing for a null view or one without a parent; the parent is assumed to be a
	 * ViewGroup.
	 */
	public static void removeFromSuperView(View view) {
		ViewGroup superView = null;
		if (view != null) {
			superView = (ViewGroup)view.getParent();
		}

		if (superView != null) {
			superView.removeView(view);
		}
	}

	/**
	 * Puts newView at the child index currentView had; currentView must have a ViewGroup parent.
	 */
	private static void replaceView(View currentView, View newView) {
		ViewGroup parent = (ViewGroup)currentView.getParent();
		int index = parent.indexOfChild(currentView);
		parent.removeView(currentView);
		parent.addView(newView, index);
	}

	/**
	 * Origin comes from the translation part of the view's transform matrix and size from width
	 * and height times the matrix scale, so a 200 by 100 view scaled by 0.5 and translated by
	 * (30,40) gives (30,40,100,50); getLeft and getTop are not added.
	 */
	public static Rect bounds(View view) {

	    Matrix matrix = view.getMatrix();
        float[] values = new float[9];
        matrix.getValues(values);

        float x = values[Matrix.MTRANS_X]; // used as transX
        float y = values[Matrix.MTRANS_Y]; // used as transY
        float w = values[Matrix.MSCALE_X] * view.getWidth(); // view width on screen
        float h = values[Matrix.MSCALE_Y] * view.getHeight(); // view height on screen


        return new Rect(x, y, w, h);
    }

	/**
	 * Smallest rect covering both: (0,0,10,10) with (5,5,10,10) gives origin (0,0) and far edges
	 * at 15, so size 15 by 15.
	 */
	public static Rect rectUnion(Rect rect1, Rect rect2) {

		Rect unionRect = new Rect();
		unionRect.origin.x = (rect1.origin.x < rect2.origin.x) ? rect1.origin.x : rect2.origin.x;
		unionRect.origin.y = (rect1.origin.y < rect2.origin.y) ? rect1.origin.y : rect2.origin.y;
		unionRect.size.width = ((rect1.origin.x + rect1.size.width > rect2.origin.x + rect2.size.width) ? rect1.origin.x + rect1.size.width : rect2.origin.x + rect2.size.width) - unionRect.origin.x;
		unionRect.size.height = ((rect1.origin.y + rect1.size.height > rect2.origin.y + rect2.size.height) ? rect1.origin.y + rect1.size.height : rect2.origin.y + rect2.size.height) - unionRect.origin.y;

		return unionRect;
	}

	/**
	 * Returns 1 when the width is greater than the height and 2 otherwise, so a square gives 2.
	 */
	public static int orientationForSize(Size size) {
		return ( (size.width > size.height) ? 1 : 2 );
	}

	public static Rect getViewFrame(View view) {
		return new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
	}

    /**
     * Copies the old view's layout parameters, id and tag onto the new view after the swap, so it
     * takes the old view's place and can be found the same way; nothing happens if either view is
     * null.
     */
    public static void replaceViewWithParams(View currentView, View newView) {
        if (currentView != null && newView != null) {
            ViewGroup.LayoutParams lp = currentView.getLayoutParams();
            int id = currentView.getId();
            Object tag = currentView.getTag();
            replaceView(currentView, newView);
            newView.setId(id);
            newView.setTag(tag);
            newView.setLayoutParams(lp);
        }
    }

}
