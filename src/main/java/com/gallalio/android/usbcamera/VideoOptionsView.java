package com.gallalio.android.usbcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * The UVC camera options dialog's view (layout dialog_video_options): the power-line frequency
 * radio group (app.ui.PowerLineFreqListener) and the other controls; serviceRef is the service whose
 * uvcCamera they change; updateControlsFromCamera reads the camera's current values back into the
 * controls.
 */
public class VideoOptionsView extends LinearLayout {
    public WeakReference<USBCameraService> serviceRef;

    public VideoOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void updateControlsFromCamera() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
