/*
 * Listens to three texture views of MainActivity, with behaviour chosen by the fixed mode. Mode 0
 * gives the zoom texture view's surface to the camera service when the preview is attached and the
 * camera is open, and takes it back on destroy. Modes 1 and other set or clear an availability
 * flag on the activity and, on availability, ask the service to refresh its matching texture. Size
 * changes and frame updates are ignored in every mode.
 */
package app.ui;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.gallalio.android.UI.AspectRatioTextureView;
import com.gallalio.android.usbcamera.MainActivity;
import com.gallalio.android.usbcamera.USBCameraService;

/**
 * Mode 0 drives the zoom preview texture; mode 1 toggles activity.internalTextureAvailable; any
 * other mode toggles activity.secondTextureAvailable.
 */
public final class TextureListener implements TextureView.SurfaceTextureListener {
    public final MainActivity activity;
    public final int mode;

    public TextureListener(MainActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    private final void onTextureAvailableInternal(SurfaceTexture surface, int width, int height) {
    }

    private final void onTextureSizeInternal(SurfaceTexture surface, int width, int height) {
    }

    private final void onTextureResizedInternal(SurfaceTexture surface, int width, int height) {
    }

    private final void onTextureDestroyedInternal(SurfaceTexture surface) {
    }

    private final void onTextureUpdatedInternal(SurfaceTexture surface) {
    }

    private final void onTextureReleasedInternal(SurfaceTexture surface) {
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        switch (this.mode) {
            case 0: {
                USBCameraService cameraService;
                Surface textureSurface;
                MainActivity activity = this.activity;
                if (activity.previewDetached || (cameraService = activity.cameraService) == null || !cameraService.isCameraOpened()) {
                    return;
                }
                AspectRatioTextureView aspectRatioTextureView = activity.zoomTextureView;
                // A surface already held by the view is kept; no new surface is handed over.
                if (aspectRatioTextureView.surface != null || (textureSurface = aspectRatioTextureView.getSurface()) == null) {
                    return;
                }
                activity.cameraService.setPreviewSurface(textureSurface);
                boolean fitToView = false;
                // As with the SurfaceView path, -1.0 asks setRatio to fit the preview to the view.
                if (activity.aspectRatioSetting == -1.0) {
                    fitToView = true;
                }
                activity.zoomTextureView.setRatio(activity.getPreviewRatio(), fitToView);
                return;
            }
            case 1:
                // Locks this listener instance, so a flag change and refresh on one listener never
                // overlap.
                synchronized (this) {
                    MainActivity activity = this.activity;
                    activity.internalTextureAvailable = true;
                    USBCameraService cameraService = activity.cameraService;
                    if (cameraService != null) {
                        cameraService.updatePreviewTexture();
                    }
                }
                return;
            default:
                synchronized (this) {
                    MainActivity activity = this.activity;
                    activity.secondTextureAvailable = true;
                    USBCameraService cameraService = activity.cameraService;
                    if (cameraService != null) {
                        cameraService.updateAuxiliaryTexture();
                    }
                }
                return;
        }
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // No mode reacts to size changes.
        switch (this.mode) {
        }
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                USBCameraService cameraService = activity.cameraService;
                // While the preview is detached, the service's surface is not this view's and
                // is left as it is.
                if (cameraService != null && !activity.previewDetached) {
                    cameraService.setPreviewSurface(null);
                }
                // The view's surface is released even when the service's surface was left in
                // place.
                activity.zoomTextureView.releaseSurface();
                // Returning true lets the TextureView release the SurfaceTexture itself after this
                // call.
                return true;
            }
            case 1:
                synchronized (this) {
                    this.activity.internalTextureAvailable = false;
                }
                return true;
            default:
                synchronized (this) {
                    this.activity.secondTextureAvailable = false;
                }
                return true;
        }
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // No mode reacts to frame updates.
        switch (this.mode) {
        }
    }
}
