/*
 * Changes measuring so that explicit sizes in the layout params win over what the children ask
 * for, and measures itself again whenever new params are set.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * An AbsoluteLayout whose measured size is the width and height of its own layout params, whatever
 * its children are, so that a scroll view's content size is the one that was set.
 */
@SuppressWarnings("deprecation")
public class FixedAbsoluteLayout extends AbsoluteLayout
{
    public FixedAbsoluteLayout(Context context)
    {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ViewGroup.LayoutParams lp = getLayoutParams();
        // Only non-negative sizes count; MATCH_PARENT and WRAP_CONTENT are negative, so those axes
        // keep the normal measurement. For example, width 2000 with a WRAP_CONTENT height gives
        // 2000 by the measured height.
        if (lp != null && (lp.width >= 0 || lp.height >= 0))
        {
            int width = lp.width >= 0 ? lp.width : getMeasuredWidth();
            int height = lp.height >= 0 ? lp.height : getMeasuredHeight();
            setMeasuredDimension(width, height);
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);
        // Measured at once, so that a parent's layout pass that does not measure again keeps the set size.
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }
}
