/*
 * Connects a SurfaceView to the renderer holder of its dual-surface parent. The created surface is
 * kept and added to the renderer under its hash code; on destruction it is removed under that same
 * key and forgotten.
 */
package app.ui;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.serenegiant.glutils.AbstractRendererHolder;
import com.gallalio.android.usbcamera.DualSurfaceView;

import java.lang.ref.WeakReference;

public final class SurfaceHolderCallback implements SurfaceHolder.Callback {
        public final WeakReference viewRef;
        public final DualSurfaceView dualSurfaceView;
        public Surface surface;

        public SurfaceHolderCallback(DualSurfaceView instance, SurfaceView view) {
            this.dualSurfaceView = instance;
            this.viewRef = new WeakReference(view);
            // Adding itself to the holder here means construction alone wires up the callbacks.
            view.getHolder().addCallback(this);
        }
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
        public void surfaceCreated(SurfaceHolder holder) {
            AbstractRendererHolder rendererHolder = this.dualSurfaceView.rendererHolder;
            Surface newSurface = holder.getSurface();
            // Kept even when no renderer exists yet, so surfaceDestroyed can still remove it if a
            // renderer is present by then.
            this.surface = newSurface;
            // Surfaces are registered with the renderer under their hash code
            if (rendererHolder != null) {
                rendererHolder.addSurface(newSurface.hashCode(), this.surface, false);
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            if (this.surface != null) {
                AbstractRendererHolder rendererHolder = this.dualSurfaceView.rendererHolder;
                if (rendererHolder != null) {
                    rendererHolder.removeSurface(this.surface.hashCode());
                }
            }
            // Cleared in every case, so a second destroy call does nothing.
            this.surface = null;
        }
    }
