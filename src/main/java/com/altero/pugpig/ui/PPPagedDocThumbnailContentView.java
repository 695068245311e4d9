/*
 * Draws a horizontal strip of page thumbnails, each with an optional faded reflection, for a
 * thumbnail control that supplies the geometry and images. onDraw works out which thumb indices
 * overlap the visible width and skips the control's current thumb. It draws each remaining thumb's
 * bitmap, or a white box if there is none. setControl must be called before the first draw.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.util.BitmapUtils;

public class PPPagedDocThumbnailContentView extends View {
    public PPPagedDocThumbnailContentView(Context context) {
        super(context);
    }

    public PPPagedDocThumbnailContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPPagedDocThumbnailContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setControl(PPPagedDocThumbnailControl control) {
        _control = control;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect bounds = reuseRect(getLeft(), getTop(), getWidth(), getHeight());
        Size ps = _control.pageSize();

        float startX = bounds.origin.x - _control.leftHorizontalPadding() + _control.pageSeparation().left;
        float y = 0.5f * (bounds.size.height - ps.height);
        // The page height is split so that 10% goes to the reflection and the rest to the
        // thumbnail.
        float reflectionHeight = 0.10f * ps.height; //15px on 150

        float thumbSpacing = _control.fullWidth();
        // Example: spacing 200, startX 450 and width 600 give indices floor(2.25)=2 up to
        // ceil(5.25)=6, exclusive, so thumbs 2 to 5; thumb 2 is drawn at x = -50, partly off the
        // left edge.
        int thumbIndex = (int)Math.floor(startX / thumbSpacing);
        int endIndex = (int)Math.ceil((startX + bounds.size.width) / thumbSpacing);

        float width = ps.width;
        float height = ps.height - reflectionHeight;
        tempPaint.reset();


        if (cachedFade == null) {
            cachedFade = new Paint();
        }

        // The gradient is rebuilt only when the reflection height changes. With DST_IN it scales
        // the reflection's alpha from 0x40 at the top to 0 at the bottom.
        if (cachedHeight != reflectionHeight) {
            cachedFade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            cachedFade.setShader(new LinearGradient(0, 0, 0, reflectionHeight, 0x40FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            cachedHeight = reflectionHeight;
        }

        while (thumbIndex < endIndex) {
            // Indices outside the thumb range, and the control's current thumb, are skipped.
            if (thumbIndex >= 0 && thumbIndex < _control.numberOfThumbs() && thumbIndex != _control.thumbNumber()) {
                float x = thumbIndex * thumbSpacing - startX;
                Bitmap image = _control.thumbImageForThumbNumber(thumbIndex);

                drawImage(image, reuseRect(x, y, width, height), canvas, tempPaint);

                if (_control.showReflection()) {
                    drawReflection(image, reuseRect(x, y + height + reflectionHeight, width, reflectionHeight), canvas);
                }
            }

            thumbIndex++;
        }
    }

    /**
     * Mutates and returns the single shared rect, so each result must be used before the next
     * call.
     */
    private Rect reuseRect(float x, float y, float width, float height) {
        tempRect.origin.x = x;
        tempRect.origin.y = y;
        tempRect.size.width = width;
        tempRect.size.height = height;

        return tempRect;
    }

    private void drawImage(Bitmap bitmap, Rect r, Canvas context, Paint paint) {
        if (bitmap != null) {
            // The rect's size is replaced by the bitmap's pixel size before drawing; a missing
            // bitmap gets an opaque white box of the page size instead.
            r.size = new Size(bitmap.getWidth(), bitmap.getHeight());
            BitmapUtils.drawInRect(bitmap, r, context);
        } else {
            paint.setARGB(255, 255, 255, 255);

            context.drawRect(r.origin.x, r.origin.y, r.origin.x + r.size.width, r.origin.y + r.size.height, paint);
        }
    }

    /**
     * Takes a region at the bottom of the bitmap, as wide as the reflection and twice as tall. It
     * halves and vertically flips that region, fades it through the shared DST_IN paint, and draws
     * it into the bounds. Any exception, such as a region outside the bitmap, is caught and no
     * reflection is drawn.
     */
    private void drawReflection(Bitmap _image, Rect reflectionBounds, Canvas context) {
        try {
            if(_image == null)
                return;

            Matrix flip = new Matrix();
            flip.setScale(0.5f, -0.5f);
            Bitmap image = Bitmap.createBitmap(_image ,0, (int)(_image.getHeight() - reflectionBounds.size.height * 2), (int)reflectionBounds.size.width, (int)reflectionBounds.size.height * 2, flip, false);

            Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas graphics = new Canvas(result);

            graphics.drawBitmap(image, 0, 0, null);

            graphics.drawRect(0, 0, image.getWidth(), image.getHeight(), cachedFade);

            BitmapUtils.drawInRect(result, reflectionBounds, context);
        } catch (Exception e) {}
    }

    private PPPagedDocThumbnailControl _control;

    private final Paint tempPaint = new Paint();
    private final Rect tempRect = new Rect();

    /**
     * Static, so the fade paint and its height are shared by all instances.
     */
    private static Paint cachedFade;
    private static float cachedHeight = -1;
}
