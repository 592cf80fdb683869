/*
 * Handles a dialog choice in one of two ways, fixed by the constructor that built it. The
 * USB-device form (kind 0) may close the camera, store the chosen entry for the device and post a
 * task to reopen it, then dismiss the dialog. The internal-camera form (kind 1) stores the
 * selected camera id and overlay settings, then reopens, closes or leaves the internal camera. The
 * internal form returns without dismissing the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.view.View;

import com.gallalio.android.usbcamera.InternalCameraOptionsView;
import com.gallalio.android.usbcamera.MainActivity;
import com.gallalio.android.usbcamera.USBCameraService;

import app.http.PipOverlay;

import java.util.ArrayList;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {

    /**
     * 0 comes from the UsbDevice constructor and 1 from the view constructor. Any value other than
     * 0 takes the internal-camera branch.
     */
    public final int kind;
    public final MainActivity activity;
    /**
     * The previous choice, in the same terms as the new one: the entry compared with which for
     * kind 0, or the spinner position minus one for kind 1.
     */
    public final int index;
    public final Object data;

    public ChoiceClickListener(MainActivity activity, int index, UsbDevice device) {
        kind = 0;
        this.activity = activity;
        this.index = index;
        this.data = device;
    }

    public ChoiceClickListener(MainActivity activity, InternalCameraOptionsView view, int index) {
        kind = 1;
        this.activity = activity;
        this.data = view;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            default:
                InternalCameraOptionsView source = (InternalCameraOptionsView) data;
                MainActivity mainActivity = activity;
                // Unlike the USB branch, this one tolerates a missing service.
                if (mainActivity.cameraService == null) return;

                PipOverlay pipOverlay = mainActivity.cameraService.pipOverlay;
                // Spinner position 0 becomes -1, meaning no camera; position 3 becomes descriptor
                // 2. A value outside the descriptor list clears selectedCameraId.
                int selectedPosition = source.cameraSpinner.getSelectedItemPosition() - 1;
                ArrayList<CameraDescriptor> descriptors = mainActivity.cameraService.cameraDescriptors;
                if (selectedPosition >= 0 && selectedPosition < descriptors.size()) {
                    mainActivity.cameraService.selectedCameraId = descriptors.get(selectedPosition).toString();
                } else {
                    mainActivity.cameraService.selectedCameraId = null;
                }

                source.fillSettings(pipOverlay);
                // A changed selection closes the camera and reopens it if the texture is ready,
                // returning early. Otherwise it shows the texture view and falls through to the
                // refresh. An unchanged selection of no camera only closes it.
                if (selectedPosition != index) {
                    mainActivity.cameraService.closeInternalCamera();
                    if (mainActivity.internalTextureAvailable) {
                        mainActivity.cameraService.openInternalCamera();
                        return;
                    }

                    mainActivity.textureView.setVisibility(View.VISIBLE);
                } else if (selectedPosition < 0) {
                    mainActivity.cameraService.closeInternalCamera();
                }

                mainActivity.refreshInternalCameraState();
                // Leaves before dialog.dismiss, so only the USB branch dismisses.
                return;

            case 0:
                UsbDevice device = (UsbDevice) data;
                MainActivity deviceActivity = activity;
                // Choosing the current entry while a camera is open does nothing. Any other case
                // closes the camera, records the choice under the device key and posts the reopen
                // task, in that order.
                if (which != index || !deviceActivity.cameraService.isCameraOpened()) {
                    deviceActivity.cameraService.closeCamera();
                    USBCameraService.deviceSelections.put(USBCameraService.getDeviceKey(device), which);
                    deviceActivity.cameraService.postCameraTask(
                            new androidx.fragment.app.ArgActionRunnable(deviceActivity.cameraService, 7, device));
                }
        }

        dialog.dismiss();
    }
}
