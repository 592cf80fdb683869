package com.gallalio.android.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Two-channel audio level meter of the main screen (activity_main.xml). setLevels stores the left
 * and right levels (dB-like 0..100) from any thread and redraws through
 * androidx.activity.i_2(17, this) posted to the view; onDraw paints the two bars.
 */
public class VUMeterView extends View {
    public VUMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VUMeterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Stores the levels and schedules a redraw. */
    public void setLevels(int left, int right) {
        throw new UnsupportedOperationException("SKELETON");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
