/*
 * Shows a bitmap fitted to its parent and lets the user pan, pinch-zoom, double-tap zoom and swipe
 * vertically to dismiss. Touches go first to a GestureDetector for taps, then to handleImageTouch,
 * which picks a mode on finger down and turns each move into a candidate matrix in tempMatrix.
 * Every candidate passes through modifyMatrixWithinBounds, which clamps scale and translation
 * against the fit scale computed by reset, then either applies the result at once or animates to
 * it. changeStarted and changeEnded bracket interactions and fire the start and end callbacks, the
 * end one after a one-second quiet period.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.altero.pugpig.util.RunnableWith;

public class ZoomableImageView extends AppCompatImageView {

    private Bitmap image;

    private Runnable onChangeStart = null;
    private Runnable onChangeEnd = null;
    private RunnableWith<Boolean> onZoomChanged = null;
    private Runnable onDismiss = null;

    public ZoomableImageView(Context context) {
        super(context);
        init();
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        super.setScaleType(ImageView.ScaleType.MATRIX);

        GestureDetector tapDetector = new GestureDetector(this.getContext(), new GestureListener());

        // The tap detector sees each event first; when it reports the event consumed, as a double
        // tap does, handleImageTouch is skipped for that event.
        this.setOnTouchListener((v, e) -> { return tapDetector.onTouchEvent(e) || handleImageTouch(e); });
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);

        // Fitting is deferred until the view has a width; otherwise onSizeChanged performs it once
        // a size arrives.
        if (bm != image) {
            image = bm;
            if (bm != null && getWidth() > 0)
                reset(false);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (image != null && w > 0 && h > 0)
            reset(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {

        // The event is always reported as consumed, so this view keeps receiving the rest of a
        // gesture even when the touch handlers return false.
        super.dispatchTouchEvent(e);
        return true;
    }

    public void setOnChangeStart(Runnable onChangeStart) {
        this.onChangeStart = onChangeStart;
    }

    public void setOnChangeEnd(Runnable onChangeEnd) {
        this.onChangeEnd = onChangeEnd;
    }

    public void setOnZoomChanged(RunnableWith<Boolean> onZoomChanged) {
        this.onZoomChanged = onZoomChanged;
    }

    public void setOnDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
    }

    /**
     * DRAG pans a zoomed image, ZOOM follows a two-finger pinch, and DISMISS tracks a vertical
     * swipe on an unzoomed image.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final int DISMISS = 3;
    /**
     * matrix is what is displayed, savedMatrix is the snapshot taken at gesture start, and
     * tempMatrix is the candidate; tempMatrixValues keeps the last candidate's values and is what
     * zoomed() reads.
     */
    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private Matrix tempMatrix = new Matrix();
    private float[] tempMatrixValues = new float[9];
    private int mode = NONE;
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    /**
     * Fit scale and parent size, both set by reset and used as the limits in
     * modifyMatrixWithinBounds.
     */
    private float smallestScale = 0;
    private float frameWidth = 0;
    private float frameHeight = 0;
    private boolean changing = false;

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // While zoomed a single tap does nothing; otherwise it runs the dismiss callback.
            if (zoomed()) return false;

            if (onDismiss != null)
                onDismiss.run();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            if (zoomed()) {
                reset(true);
            }
            else {
                // Use event X and Y to zoom to interesting view
                tempMatrix.set(savedMatrix);
                // The scale doubles around the tapped point starting from savedMatrix, the matrix
                // captured at the last finger down, and the result is animated; a fit scale of 0.4
                // becomes 0.8.
                tempMatrix.postScale(2f, 2f, e.getX(), e.getY());

                modifyMatrixWithinBounds(true, false);
            }

            return true;
        }
    }

    /**
     * The fit scale makes the whole image visible inside the parent. Example: a 1000x500 image in
     * a 400x800 parent has ratio 0.5, below 2, so the scale is 400 / 1000 = 0.4 and the image
     * shows at 400x200; the zero translation is then centred by the bounds clamp.
     */
    private void reset(boolean toLimit)
    {
        ViewGroup parent = (ViewGroup)this.getParent();
        Rect parentBounds = new Rect(0, 0, parent.getWidth(), parent.getHeight());

        frameWidth = parentBounds.size.width;
        frameHeight = parentBounds.size.height;

        float ratio = (float)image.getHeight() / (float)image.getWidth();
        if (ratio < frameHeight / frameWidth )
            smallestScale = frameWidth / image.getWidth();
        else
            smallestScale = frameHeight / image.getHeight();

        tempMatrix.reset();
        tempMatrix.postScale(smallestScale, smallestScale);

        // Restores full background opacity after a dismiss swipe faded it.
        this.getBackground().setAlpha(255);

        modifyMatrixWithinBounds(toLimit, false);
    }

    public Rect imageRect()
    {
        return imageRect;
    }

    private boolean zoomed()
    {
        // Exact float comparison against the fit scale; any other value counts as zoomed.
        return tempMatrixValues[Matrix.MSCALE_X] != smallestScale;
    }

    private Rect imageRect = null;

    private void modifyMatrixWithinBounds(boolean mayAnimate, boolean ignoreLimits)
    {
        tempMatrix.getValues(tempMatrixValues);

        float curScale = tempMatrixValues[Matrix.MSCALE_X];

        // Candidates above eight times the fit scale are dropped entirely, leaving the shown
        // matrix as it was.
        float max = 8.0f * smallestScale;
        if (curScale  > max)
            return;

        // Normally the scale cannot shrink below the fit scale. The dismiss drag passes ignoreLimits
        // so that the image can shrink below it.
        float targetScale = ignoreLimits ? tempMatrixValues[Matrix.MSCALE_X] : Math.max(tempMatrixValues[Matrix.MSCALE_X], smallestScale);

        float realWidth = image.getWidth() * targetScale;
        float realHeight = image.getHeight() * targetScale;

        if (!ignoreLimits) {
            // Smaller than the frame, both bounds collapse to the centring offset; larger, the
            // translation is held between frame - real and 0 so no gap shows. Example: frame 400
            // and image 800 keep the x translation within -400 to 0.
            float xMax = Math.max((frameWidth - realWidth) / 2, 0);
            float yMax = Math.max((frameHeight - realHeight) / 2, 0);

            tempMatrixValues[Matrix.MTRANS_X] = Math.min(Math.max(tempMatrixValues[Matrix.MTRANS_X], frameWidth - realWidth), xMax);
            tempMatrixValues[Matrix.MTRANS_Y] = Math.min(Math.max(tempMatrixValues[Matrix.MTRANS_Y], frameHeight - realHeight), yMax);
        }

        // Scale is written to both axes so the result is always uniform.
        tempMatrixValues[Matrix.MSCALE_Y] = tempMatrixValues[Matrix.MSCALE_X] = targetScale;

        tempMatrix.setValues(tempMatrixValues);

        // Matrix.equals compares values, so an unchanged result skips callbacks and redrawing.
        if (!tempMatrix.equals(matrix)) {
            // Records the on-screen position and the rounded-up scaled size, returned by
            // imageRect().
            imageRect = new Rect(tempMatrixValues[Matrix.MTRANS_X], tempMatrixValues[Matrix.MTRANS_Y], (float)Math.ceil(realWidth), (float)Math.ceil(realHeight));

            if (onZoomChanged != null)
                onZoomChanged.run(zoomed());

            // The animation interpolates matrix itself toward the candidate over 500 ms; the other
            // branch assigns the candidate at once.
            if (mayAnimate) {
                tempMatrix.setValues(tempMatrixValues);

                ImageViewMatrixAnimation animation = new ImageViewMatrixAnimation(this, matrix, tempMatrix);

                animation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(android.view.animation.Animation animation) {
                        changeStarted();
                    }

                    @Override
                    public void onAnimationEnd(android.view.animation.Animation animation) {
                        changeEnded();
                    }

                    @Override
                    public void onAnimationRepeat(android.view.animation.Animation animation) {
                    }
                });
                startAnimation(animation);
            } else {
                matrix.setValues(tempMatrixValues);
                this.setImageMatrix(matrix);
            }
        }
    }

    private class ImageViewMatrixAnimation extends android.view.animation.Animation {

        /**
         * Rows hold the start values, the end values and the interpolated values being applied.
         */
        private float[][] values = new float[3][9];
        private ImageView target;
        private Matrix from;

        public ImageViewMatrixAnimation(ImageView target, Matrix from, Matrix to) {

            this.target = target;
            this.from = from;

            from.getValues(values[0]);
            to.getValues(values[1]);

            setDuration(500);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            // Each of the nine entries is interpolated linearly: halfway through, a scale going
            // from 0.4 to 0.8 is 0.6.
            for (int i = 0; i < 9; i++)
                values[2][i] = values[0][i] + (values[1][i] - values[0][i]) * interpolatedTime;

            from.setValues(values[2]);
            target.setImageMatrix(from);

            target.invalidate();
        }
    }


    private boolean handleImageTouch(MotionEvent e)
    {

        // ACTION_MASK strips the pointer index so second-finger down and up events match their
        // cases.
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(e.getX(), e.getY());
                // One finger on a zoomed image pans; on a fitted image it starts a possible
                // dismiss swipe.
                if (zoomed()) {
                    mode = DRAG;
                    changeStarted();
                }
                else
                    mode = DISMISS;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(e);
                // A pinch starts only when the fingers are more than 5 px apart, keeping the later
                // spacing ratio away from a near-zero divisor.
                if (oldDist > 5f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, e);
                    mode = ZOOM;
                    changeStarted();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:

                // A dismiss swipe that moved more than a fifth of the frame height runs onDismiss,
                // such as 160 px for an 800 px frame; a shorter one animates back to the fit.
                // Lifting either finger of a pinch also ends the gesture.
                if (mode == DISMISS) {
                    if (onDismiss != null && Math.abs(e.getY() - start.y) > frameHeight * 0.2f)
                        onDismiss.run();
                    else
                        reset(true);
                }
                mode = NONE;
                changeEnded();
                break;

            case MotionEvent.ACTION_MOVE:

                // Each move starts again from savedMatrix, so it applies the total change since
                // the gesture began, not an increment.
                tempMatrix.set(savedMatrix);

                if (mode == DRAG) {
                    tempMatrix.postTranslate(e.getX() - start.x, e.getY() - start.y); // create the transformation in the matrix of points
                    modifyMatrixWithinBounds(false, false);
                } else if (mode == ZOOM) {

                    float newDist = spacing(e);
                    if (newDist > 5f) {

                        // The ratio of current finger spacing to the spacing at pinch start is the
                        // scale relative to savedMatrix.
                        float scale = newDist / oldDist;

                        tempMatrix.postScale(scale, scale, mid.x, mid.y); // create the scaling matrix
                        modifyMatrixWithinBounds(false, false);
                    }
                } else if (mode == DISMISS) {
                    float dX = Math.abs(e.getX() - start.x);
                    float dY = Math.abs(e.getY() - start.y);

                    // Mostly horizontal moves, or those under 10 px vertically, are left unhandled
                    // here.
                    if (dX > dY || dY < 10)
                        return false;

                    changeStarted();

                    // The image shrinks and fades as it is dragged: with an 800 px frame a 200 px
                    // drag gives scale 0.5 and background alpha 127. ignoreLimits lets it go below
                    // the fit scale and skip the translation clamp.
                    float scale = Math.max(1 - dY * 2 / frameHeight, 0);
                    this.getBackground().setAlpha((int)Math.min(scale*255, 255));

                    tempMatrix.postTranslate(0f,  e.getY() - start.y);
                    tempMatrix.postScale(scale, scale, frameWidth / 2f, e.getY());
                    modifyMatrixWithinBounds(false, true);
                }
                break;

        }

        return true;
    }

    private void changeEnded()
    {
        // The end callback is posted only if no new change started within 1000 ms; a change
        // starting inside that window suppresses this end notice while changeStarted sends a fresh
        // start.
        if (!changing)
            return;

        changing = false;

        this.postDelayed(() -> {

            if (changing)
                return;

            if (onChangeEnd != null)
                this.post(onChangeEnd);

        }, 1000);
    }

    private void changeStarted()
    {
        // The guard makes repeated start calls during one interaction, such as every dismiss move,
        // notify only once.
        if (changing)
            return;

        changing = true;

        if (onChangeStart != null)
            this.post(onChangeStart);
    }

    private float spacing(MotionEvent event) {
        // Reads the first two pointers; callers reach it only from a second-finger down or in ZOOM
        // mode.
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Changes are ignored because all zoom handling depends on the MATRIX scale type that init
     * sets through super.
     */
    @Override
    public void setScaleType(ImageView.ScaleType scaleType) {
        // Scale type is fixed to MATRIX
    }
}
