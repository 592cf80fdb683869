package com.gallalio.android.USBVideo;

import java.nio.ByteBuffer;

/**
 * Called by the native UVC pipeline with each compressed frame as the camera sent it (MJPEG,
 * H.264 or HEVC Annex-B), position 0 and limit at the frame's size, with its timestamp.
 */
public interface IRawCallback {
    void onRaw(ByteBuffer frame, long timestamp);
}
