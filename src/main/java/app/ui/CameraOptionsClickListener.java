/*
 * Applies the secondary-camera options dialog. It copies the switch state and the view's settings
 * into the service's secondary overlay, then opens, closes or reopens the secondary camera to
 * match. It does nothing while the activity has no camera service.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

import app.http.PipOverlay;
import com.gallalio.android.usbcamera.InternalCameraOptionsView;
import com.gallalio.android.usbcamera.MainActivity;

public final class CameraOptionsClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final InternalCameraOptionsView view;
    public final boolean wasChecked;

    public CameraOptionsClickListener(MainActivity activity, InternalCameraOptionsView view, boolean wasChecked) {
        this.activity = activity;
        this.view = view;
        this.wasChecked = wasChecked;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity mainActivity = activity;
        if (mainActivity.cameraService == null) return;

        PipOverlay pipOverlay = mainActivity.cameraService.secondaryOverlay;
        InternalCameraOptionsView view = this.view;
        boolean swapValue = view.screenSwitch.isChecked();
        mainActivity.cameraService.secondaryEnabled = swapValue;
        view.fillSettings(pipOverlay);
        // Rotation ends at 0 whatever fillSettings wrote into the overlay.
        pipOverlay.rotation = 0;
        // A changed switch always closes any open secondary camera first. It then reopens it only
        // when the second texture is ready; otherwise it makes that view visible.
        if (wasChecked != swapValue) {
            if (mainActivity.cameraService.secondaryCamera != null) {
                mainActivity.cameraService.closeSecondaryCamera();
            }

            if (mainActivity.secondTextureAvailable) {
                mainActivity.cameraService.openSecondaryCamera();
                // Returning here skips refreshSecondaryState, which the other paths reach.
                return;
            }

            mainActivity.secondTextureView.setVisibility(View.VISIBLE);
        } else if (!swapValue) {
            mainActivity.cameraService.closeSecondaryCamera();
        }

        mainActivity.refreshSecondaryState();
    }
}
