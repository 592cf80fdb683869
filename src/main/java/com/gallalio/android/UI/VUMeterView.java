package com.gallalio.android.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.activity.ActionRunnable;

/**
 * Two-channel audio level meter of the main screen (activity_main.xml). setLevels stores the left
 * and right levels (dB-like 0..100) from any thread and redraws through
 * androidx.activity.ActionRunnable(17, this) posted to the view; onDraw paints the two bars.
 */
public class VUMeterView extends View {
    public volatile int leftLevel, rightLevel;
    public final Paint paint = new Paint();
    public final ActionRunnable redrawTask = new ActionRunnable(17, this);

    public VUMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VUMeterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Stores the levels and schedules a redraw. */
    public void setLevels(int left, int right) {
        leftLevel = left;
        rightLevel = right;
        post(redrawTask);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The left channel fills the upper half of the view, the right channel the lower half.
        final float half = getHeight() / 2f;
        drawBar(canvas, leftLevel, 0f, half);
        drawBar(canvas, rightLevel, half, getHeight());
    }

    /** One bar from the left edge, as long as level percent of the width; yellow above 70, red above 90. */
    private void drawBar(Canvas canvas, int level, float top, float bottom) {
        final int clamped = Math.max(0, Math.min(100, level));
        paint.setColor(clamped > 90 ? Color.RED : clamped > 70 ? Color.YELLOW : Color.GREEN);
        canvas.drawRect(0f, top, getWidth() * clamped / 100f, bottom, paint);
    }
}
