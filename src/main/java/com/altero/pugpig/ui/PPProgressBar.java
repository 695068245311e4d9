/*
 * ProgressBar styled from theme attributes that can freeze its indeterminate spinner into a static
 * tinted image, either after a delay in development mode or on every visibility change during
 * automated testing.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.PPDispatchUtils;

public class PPProgressBar extends ProgressBar {
    public PPProgressBar(Context context) {
        super(context);
        init(this, context, null);
    }

    public PPProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(this, context, attrs);
    }

    public PPProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(this, context, attrs);
    }

    public PPProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(this, context, attrs);
    }

    /**
     * All four constructors end here, so every instance is themed from its XML attributes, which
     * may be null.
     */
    private void init(View view, Context context, AttributeSet attrs) {
        PPTheme.styleViewFromAttributeSet(view, context, attrs);

        if (PPConfig.isDevelopmentMode()) {
            // Asks PPDispatchUtils to call stopSpinner by name after a 10.0 delay.
            PPDispatchUtils.performNewSelectorAfterDelay(this, "stopSpinner", null, 10.0);
        }
    }

    /**
     * Acts only on an indeterminate bar: the animated drawable becomes transparent, and the
     * spinner_stopped image, tinted with the theme's PrimaryColor via SRC_ATOP, is shown as the
     * background instead.
     */
    private void stopSpinner() {
        if (isIndeterminate()) {
            super.setIndeterminateDrawable(new ColorDrawable(Color.TRANSPARENT));

            Drawable background = DeprecatedUtils.getDrawable(getResources(), R.drawable.spinner_stopped, null);
            background.setColorFilter(PPTheme.currentTheme().colorForKey("PrimaryColor"), PorterDuff.Mode.SRC_ATOP);
            setBackground(background);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // The spinner is stopped before the visibility applies, so a bar shown during automated
        // tests never animates.
        if (AppDelegate.isAutomatedTesting) {
            stopSpinner();
        }

        super.setVisibility(visibility);
    }
}
