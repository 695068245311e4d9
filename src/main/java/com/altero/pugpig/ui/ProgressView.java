/*
 * Shows progress on an integer scale of 0 to 10000, which gives fractional updates a fine step.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.ProgressBar;

// A horizontal determinate progress bar that takes its progress as a fraction from 0 to 1.
public class ProgressView extends ProgressBar
{
    private static final int MAX = 10000;

    public ProgressView(Context context)
    {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setMax(MAX);
    }

    public void setProgress(float fraction)
    {
        // Out-of-range fractions are clamped before scaling and the cast truncates: 0.25 gives
        // 2500, 1.5 gives 10000 and -0.2 gives 0.
        setProgress((int) (Math.max(0.0f, Math.min(1.0f, fraction)) * getMax()));
    }
}
