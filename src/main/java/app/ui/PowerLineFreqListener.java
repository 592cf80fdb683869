/*
 * Applies the power-line frequency radio choice to the open UVC camera: 50 Hz maps to 1, 60 Hz to
 * 2, auto to 3 and off to 0. Afterwards it refreshes the option controls from the camera. It does
 * nothing when the service has been collected or no camera is open.
 */
package app.ui;

import android.widget.RadioGroup;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamera.VideoOptionsView;
import com.gallalio.android.usbcamerapro.R;

public final class PowerLineFreqListener implements RadioGroup.OnCheckedChangeListener {
    public final VideoOptionsView view;
    public PowerLineFreqListener(VideoOptionsView videoOptionsView) {
        view = videoOptionsView;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        final VideoOptionsView videoOptionsView = view;
        final USBCameraService service = (USBCameraService) CameraUtils.getReferent(videoOptionsView.serviceRef);
        if (service == null) return;

        final UVCCamera camera = service.uvcCamera;
        if (camera == null) return;

        // Reading first skips both the write and the refresh when nothing changes; choosing 60 Hz
        // while the camera reports 2 returns at once.
        int freq = camera.getPowerlineFrequency();
        // An id matching no case writes nothing but still reaches the refresh.
        switch (checkedId) {
            case R.id.radioButton50Hz:
                if (freq != 1) {
                    camera.setPowerlineFrequency(1);
                } else return;

                break;

            case R.id.radioButton60Hz:
                if (freq != 2)
                    camera.setPowerlineFrequency(2);
                else return;
                break;

            case R.id.radioButtonAuto:
                if (freq != 3)
                    camera.setPowerlineFrequency(3);
                else return;
                break;

            case R.id.radioButtonDisable:
                if (freq != 0)
                    camera.setPowerlineFrequency(0);
                else
                    return;
                break;
        }

        videoOptionsView.updateControlsFromCamera();
    }
}
