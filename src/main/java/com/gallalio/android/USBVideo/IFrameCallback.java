package com.gallalio.android.USBVideo;

import java.nio.ByteBuffer;

/**
 * Called by the native UVC / SuperCamera pipeline: onFramePreprocess before each frame (false skips
 * it), onFrame with the decoded frame, onFrameRateUpdated about once a second, onFrameSizeChanged
 * when the delivered size changes, onStillFrame with the JPEG of a triggered still image.
 */
public interface IFrameCallback {
    void onFrame(ByteBuffer frame, int width, int height);

    boolean onFramePreprocess(ByteBuffer frame, int width, int height, int pixelFormat);

    void onFrameRateUpdated(float fps);

    void onFrameSizeChanged(int width, int height);

    void onStillFrame(ByteBuffer frame, int width, int height);
}
