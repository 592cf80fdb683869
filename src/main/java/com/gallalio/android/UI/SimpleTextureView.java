/*
 * Keeps a Surface over this TextureView's own SurfaceTexture, replaced when a texture becomes
 * available and released when it is destroyed. lockCanvas and unlockCanvasAndPost draw through
 * that Surface's hardware canvas.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

public final class SimpleTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public SimpleTextureView(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle);this.setSurfaceTextureListener(this);}
    public SimpleTextureView(Context context, AttributeSet attrs) {super(context, attrs);this.setSurfaceTextureListener(this);}
    public Surface surface;
    public int surfaceWidth = 0, surfaceHeight = 0;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int w, int h) {
        // A Surface left from an earlier texture is released before the new one is made.
        if (surface != null)
            surface.release();
        surface = new Surface(texture);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (surface != null)
            surface.release();
        surface = null;
        surfaceWidth = surfaceHeight = 0;
        // Returning true lets the TextureView release the SurfaceTexture.
        return true;
    }

    /**
     * Size changes keep the existing Surface.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int w, int h) {}

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

    /**
     * Returns null when no Surface exists or locking fails. Callers must check for null and pass
     * only a canvas obtained here to unlockCanvasAndPost.
     */
    @Override
    public Canvas lockCanvas() {
        try {
            //noinspection ConstantConditions
            if (surface != null)
                return surface.lockHardwareCanvas();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        try {
            if (surface != null)
                surface.unlockCanvasAndPost(canvas);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
