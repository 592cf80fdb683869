package com.gallalio.android.usbcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import app.ui.CameraUtils;
import app.ui.PowerLineFreqListener;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamerapro.R;

import java.lang.ref.WeakReference;

/**
 * The UVC camera options dialog's view (layout dialog_video_options): the power-line frequency
 * radio group (app.ui.PowerLineFreqListener); serviceRef is the service whose uvcCamera it
 * changes; updateControlsFromCamera reads the camera's current value back into the group.
 */
public class VideoOptionsView extends LinearLayout {
    public WeakReference<USBCameraService> serviceRef;
    public RadioGroup powerLineFrequencyGroup;
    public PowerLineFreqListener powerLineFrequencyListener;

    public VideoOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VideoOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /** Inflates the layout into this view and lets the radio group set the camera's value. */
    public final void initViews() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.dialog_video_options, this);
        powerLineFrequencyGroup = findViewById(R.id.radioGroupPowerLineFrequency);
        powerLineFrequencyListener = new PowerLineFreqListener(this);
        powerLineFrequencyGroup.setOnCheckedChangeListener(powerLineFrequencyListener);
    }

    public void updateControlsFromCamera() {
        final USBCameraService service = (USBCameraService) CameraUtils.getReferent(serviceRef);
        final UVCCamera camera = service != null ? service.uvcCamera : null;
        if (camera == null) return;

        // RadioGroup.check also reports the button it unchecks, so the listener is off while the
        // camera's value is shown: it would write that button's value back to the camera.
        // Values: 0 off, 1 50 Hz, 2 60 Hz, 3 auto; anything else leaves no button checked.
        powerLineFrequencyGroup.setOnCheckedChangeListener(null);
        switch (camera.getPowerlineFrequency()) {
            case 0:
                powerLineFrequencyGroup.check(R.id.radioButtonDisable);
                break;
            case 1:
                powerLineFrequencyGroup.check(R.id.radioButton50Hz);
                break;
            case 2:
                powerLineFrequencyGroup.check(R.id.radioButton60Hz);
                break;
            case 3:
                powerLineFrequencyGroup.check(R.id.radioButtonAuto);
                break;
            default:
                powerLineFrequencyGroup.clearCheck();
                break;
        }
        powerLineFrequencyGroup.setOnCheckedChangeListener(powerLineFrequencyListener);
    }
}
