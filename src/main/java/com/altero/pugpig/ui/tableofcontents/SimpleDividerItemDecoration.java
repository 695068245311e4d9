/*
 * Reserves a strip under every row of a RecyclerView and paints a divider into that strip.
 * getItemOffsets and onDrawOver both take their size from dividerHeight, so the gap left and the
 * line drawn always match. The drawable is chosen once, from the theme or the fallback, when the
 * decoration is built.
 */
package com.altero.pugpig.ui.tableofcontents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a thin horizontal divider below each row: the theme's list divider, or a 1 px grey line.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable mDivider;

    public SimpleDividerItemDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
        Drawable divider = a.getDrawable(0);
        a.recycle();
        // Used when the theme defines no listDivider drawable.
        mDivider = divider != null ? divider : new ColorDrawable(0xFFDDDDDD);
    }

    private int dividerHeight() {
        int h = mDivider.getIntrinsicHeight();
        // A ColorDrawable reports an intrinsic height of -1, so without this clamp the fallback
        // line would get no space. Any height of 0 or less becomes 1 px.
        return h > 0 ? h : 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every row gets the bottom offset, the last one included.
        outRect.set(0, 0, 0, dividerHeight());
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int height = dividerHeight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding translationY makes the line follow rows while they animate. Adding
            // bottomMargin puts it below the row's margin, inside the offset strip.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            mDivider.setBounds(left, top, right, top + height);
            mDivider.draw(c);
        }
    }
}
