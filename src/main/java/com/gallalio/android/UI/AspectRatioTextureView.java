/*
 * Applies the same aspect-ratio measuring as AspectRatioSurfaceView to a TextureView, and also
 * lends out one Surface built over its SurfaceTexture. getSurface creates that Surface on first
 * use and caches it. releaseSurface frees it, so the next getSurface builds a fresh one from the
 * current texture. setRatio and setScale request a new layout when their values change.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

public class AspectRatioTextureView extends TextureView {
    public AspectRatioTextureView(Context context) { super(context); }
    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public AspectRatioTextureView(Context context, AttributeSet attrs) { super(context, attrs); }

    public double ratio = -1.0;
    public double measuredRatio = -1.0;
    public boolean cropToFit = false;
    public double scale = 1.0f;
    /**
     * Cached Surface, owned by this view until releaseSurface is called.
     */
    public Surface surface;

    public final Surface getSurface() {
        if (surface == null) {
            final SurfaceTexture texture = getSurfaceTexture();
            // Stays null while no SurfaceTexture exists, so callers must call again once the
            // texture is ready.
            if (texture != null) surface = new Surface(texture);
        }
        return surface;
    }

    public final void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public void setRatio(double ratio, boolean cropToFit) {
        // Negative ratios throw, so the default -1 pass-through can only come back by writing the
        // field directly.
        if (ratio < 0) throw new IllegalArgumentException();
        if (this.ratio != ratio || this.cropToFit != cropToFit) {
            this.ratio = ratio;
            this.cropToFit = cropToFit;
            requestLayout();
        }
    }

    public final void setScale(double scale) {
        if (scale < 0) throw new IllegalArgumentException();
        if (this.scale != scale) {
            this.scale = scale;
            requestLayout();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredRatio = ratio;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A ratio of 0 uses the raw spec sizes before padding is removed, so with padding it
        // differs slightly from the padded area's own ratio.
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
            double ratioDiff = (measuredRatio / (ratioWidth / ratioHeight)) - 1.0;

            int finalWidth = 0, finalHeight = 0;
            if (cropToFit) {
                double scaleRatio = 1.0;
                if (ratioDiff > 0) {
                    // Cover case, wide target: 1000x1000, no padding and ratio 16/9 give myHeight
                    // 562 and scaleRatio about 1.78, so the view measures about 1779x1000 and
                    // overflows sideways.
                    int myHeight = (int)(ratioWidth / measuredRatio) + paddingHeight;
                    scaleRatio = ((height + paddingHeight) * 1.0f) / myHeight;
                    finalWidth = (int)((width + paddingWidth) * scaleRatio);
                    finalHeight = (int)(myHeight * scaleRatio);
                } else {
                    // Cover case, narrow target: ratio 9/16 on the same area gives myWidth 562,
                    // then about 1000x1779, overflowing downwards.
                    int myWidth = (int)(ratioHeight * measuredRatio) + paddingWidth;
                    scaleRatio = ((width + paddingWidth) * 1.0f) / myWidth;
                    finalWidth = (int)(myWidth * scaleRatio);
                    finalHeight = (int)((height + paddingHeight) * scaleRatio);
                }
            } else {
                if(ratioDiff > 0) height = (int)(ratioWidth / measuredRatio);
                else width = (int)(ratioHeight * measuredRatio);
                finalWidth = width + paddingWidth;
                finalHeight = height + paddingHeight;
            }

            // scale is applied after padding is added back, so the padding scales too.
            finalWidth = (int)(finalWidth * scale);
            finalHeight = (int)(finalHeight * scale);

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
