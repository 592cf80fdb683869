package com.gallalio.android.EasyCap;

import java.nio.ByteBuffer;

/**
 * Called by the native EasyCap driver for each captured frame. onFramePreprocess runs first; when
 * it returns false the frame is not delivered to onFrame. onFrameRateUpdated reports the measured
 * rate about once a second.
 */
public interface IFrameCallback {
    void onFrame(ByteBuffer frame, int width, int height);

    boolean onFramePreprocess();

    void onFrameRateUpdated(float fps);
}
