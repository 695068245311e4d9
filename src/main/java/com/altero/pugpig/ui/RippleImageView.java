/*
 * Draws an optional foreground drawable over the image after the normal draw. It keeps the
 * drawable's bounds equal to the view size and passes on drawable state, hotspot and state jumps,
 * so a ripple follows touches.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/**
 * An ImageView that draws a state-aware foreground drawable (such as a ripple) over its image.
 */
public class RippleImageView extends ImageView {

    private Drawable mForegroundDrawable;

    public RippleImageView(Context context) {
        super(context);
    }

    /**
     * A resource id of 0 clears the foreground instead of loading a drawable.
     */
    public void setForegroundResource(int drawableResId) {
        setForegroundDrawable(drawableResId != 0 ? ContextCompat.getDrawable(getContext(), drawableResId) : null);
    }

    private void setForegroundDrawable(Drawable drawable) {
        if (mForegroundDrawable == drawable)
            return;
        // Removing the old drawable's callback and scheduled work stops it from invalidating or
        // animating this view after it is replaced.
        if (mForegroundDrawable != null) {
            mForegroundDrawable.setCallback(null);
            unscheduleDrawable(mForegroundDrawable);
        }
        mForegroundDrawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            if (drawable.isStateful())
                drawable.setState(getDrawableState());
            // Bounds come from the current size here and onSizeChanged keeps them in step later,
            // so a drawable set before layout starts at 0 by 0.
            drawable.setBounds(0, 0, getWidth(), getHeight());
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mForegroundDrawable != null)
            mForegroundDrawable.setBounds(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing after super puts the foreground on top of the image.
        super.onDraw(canvas);
        if (mForegroundDrawable != null)
            mForegroundDrawable.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this match, invalidations and animation frames from the foreground drawable
        // would be ignored by this view.
        return super.verifyDrawable(who) || who == mForegroundDrawable;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mForegroundDrawable != null && mForegroundDrawable.isStateful())
            mForegroundDrawable.setState(getDrawableState());
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mForegroundDrawable != null)
            mForegroundDrawable.jumpToCurrentState();
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (mForegroundDrawable != null)
            mForegroundDrawable.setHotspot(x, y);
    }
}
