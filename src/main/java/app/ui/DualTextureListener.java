/*
 * Connects one zoomable TextureView to the renderer holder of its dual-texture parent. When the
 * view's texture becomes available, the view's surface is added to the renderer under its hash
 * code. When the texture is destroyed, the surface is removed under that same key and released.
 * The view is held weakly, so once it is collected both callbacks just return.
 */
package app.ui;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.serenegiant.glutils.AbstractRendererHolder;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.usbcamera.DualTextureView;

import java.lang.ref.WeakReference;

public final class DualTextureListener implements TextureView.SurfaceTextureListener {
        public final WeakReference viewRef;
        public final DualTextureView dualTextureView;

        public DualTextureListener(DualTextureView instance, ZoomableTextureView view) {
            this.dualTextureView = instance;
            this.viewRef = new WeakReference(view);
            // The listener registers itself here, so constructing it is enough to wire up the
            // view.
            view.setSurfaceTextureListener(this);
        }

        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            ZoomableTextureView view = (ZoomableTextureView) this.viewRef.get();
            if (view != null) {
                DualTextureView parent = this.dualTextureView;
                AbstractRendererHolder rendererHolder = parent.rendererHolder;
                if (rendererHolder != null) {
                    // Already registered
                    if (view.surface != null) {
                        return;
                    }
                    // The hash code is the renderer key, so the same Surface object has to be used
                    // again when removing it.
                    Surface previewSurface = view.getSurface();
                    if (previewSurface != null) {
                        rendererHolder.addSurface(previewSurface.hashCode(), previewSurface, false);
                    }
                }
            }
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            ZoomableTextureView view = (ZoomableTextureView) this.viewRef.get();
                        if (view == null) {
                return true;
            }
            DualTextureView parent = this.dualTextureView;
            AbstractRendererHolder rendererHolder = parent.rendererHolder;
                        if (rendererHolder != null) {
                Surface previewSurface = view.getSurface();
                if (previewSurface != null) {
                    rendererHolder.removeSurface(previewSurface.hashCode());
                }
            }
            view.releaseSurface();
            // Returning true tells the TextureView to release the SurfaceTexture itself.
            return true;
        }

        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
