/*
 * Tracks the main activity's preview SurfaceView: its surface is always stored on the activity,
 * but it is given to the camera service only when the preview is attached, the service exists and
 * the camera is open, and then the zoom view's ratio is set. On destroy the stored surface is
 * cleared, and so is the service's surface when attached.
 */
package app.ui;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.gallalio.android.usbcamera.MainActivity;
import com.gallalio.android.usbcamera.USBCameraService;

public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final MainActivity activity;

    public SurfaceCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceCreated(SurfaceHolder holder) {
        USBCameraService cameraService;
        Surface surface = holder.getSurface();
        MainActivity activity = this.activity;
        // Stored even when it is not used now, so the surface can be attached later.
        activity.previewSurface = surface;
        if (activity.previewDetached || (cameraService = activity.cameraService) == null || !cameraService.isCameraOpened()) {
            return;
        }
        activity.cameraService.setPreviewSurface(activity.previewSurface);
        boolean fitToView = false;
        // An aspectRatioSetting of -1.0 makes setRatio fit the preview to the view.
        if (activity.aspectRatioSetting == -1.0) {
            fitToView = true;
        }
        activity.zoomSurfaceView.setRatio(activity.getPreviewRatio(), fitToView);
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceDestroyed(SurfaceHolder holder) {
        MainActivity activity = this.activity;
        activity.previewSurface = null;
        USBCameraService cameraService = activity.cameraService;
        // A detached preview uses another surface, which is left in place.
        if (cameraService != null && !activity.previewDetached) {
            cameraService.setPreviewSurface(null);
        }
    }
}
