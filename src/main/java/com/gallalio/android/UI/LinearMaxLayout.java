/*
 * Caps a LinearLayout's measured size at 800 dp wide and 0.618 of that high, with each cap further
 * limited by what the parent offers.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.gallalio.android.usbcamera.MainActivity;

public class LinearMaxLayout extends LinearLayout {
    public final float density;

    public LinearMaxLayout(MainActivity activity) {
        super(activity);
        density = activity.getResources().getDisplayMetrics().density;
    }

    public LinearMaxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
    }

    public LinearMaxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Requests a new layout so the caps are recomputed against the new parent size; density is
        // read only once, at construction.
        requestLayout();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        final float maxWidth = density * 800.0f;

        // Both specs become AT_MOST whatever mode came in, so an incoming size of 0 gives a bound
        // of 0. At density 2 the caps are 1600 and (int)(1600 * 0.618) = 988 pixels.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min((int)maxWidth, width), MeasureSpec.AT_MOST);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min((int)(maxWidth * 0.618f), height), MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
