/*
 * Animation subclasses that interpolate linearly in interpolatedTime from start values captured at
 * construction to target values. The zoom and slide animations write translation and scale
 * directly onto a view's properties. The generic one hands each interpolated time to a callback
 * and can run a completion when it ends. The matrix one writes scale and translation into the
 * frame's transformation matrix.
 */
package com.altero.pugpig.ui;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.altero.pugpig.util.RunnableWith;

public class PPAnimation {
    public static class ZoomAnimation extends Animation {
        private final View view;
        private final float fromX, fromY, fromScale;
        private final float toX, toY, toScale;

        public ZoomAnimation(View view, float toScale, Point center) {
            this.view= view;
            fromX= view.getTranslationX(); fromY= view.getTranslationY();
            // With a center, the target translation is the center minus half the view's size; for
            // example, center x 400 on a 200-wide view gives 300. A null center keeps the current
            // translation, so only the scale changes.
            toX= (center != null)
                ? center.x- view.getWidth()* 0.5f
                : fromX;
            toY= (center != null)
                ? center.y- view.getHeight()* 0.5f
                : fromY;
            // The starting scale is read from the X axis alone and is applied to both axes on
            // every frame.
            fromScale= view.getScaleX();
            this.toScale= toScale;
        }

        @Override protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            float tx= fromX+ (toX- fromX)* interpolatedTime;
            float ty= fromY+ (toY- fromY)* interpolatedTime;
            float scale= fromScale+ (toScale- fromScale)* interpolatedTime;

            view.setTranslationX(tx); view.setTranslationY(ty);
            view.setScaleX(scale);    view.setScaleY(scale);
        }
    }
    
    public static class GenericAnimation extends Animation {
        private final RunnableWith<Float> animationStep;

        public GenericAnimation(long duration, RunnableWith<Float> animationStep, final Runnable completion) {
            this.animationStep= animationStep; setDuration(duration);

            if (completion != null) {
                setAnimationListener(new Animation.AnimationListener() { 
                        @Override public void onAnimationStart(Animation animation)  {}
                        @Override public void onAnimationEnd(Animation animation)    { completion.run(); }
                        @Override public void onAnimationRepeat(Animation animation)  {}
                });
            }
        }

        @Override protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // The callback does all the work on each frame; the transformation passed in is left
            // unchanged.
            animationStep.run(interpolatedTime);
        }
    }

    public static class SlideAnimation extends Animation {
        private final View view;
        private final float fromX, toX;

        public SlideAnimation(View view, float toX) {
            this.view= view;
            fromX= view.getTranslationX();
            this.toX= toX;
        }

        @Override protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            float tx= fromX+ (toX- fromX)* interpolatedTime;
            view.setTranslationX(tx);
        }
    }

    public static class MatrixAnimation extends Animation {

        /**
         * Construct a new matrix animation for the given matrices.
         *
         * @param fromMatrix the starting matrix
         * @param toMatrix the ending matrix
         */
        public MatrixAnimation(Matrix fromMatrix, Matrix toMatrix) {
            fromMatrix.getValues(from);
            toMatrix.getValues(to);
        }

        @Override protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            Matrix matrix= transformation.getMatrix();

            // Only the X scale and the two translations are blended. The result uses the same
            // scale on both axes and drops any rotation, skew or Y scale from either matrix.
            float scale= from[Matrix.MSCALE_X]+ (to[Matrix.MSCALE_X]- from[Matrix.MSCALE_X])* interpolatedTime;
            float tx= from[Matrix.MTRANS_X]+ (to[Matrix.MTRANS_X]- from[Matrix.MTRANS_X])* interpolatedTime;
            float ty= from[Matrix.MTRANS_Y]+ (to[Matrix.MTRANS_Y]- from[Matrix.MTRANS_Y])* interpolatedTime;

            matrix.setScale(scale, scale);
            matrix.postTranslate(tx, ty);
        }

        /**
         * Field initializers run before the constructor body, so these arrays already exist when
         * getValues fills them, even though they are declared last.
         */
        private final float to[]= new float[9];
        private final float from[]= new float[9];
    }
}
