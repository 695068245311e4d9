/*
 * A text view that draws its own text in onDraw instead of the default drawing. It uses a
 * single-line BoringLayout when the line limit is 1 and the text is simple, and otherwise a
 * StaticLayout capped at the stored line limit. Before drawing, it translates the canvas to the
 * padded origin and rotates it by a stored angle. The setters for shadow, line limit and rotation
 * keep their own copies of the values so the getters can return them, while font and edge insets
 * map onto the typeface, pixel text size and padding.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint.FontMetricsInt;
import android.text.BoringLayout;
import android.text.BoringLayout.Metrics;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class Label extends AppCompatTextView {
    
    
    
    public Label(Context context) { 
        super(context);
    }

    public Label(Context context, AttributeSet attrs) { 
        super(context, attrs);
    }

    public Label(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs, defStyle);
    }

    public String getText() {
        return super.getText().toString(); 
    }
    
    protected CharSequence rawGetText() {
        return super.getText();
    }

    // Rotation

    private float rotation;

    /**
     * The angle is kept only in this field and the View implementation is not called, so the view
     * itself is not rotated. When the angle is non-zero, onDraw rotates the canvas by it in
     * degrees and measures the text width along the height.
     */
    public void setRotation(float rotation) {
        this.rotation= rotation;
    }

    public float getRotation() {
        return rotation;
    }



    // Font
    public void setFont(Font font) {
        setTypeface(font.typeface);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    public Font getFont() {
        return new Font(getTypeface(), getTextSize());
    }


    // Shadows

    private float shadowRadius;
    private float shadowDx, shadowDy;
    private int   shadowColor;


    public void setShadowLayer(float radius, float dx, float dy, int color) {
        shadowRadius= radius;
        shadowDx= dx;
        shadowDy= dy;
        shadowColor= color;
        super.setShadowLayer(radius, dx, dy, color);
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public float getShadowDx() {
        return shadowDx;
    }

    public float getShadowDy() {
        return shadowDy;
    }

    public int getShadowColor() {
        return shadowColor;
    }


    // Max Lines

    private int maxLines;

    /**
     * The layouts read this copy: 1 enables the single-line path, and 0, the field's value until
     * this is called, means no limit.
     */
    public void setMaxLines(int maxLines) {
        this.maxLines= maxLines;
        super.setMaxLines(maxLines);
    }

    public int getMaxLines() {
        return this.maxLines;
    }

    
    // Edge Insets

    public void setEdgeInsets(EdgeInsets edgeInsets) {
        setPadding(edgeInsets.left, edgeInsets.top, edgeInsets.right, edgeInsets.bottom);
    }

    public EdgeInsets getEdgeInsets() {
        return new EdgeInsets(getPaddingTop(), getPaddingLeft(), getPaddingBottom(), getPaddingRight());
    }

    
    // Draw

    @Override protected void onDraw(Canvas canvas) {
        TextPaint paint= getPaint();
        paint.setColor(getCurrentTextColor());

        canvas.save();

        int x= getPaddingLeft(), y= getPaddingTop(),
            w= getPaddingRight(),
            dx= getWidth()- w- x;

        // Example: width 100, height 300 and padding left 10, top 5, right 20 give dx 270, y 10
        // and x 95, so after rotation the text runs down the view's height.
        if (rotation != 0) { // Rotated: lay out along the height, origin at the right edge
            dx= getHeight()- x- w;
            y= x;
            x= getWidth()- getPaddingTop();
        }
        if (dx < 0) dx= 0;

        // Metrics are non-null only when the limit is exactly 1 and the text fits a BoringLayout;
        // any other case uses the wrapping layout.
        Metrics metrics= SingleLineLayout.metrics(this);
        Layout layout= (metrics != null)
            ? new SingleLineLayout(this, dx, metrics)
            : new MultipleLineLayout(this, dx);

        canvas.translate(x, y);
        canvas.rotate(rotation);

        layout.draw(canvas);

        canvas.restore();
    }

    private Alignment getAlignment() {
        switch (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) {
        case Gravity.CENTER_HORIZONTAL: return Alignment.ALIGN_CENTER;  
        case Gravity.RIGHT:             return Alignment.ALIGN_OPPOSITE;
        default:                        return Alignment.ALIGN_NORMAL;
        }
    }

    
    // Expected Height

    public float getExpectedHeight(int lines) {
        if (lines == 0) return Float.MAX_VALUE;

        FontMetricsInt metrics= getPaint().getFontMetricsInt();
        // Adds the font padding above the ascent and below the descent once. Example: top -24,
        // ascent -20, descent 5, bottom 6 give 5; for 2 lines of line height 30 the result is
        // ceil(65) = 65.
        float height= metrics.ascent- metrics.top+ metrics.bottom- metrics.descent;
        height+= lines* getLineHeight();
        return (float) Math.ceil(height);
    }


    // Layout
    
    private static class MultipleLineLayout extends StaticLayout {
        private int maxLines;

        private MultipleLineLayout(Label label, int dx) {
            super(label.rawGetText(), label.getPaint(),
                  dx, label.getAlignment(), 1, 0, true);
            maxLines= label.getMaxLines();
            // A limit of 0 means unlimited here as well.
            if (maxLines == 0) maxLines= Integer.MAX_VALUE;
        }

        /**
         * Clamping both the line count and the line found for a vertical position keeps the layout
         * from reporting lines past the limit.
         */
        public int getLineCount() {
            int lineCount= super.getLineCount();
            return (lineCount > maxLines) ? maxLines : lineCount;
        }

        public int getLineForVertical(int y) {
            int line= super.getLineForVertical(y);
            return (line >= maxLines) ? maxLines- 1 : line;
        }
    }

    private static class SingleLineLayout extends BoringLayout { // Optimised for one line
        private SingleLineLayout(Label label, int dx, Metrics metrics) {
            super(label.rawGetText(), label.getPaint(), dx,
                  label.getAlignment(), 1, 0, metrics, true, label.getEllipsize(), dx);
        }

        /**
         * Returns null unless the line limit is exactly 1. isBoring also returns null for text
         * that needs a full layout, such as text with line breaks or right-to-left characters.
         */
        private static Metrics metrics(Label label) {
            return (label.maxLines != 1)
                ? null
                : isBoring(label.rawGetText(), label.getPaint());
        }
    }
}
