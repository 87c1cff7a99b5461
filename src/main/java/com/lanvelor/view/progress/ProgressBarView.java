/*
 * Draws a padded, pill-shaped track with a fill laid over it. The fill's width is the stored
 * percent of the track, and setProgress clamps the value and redraws.
 */
package com.lanvelor.view.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar of the buffering overlay: a dim rounded track filled from the left to
 * progress percent (0..100).
 */
public class ProgressBarView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress;

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        trackPaint.setColor(0x55FFFFFF);
        fillPaint.setColor(0xFFFF8A00);
    }

    /**
     * progress is clamped to 0..100.
     */
    public void setProgress(int progress) {
        // Example: 150 becomes 100 and -5 becomes 0, so the fill never passes the track.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Padding wider or taller than the view leaves no room, and nothing is drawn.
        if (right <= left || bottom <= top) {
            return;
        }
        // Half the height as the radius gives fully round ends.
        float radius = (bottom - top) / 2f;
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        if (progress > 0) {
            // Example: a 200-pixel track at 30 percent fills 60 pixels from the left padding; at 0
            // no fill is drawn.
            rect.set(left, top, left + (right - left) * progress / 100f, bottom);
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
        }
    }
}
