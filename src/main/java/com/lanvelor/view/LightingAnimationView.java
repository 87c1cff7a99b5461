/*
 * Draws a one-off diagonal light sweep over the view's area. startLighting() runs an animator that
 * moves fraction from 0 to 1, and each update invalidates the view. onDraw then shifts the
 * gradient built in onSizeChanged by that fraction. fraction doubles as the idle flag, so drawing
 * happens only while a sweep runs and after the view has a size.
 */
package com.lanvelor.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Transparent overlay that, after startLighting(), sweeps a slanted band of light once across
 * itself from left to right (a focused cell "lights up"). Draws nothing at other times.
 */
public class LightingAnimationView extends View {

    private static final long DURATION_MS = 800;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private LinearGradient gradient;
    private ValueAnimator animator;
    /** Sweep progress 0..1 while lighting, -1 when idle. */
    private float fraction = -1f;

    public LightingAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts one sweep; a sweep already running starts over.
     */
    public void startLighting() {
        // Cancelling first stops the old update listener, so two animators never write fraction at
        // the same time.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (float) animation.getAnimatedValue();
                // Marks the view idle on the final frame, so later redraws draw nothing until the
                // next sweep.
                if (fraction >= 1f) {
                    fraction = -1f;
                }
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A band half as wide as the view, white in the middle and clear at both sides, slanted
        // by running the gradient from top-left to bottom-right.
        float band = Math.max(1, w / 2f);
        // The max keeps the gradient's end apart from its start when the width is 0. CLAMP extends
        // the clear end colours beyond the band, so only the band shows.
        gradient = new LinearGradient(0, 0, band, h / 2f,
                new int[]{0x00FFFFFF, 0x80FFFFFF, 0x00FFFFFF}, new float[]{0f, 0.5f, 1f},
                Shader.TileMode.CLAMP);
        paint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fraction < 0f || gradient == null) {
            return;
        }
        int w = getWidth();
        // The band enters fully left of the view and leaves fully right of it.
        float offset = -w / 2f + fraction * (w + w / 2f);
        // Example for w = 200: the band is 100 wide, and offset runs from -100 (band at -100..0)
        // to 200 (band at 200..300).
        matrix.setTranslate(offset, 0);
        gradient.setLocalMatrix(matrix);
        canvas.drawRect(0, 0, w, getHeight(), paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops updates once the view is detached; resetting fraction means a reattached view does
        // not draw a stale band.
        if (animator != null) {
            animator.cancel();
        }
        fraction = -1f;
        super.onDetachedFromWindow();
    }
}
