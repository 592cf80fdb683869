package androidx.appcompat.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.usbcamera.USBCameraService;

/**
 * App Handler: the main-thread handler of a MotionDetection. what 0
 * (obj Boolean true) = motion seen: the owner service (detection.ownerRef) records a motion clip
 * (detecting marks a recording the detector started) that lasts "motion_timeout" seconds (15)
 * after the last motion; what 10 = that time is up: the detector's clip stops and the detector is
 * armed again (stop() removes a pending one).
 */
public final class MotionHandler extends Handler {
    public final MotionDetection detection;

    public MotionHandler(MotionDetection detection) {
        super(Looper.getMainLooper());
        this.detection = detection;
    }

    @Override
    public void handleMessage(Message msg) {
        final USBCameraService service = detection.ownerRef != null ? (USBCameraService) detection.ownerRef.get() : null;
        if (service == null || !detection.isRunning()) {
            return;
        }
        if (msg.what == 0 && Boolean.TRUE.equals(msg.obj)) {
            if (!detection.detecting && !service.isRecording()) {
                // Set first, so startRecording sees a motion clip (MD folder).
                detection.detecting = true;
                detection.detecting = service.startRecording(false);
            }
            if (detection.detecting) {
                removeMessages(10);
                final int timeout = service.preferences.getInt("motion_timeout", 15);
                sendEmptyMessageDelayed(10, timeout * 1000L);
            }
        } else if (msg.what == 10 && detection.detecting) {
            detection.detecting = false;
            service.stopRecording(false);
        }
    }
}
