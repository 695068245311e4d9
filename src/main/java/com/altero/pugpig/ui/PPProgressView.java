/*
 * Horizontal progress bar with a centred, single-line text label drawn over it, whose fill and
 * background can have rounded corners. The fill is a ClipDrawable handed to the inner
 * ProgressView. The corner radius, track colour and background colour are remembered so that a
 * later radius change can rebuild both shapes.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PPProgressView extends RelativeLayout {
    private ProgressView _progressView;
    private TextView _label;

    private int cornerRadius;
    /**
     * White doubles as the unset value here: setCornerRadius only rebuilds the track or the
     * background when its colour differs from white.
     */
    private int trackColor = Color.WHITE;
    private int backgroundColor = Color.WHITE;

    public PPProgressView(Context context) {
        super(context);
        init(context);
    }

    public PPProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PPProgressView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init(context);
    }

    private void init(Context context) {
        // Added first so the label, added next, draws above it.
        _progressView = new ProgressView(context);
        _progressView.setTag(5);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        _progressView.setLayoutParams(params);
        addView(_progressView);

        _label = new TextView(context);
        _label.setBackgroundColor(Color.TRANSPARENT);
        _label.setMaxLines(1);
        _label.setEllipsize(TextUtils.TruncateAt.END);
        // The label is one line, centred in the parent, and ends with an ellipsis when the text is
        // too wide.
        _label.setGravity(Gravity.CENTER);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        _label.setLayoutParams(params);
        addView(_label);
    }

    public void setText(String text) {
        _label.setText(text);
    }

    public void setFont(Font font) {
        _label.setTypeface(font.typeface);
        // The font size is taken as pixels, not scaled units.
        _label.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    public void setAllCaps(boolean allCaps) {
        _label.setAllCaps(allCaps);
    }

    public void setTextColor(int color) {
        _label.setTextColor(color);
    }


    /**
     * Setting the same radius does nothing. A new radius rebuilds the track and background shapes
     * only if each was set to a colour other than white. For example, a red track is redrawn with
     * the new corners, but a white background is left as it is.
     */
    public void setCornerRadius(int newCornerRadius) {
        if (newCornerRadius != cornerRadius) {
            cornerRadius = newCornerRadius;
            if (trackColor != Color.WHITE) {
                setTrackImage(trackColor);
            }
            if (backgroundColor != Color.WHITE) {
                setBackgroundColor(backgroundColor);
            }
        }
    }

    public void setProgress(float progress) {
        _progressView.setProgress(progress);
    }

    /**
     * Builds the fill: a rectangle in the given colour, rounded when the radius is positive,
     * wrapped in a ClipDrawable that reveals it from the left in proportion to its level.
     */
    public void setTrackImage(int color) {
        trackColor = color;

        ShapeDrawable drawable;
        if (cornerRadius > 0) {
            // Eight values give an x and a y radius for each of the four corners.
            float[] radii = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
            drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        } else {
            drawable = new ShapeDrawable(new RectShape());
        }
        drawable.getPaint().setColor(color);
        ClipDrawable clipDrawable = new ClipDrawable(drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        _progressView.setProgressDrawable(clipDrawable);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;

        // A positive radius needs a rounded shape drawable; otherwise the parent view's plain
        // colour path is used.
        if (cornerRadius > 0) {
            float[] radii = {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
            ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
            drawable.getPaint().setColor(color);
            setBackground(drawable);
        } else {
            super.setBackgroundColor(color);
        }
    }
}
