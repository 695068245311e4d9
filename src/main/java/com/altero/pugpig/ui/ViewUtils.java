/*
 * Static helpers that place Android views from frame rectangles (an origin plus a size) and move a
 * few view properties between drawables. setViewFrame rewrites an existing placement while keeping
 * the kind of layout params the view already has. The two addSubview overloads attach a child
 * either at fixed absolute coordinates or, inside a RelativeLayout, with flexible-edge bit flags
 * turned into alignment rules and margins. Placements also call layout() directly so the child has
 * bounds before the parent's next layout pass. getBackgroundColor feeds setCornerRadius, and the
 * display density is cached in a static field after its first lookup.
 */
package com.altero.pugpig.ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;

public class ViewUtils {

    // Options for layout
    static final int FlexibleLeftMargin   = 1<<0;
    /**
     * Each flag is a separate bit, so callers combine them with | and addSubview tests each one
     * with &; FlexibleLeftMargin above is bit 0.
     */
    static final int FlexibleWidth        = 1<<1;
    static final int FlexibleRightMargin  = 1<<2;
    static final int FlexibleTopMargin    = 1<<3;
    static final int FlexibleHeight       = 1<<4;
    static final int FlexibleBottomMargin = 1<<5;

    /**
     * Float coordinates are truncated by the int casts. Only AbsoluteLayout params, RelativeLayout
     * params or no params are handled; any other params type throws UnsupportedOperationException.
     */
    static void setViewFrame(View view, Rect frame) {
        ViewGroup.LayoutParams viewParams = view.getLayoutParams();

        if (viewParams instanceof AbsoluteLayout.LayoutParams) {
            AbsoluteLayout.LayoutParams absParams = new AbsoluteLayout.LayoutParams((int)frame.size.width, (int)frame.size.height, (int)frame.origin.x, (int)frame.origin.y);
            AbsoluteLayout.LayoutParams oldParams = (AbsoluteLayout.LayoutParams)viewParams;

            // Params are replaced and layout() called only when position or size actually differ,
            // so an unchanged frame does not request a new layout.
            if (absParams.x != oldParams.x || absParams.y != oldParams.y ||
                    absParams.width != oldParams.width || absParams.height != oldParams.height) {
                view.setLayoutParams(absParams);
                view.layout(absParams.x,  absParams.y, absParams.x + absParams.width, absParams.y + absParams.height);
            }
        }
        else if (viewParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams((int)frame.size.width, (int)frame.size.height);
            // RelativeLayout params have no x or y, so the origin becomes the left and top margins
            // with zero right and bottom margins; because a fresh params object replaces the old
            // one, rules on the old params do not carry over.
            relativeParams.setMargins((int)frame.origin.x, (int)frame.origin.y, 0, 0);
            RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams)viewParams;

            // Only the four values the new params set are compared.
            if (relativeParams.topMargin != oldParams.topMargin || relativeParams.leftMargin != oldParams.leftMargin ||
                relativeParams.width != oldParams.width || relativeParams.height != oldParams.height) {
                view.setLayoutParams(relativeParams);
                view.layout((int)frame.origin.x, (int)frame.origin.y, (int)(frame.origin.x + frame.size.width), (int)(frame.origin.y + frame.size.height));
            }
        }
        else if (viewParams == null) {
            // With no params yet, plain ViewGroup params hold the size, and the position exists
            // only through this immediate layout() call.
            view.setLayoutParams(new ViewGroup.LayoutParams((int)frame.size.width, (int)frame.size.height));
            view.layout((int)frame.origin.x, (int)frame.origin.y, (int)(frame.origin.x + frame.size.width), (int)(frame.origin.y + frame.size.height));
        }
        else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The cast requires AbsoluteLayout params; any other kind throws ClassCastException, and null
     * params throw NullPointerException at frame.x.
     */
    static Rect getViewFrame(View childView) {
        AbsoluteLayout.LayoutParams frame = (AbsoluteLayout.LayoutParams)childView.getLayoutParams();
        return new Rect(frame.x, frame.y, frame.width, frame.height);
    }

    /**
     * For a RelativeLayout parent the flags decide which edges stay fixed, and the right and
     * bottom margins are derived from the parent's current getWidth and getHeight.
     */
    static void addSubview(ViewGroup parentView, View childView, Rect frame, int options) {

        ViewGroup.MarginLayoutParams layoutParams = null;

        if (parentView instanceof RelativeLayout) {
            float parentWidth = parentView.getWidth();
            float parentHeight = parentView.getHeight();

            float idealChildWidth = frame.size.width;
            float idealChildHeight = frame.size.height;
            float idealLeftMargin = frame.origin.x;
            // Example: parent 320 wide, frame x 20 and width 100 gives a right margin of 320 - 100
            // - 20 = 200.
            float idealRightMargin = parentWidth - idealChildWidth - idealLeftMargin;
            float idealTopMargin = frame.origin.y;
            float idealBottomMargin = parentHeight - idealChildHeight - idealTopMargin;

            // A flexible axis uses MATCH_PARENT, so the margins rather than the frame size decide
            // the child's extent on that axis.
            float childWidth = (options & FlexibleWidth) != 0 ? RelativeLayout.LayoutParams.MATCH_PARENT : idealChildWidth;
            float childHeight = (options & FlexibleHeight) != 0 ? RelativeLayout.LayoutParams.MATCH_PARENT : idealChildHeight;

            float leftMargin = idealLeftMargin;
            float rightMargin = idealRightMargin;
            float topMargin = idealTopMargin;
            float bottomMargin = idealBottomMargin;

            RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams((int) childWidth, (int) childHeight);
            childParams.alignWithParent = true;

            // With a fixed width, no FlexibleLeftMargin pins the child left and drops the right
            // margin; FlexibleLeftMargin alone pins it right and drops the left margin; both
            // flexible margins centre it. With FlexibleWidth no horizontal rule is added.
            if ((options & FlexibleWidth) == 0) {
                if ((options & FlexibleLeftMargin) == 0) {
                    childParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    rightMargin = 0;
                } else {
                    if ((options & FlexibleRightMargin) == 0) {
                        childParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        leftMargin = 0;
                    } else {
                        // Centring removes the smaller margin from both sides, leaving only their
                        // difference as an offset: margins 20 and 200 become 0 and 180.
                        float minMargin = Math.min(leftMargin, rightMargin);
                        leftMargin -= minMargin;
                        rightMargin -= minMargin;
                        childParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    }
                }
            }
            // The vertical choice mirrors the horizontal one using the top and bottom flags with
            // ALIGN_PARENT_TOP, ALIGN_PARENT_BOTTOM and CENTER_VERTICAL.
            if ((options & FlexibleHeight) == 0) {
                if ((options & FlexibleTopMargin) == 0) {
                    childParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    bottomMargin = 0;
                } else {
                    if ((options & FlexibleBottomMargin) == 0) {
                        childParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        topMargin = 0;
                    } else {
                        float minMargin = Math.min(topMargin, bottomMargin);
                        topMargin -= minMargin;
                        bottomMargin -= minMargin;
                        childParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    }
                }
            }
            childParams.setMargins((int) leftMargin, (int) topMargin, (int) rightMargin, (int) bottomMargin);
            layoutParams = childParams;
        }
        else {
            // In a FrameLayout the child fills the parent, centred, so the frame only affects the
            // immediate layout() call; for any other parent type the params stay null and addView
            // uses the parent's defaults.
            if (parentView instanceof FrameLayout) {
                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            }
        }

        int x = (int)frame.origin.x;
        int y = (int)frame.origin.y;
        // Laying out now gives the child bounds straight away instead of waiting for the parent's
        // layout pass.
        childView.layout(x, y, x + (int)frame.size.width, y + (int)frame.size.height);

        parentView.addView(childView, layoutParams);
    }

    /**
     * The frame is stored as AbsoluteLayout params, the kind getViewFrame reads back and
     * setViewFrame compares against.
     */
    static void addSubview(ViewGroup parentView, View childView, Rect frame) {

        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams((int)frame.size.width, (int)frame.size.height, (int)frame.origin.x, (int)frame.origin.y);

        childView.layout(layoutParams.x, layoutParams.y, layoutParams.x + layoutParams.width, layoutParams.y + layoutParams.height);

        parentView.addView(childView, layoutParams);
    }

    /**
     * Only PaintDrawable and ColorDrawable backgrounds, including subclasses via isAssignableFrom,
     * yield a colour; any other drawable or no background returns 0, fully transparent.
     */
    static int getBackgroundColor(View view) {
        Drawable backgroundColour = view.getBackground();
        if (backgroundColour != null) {
            if (PaintDrawable.class.isAssignableFrom(backgroundColour.getClass()))
                return ((PaintDrawable) backgroundColour).getPaint().getColor();
            if (ColorDrawable.class.isAssignableFrom(backgroundColour.getClass()))
                return ((ColorDrawable) backgroundColour).getColor();
        }
        return 0;
    }
    /**
     * The background is replaced by a rounded PaintDrawable of the same colour, so only the colour
     * survives; any other background kind comes back transparent.
     */
    static void setCornerRadius(View view, float radius) {

        PaintDrawable background = new PaintDrawable();
        background.getPaint().setColor(getBackgroundColor(view));
        background.setCornerRadius(radius);
        view.setBackground(background);

    }

    /**
     * 0 means not yet read; the first call loads the density from the application context and
     * later calls reuse it.
     */
    private static float screenDensity = 0.0f; // Display density scale factor, cached on first use
    static float screenDensity() {

        if (screenDensity == 0.0f)
            screenDensity = Application.context().getResources().getDisplayMetrics().density;

        return screenDensity;
    }
}
