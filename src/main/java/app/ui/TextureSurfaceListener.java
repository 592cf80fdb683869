/*
 * One texture listener type serving three owners, chosen by mode. Mode 0 marks a lock screen
 * activity active, asks its camera service to update the preview texture and relays the layout,
 * then clears the flag on destruction. Mode 1 attaches the lock screen's camera view surface to an
 * opened camera and sizes the view to the video. Other modes do the same for a floating window,
 * where a stored aspect ratio setting can replace the video's own. On destruction, every mode
 * other than 0 detaches the preview from the service before releasing the view's surface.
 */
package app.ui;

import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;

import com.gallalio.android.FloatWindow.FloatingLayout;
import com.gallalio.android.usbcamera.LockScreenActivity;
import com.gallalio.android.usbcamera.SettingsActivity;

public final class TextureSurfaceListener implements TextureView.SurfaceTextureListener {

    // 0 and 1: target is a LockScreenActivity, otherwise a FloatingLayout
    public final int mode;
    public final KeyEvent.Callback target;

    public TextureSurfaceListener(KeyEvent.Callback target, int mode)
    {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        switch(mode)
        {
            case 0:
                // The same monitor guards the flag in onSurfaceTextureDestroyed, so setting and
                // clearing it do not interleave for one listener.
                synchronized(this)
                {
                    ((LockScreenActivity) target).active = true;
                    if (((LockScreenActivity) target).cameraService != null) {
                        ((LockScreenActivity) target).cameraService.updatePreviewTexture();
                    }
                    ((LockScreenActivity) target).updateCameraLayout();
                }
                break;
            case 1:
                LockScreenActivity activity = (LockScreenActivity) target;
                // Nothing is attached while the camera is closed. The surface is attached only if
                // the view has none yet, so a repeated callback adds nothing.
                if (activity.cameraService != null && activity.cameraService.isCameraOpened())
                {
                    if (activity.uvcCameraView.surface == null) {
                        Surface previewSurface = activity.uvcCameraView.getSurface();
                        if (previewSurface != null) {
                            activity.cameraService.setPreviewSurface(previewSurface);
                            // The float cast keeps the fraction: 1280 by 720 gives 1.777 rather
                            // than the integer 1.
                            activity.uvcCameraView.setRatio((float) activity.cameraService.getVideoWidth() / activity.cameraService.getVideoHeight(), false);
                        }
                    }
                }
                break;
            default:
            {
                FloatingLayout floatingLayout = (FloatingLayout) target;
                if (floatingLayout.cameraService != null && floatingLayout.cameraService.isCameraOpened()) {
                    if (floatingLayout.textureView.surface == null) {
                        Surface previewSurface = floatingLayout.textureView.getSurface();
                        if (previewSurface != null) {
                            floatingLayout.cameraService.setPreviewSurface(previewSurface);
                            floatingLayout.aspectRatio = (float) floatingLayout.cameraService.getVideoWidth() / floatingLayout.cameraService.getVideoHeight();
                            // A configured aspect ratio overrides the video's own
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(floatingLayout.getContext());
                            // 0.0 means no override. A missing key falls back to index 0, and a
                            // non-numeric value or an out-of-range index is caught and leaves 0.0.
                            double ratio = 0.0;
                            try {
                                int idx = Integer.parseInt(prefs.getString("video_aspect_ratio", "0"));
                                ratio = SettingsActivity.ASPECT_RATIOS[idx];
                            } catch (Exception ignored) {
                            }
                            if (ratio > 0.0) {
                                // In portrait the stored ratio is inverted, so 1.5 becomes about
                                // 0.667.
                                if (floatingLayout.cameraService.isPortrait()) {
                                    floatingLayout.aspectRatio = 1.0f / (float) ratio;
                                } else {
                                    floatingLayout.aspectRatio = (float) ratio;
                                }
                            }
                            floatingLayout.textureView.setRatio(floatingLayout.aspectRatio, true);
                            floatingLayout.applyScale();
                        }
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        switch(mode)
        {
            case 0:
                synchronized(this)
                {
                    ((LockScreenActivity) target).active = false;
                }
                break;
            case 1:
                LockScreenActivity activity = (LockScreenActivity) target;
                if (activity.cameraService != null) {
                    // The service drops the surface before the view releases it.
                    activity.cameraService.setPreviewSurface(null);
                }
                activity.uvcCameraView.releaseSurface();
                break;
            default:
                FloatingLayout floatingLayout = (FloatingLayout) target;
                if (floatingLayout.cameraService != null) {
                    floatingLayout.cameraService.setPreviewSurface(null);
                }
                floatingLayout.textureView.releaseSurface();
                break;
        }
        // Every mode returns true, so the TextureView releases the SurfaceTexture after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
