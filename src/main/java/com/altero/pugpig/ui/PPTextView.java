/*
 * A TextView that applies PPTheme styling from its XML attributes in every constructor and sets
 * fonts in pixel sizes. It can also limit its line count to what fits the height it is laid out
 * at, and hides itself when not even one line fits. autoFit turns the fitting on, onLayout
 * measures the height, and autoFitToHeight applies it after the layout pass.
 */
package com.altero.pugpig.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class PPTextView extends TextView
{
    public PPTextView(Context context)
    {
        super(context);
        PPTheme.styleViewFromAttributeSet(this, context, null);
    }

    public PPTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        PPTheme.styleViewFromAttributeSet(this, context, attrs);
    }

    public PPTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        PPTheme.styleViewFromAttributeSet(this, context, attrs);
    }

    @TargetApi(21)
    public PPTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        PPTheme.styleViewFromAttributeSet(this, context, attrs);
    }

    public void setFont(Font font)
    {
        setTypeface(font.typeface);
        setFontSize(font.size);
    }

    /**
     * The size is applied in raw pixels rather than scaled sp, so theme font sizes are used as
     * given.
     */
    public void setFontSize(float fontSize)
    {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    // Auto fit height

    private boolean autoFitMaxLines = false;
    private int autoFitMaxLinesHeight = 0;

    /**
     * Only sets the flag; the fit takes effect on the next onLayout.
     */
    public void autoFit(boolean autoFit)
    {
        autoFitMaxLines = autoFit;
    }

    private void autoFitToHeight(int height)
    {
        // don't repeat based on the same height
        if (autoFitMaxLinesHeight != height)
        {
            autoFitMaxLinesHeight = height;
            // Integer division rounds down, so 100 px of height at a 24 px line height gives 4
            // lines, and any height under one line hides the view.
            int desiredLines = height / getLineHeight();
            if (desiredLines > 0)
            {
                setMaxLines(desiredLines);
                setVisibility(VISIBLE);
            }
            else
            {
                setVisibility(GONE);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (autoFitMaxLines)
        {
            // The height excludes vertical padding. Posting runs the fit after the current layout
            // pass, so setMaxLines and setVisibility do not change the view while onLayout is
            // still running.
            final int height = bottom - top - getPaddingTop() - getPaddingBottom();
            post(new Runnable() {
                @Override
                public void run() {
                    autoFitToHeight(height);
                }
            });
        }
    }
}
