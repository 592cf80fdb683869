package com.gallalio.android.OpenCV;

import com.gallalio.android.NativeHandles;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

/**
 * Stand-in for libmotiondetection.so (OpenCV frame differencing) behind MotionDetection's natives (a
 * Robolectric shadow). Each detector keeps the luma plane of the previous NV21 frame; a frame shows
 * motion when more than 1 % of its pixels differ from the previous frame's by more than the
 * MotionDetection object's threshold. The first frame, and a frame whose size changed, show none.
 */
@Implements(value = MotionDetection.class, isInAndroidSdk = false)
public class ShadowMotionDetection {
    static final NativeHandles<byte[][]> DETECTORS = new NativeHandles<>();

    @RealObject
    MotionDetection real;

    @Implementation
    protected long createMotionDetector() {
        return DETECTORS.add(new byte[1][]);
    }

    @Implementation
    protected void destroyMotionDetector(long handle) {
        DETECTORS.remove(handle);
    }

    @Implementation
    protected boolean detectFrameNV21(long handle, ByteBuffer nv21, int width, int height) {
        byte[][] previous = DETECTORS.get(handle);
        if (previous == null) return false;
        byte[] luma = new byte[width * height];
        nv21.get(0, luma);
        byte[] last = previous[0];
        previous[0] = luma;
        if (last == null || last.length != luma.length) return false;
        int changed = 0;
        for (int i = 0; i < luma.length; i++) {
            if (Math.abs((luma[i] & 0xff) - (last[i] & 0xff)) > real.threshold) changed++;
        }
        return changed * 100 > luma.length;
    }
}
