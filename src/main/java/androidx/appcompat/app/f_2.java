package androidx.appcompat.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gallalio.android.OpenCV.MotionDetection;

/**
 * App Handler R8 placed under this package: the main-thread handler of a MotionDetection. what 0
 * (obj Boolean true) = motion seen: tells the owner service (detection.ownerRef) so it records a
 * motion clip; what 10 = the detector's delayed re-arm message (removed by stop()).
 */
public final class f_2 extends Handler {
    public final MotionDetection detection;

    public f_2(MotionDetection detection) {
        super(Looper.getMainLooper());
        this.detection = detection;
    }

    @Override
    public void handleMessage(Message msg) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
