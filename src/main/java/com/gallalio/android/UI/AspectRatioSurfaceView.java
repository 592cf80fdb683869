/*
 * Sizes a SurfaceView to an aspect ratio while measuring, either fitting inside the offered size
 * or covering it, then multiplies the result by scale. ratio picks the mode: a negative value
 * leaves measuring to SurfaceView, 0 takes the ratio of the incoming size, and a positive value is
 * used as given. The ratio actually used is stored in measuredRatio.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AspectRatioSurfaceView extends SurfaceView {
    public AspectRatioSurfaceView(Context context) { super(context); }
    public AspectRatioSurfaceView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public AspectRatioSurfaceView(Context context, AttributeSet attrs) { super(context, attrs); }

    public double ratio = -1.0;
    public double measuredRatio = -1.0;
    /**
     * When true, the box grows to cover the available space instead of fitting inside it.
     */
    public boolean cropToFit = false;
    /**
     * Factor applied to the final measured width and height; ZoomableSurfaceView sets it for zoom
     * at 1 or more.
     */
    public double scale = 1.0f;

    public final void setScale(double scale) {
        // A negative scale throws. A changed value triggers a layout pass, and an equal one does
        // not.
        if (scale < 0) throw new IllegalArgumentException();
        if (this.scale != scale) {
            this.scale = scale;
            requestLayout();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredRatio = ratio;
        // Only the sizes of the specs are read. When a ratio applies, the incoming mode is ignored
        // and the result is forced to EXACTLY.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (measuredRatio == 0) {
            measuredRatio = (double)width / (double)height;
        }

        if(measuredRatio > 0) {
            int paddingWidth = getPaddingLeft() + getPaddingRight();
            int paddingHeight = getPaddingTop() + getPaddingBottom();

            width = width - paddingWidth;
            height = height - paddingHeight;

            double ratioWidth = width;
            double ratioHeight = height;
            // This is positive when the target is wider than the padded area, and its sign picks
            // which dimension to adjust.
            double ratioDiff = (measuredRatio / (ratioWidth / ratioHeight)) - 1.0;

            int finalWidth = 0, finalHeight = 0;
            if (cropToFit) {
                double scaleRatio = 1.0;
                if (ratioDiff > 0) {
                    int myHeight = (int)(ratioWidth / measuredRatio) + paddingHeight;
                    scaleRatio = ((height + paddingHeight) * 1.0f) / myHeight;
                    finalWidth = (int)((width + paddingWidth) * scaleRatio);
                    finalHeight = (int)(myHeight * scaleRatio);
                } else {
                    int myWidth = (int)(ratioHeight * measuredRatio) + paddingWidth;
                    scaleRatio = ((width + paddingWidth) * 1.0f) / myWidth;
                    finalWidth = (int)(myWidth * scaleRatio);
                    finalHeight = (int)((height + paddingHeight) * scaleRatio);
                }
            } else {
                // Fit case: 1000x1000 with no padding and ratio 16/9 gives ratioDiff 0.78, so
                // height becomes (int)(1000 / 1.78) = 562 and the view measures 1000x562.
                if(ratioDiff > 0) height = (int)(ratioWidth / measuredRatio);
                else width = (int)(ratioHeight * measuredRatio);
                finalWidth = width + paddingWidth;
                finalHeight = height + paddingHeight;
            }

            finalWidth = (int)(finalWidth * scale);
            finalHeight = (int)(finalHeight * scale);

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
