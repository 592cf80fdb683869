package com.gallalio.android.OpenH264;

import dalvik.annotation.optimization.FastNative;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Wraps one native OpenH264 encoder handle. Frame encoding, close and the SPS/PPS and key-frame
 * queries all lock this object, so close cannot destroy the handle during one of them.
 */
public class Encoder {
    static {
        System.loadLibrary("openh264");
        System.loadLibrary("openh264jni");
    }

    /**
     * encoderHandle is 0 once closed. lastIntraTimeMs is the wall-clock time in ms of the last
     * forced I-frame.
     */
    public long encoderHandle, lastIntraTimeMs;
    /**
     * Each pending request forces one I-frame, and while any are pending the periodic interval is
     * not checked.
     */
    public int intraIntervalMs, intraRequests;
    /**
     * Frames to drop after a (re)start, the target bitrate in kbps, the stream start time and the
     * frame countdown CameraServer resets when clients change (set by CameraServer / StreamTask).
     */
    public int warmupFrames, bitrateKbps, count;
    public long startTime;

    private native long createEncoder(int width, int height, int bitrateKbps, int threads);

    private native void destroyEncoder(long encoderHandle);

    @FastNative
    private native
    boolean lastFrameIsKeyFrame(long encoderHandle);

    @FastNative
    private native
    ByteBuffer encodeFrameI420(long encoderHandle, ByteBuffer i420Data, int length, int width, int height);

    private native void forceIntraFrame(long encoderHandle);

    private native void setBitrate(long encoderHandle, int bitrateBps);

    private native
    ByteBuffer getSpsPpsData(long encoderHandle);

    /**
     * Creates the native encoder.
     *
     * @param width            the frame width.
     * @param height           the frame height.
     * @param bitrateKbps      the bitrate in kbps.
     * @param intraIntervalSec interval in seconds after which an I-frame is forced.
     */
    public final void initialize(int width, int height, int bitrateKbps, int intraIntervalSec) {
        encoderHandle = createEncoder(width, height, bitrateKbps, 0);
        // For example, 2 s becomes 2000 ms.
        intraIntervalMs = intraIntervalSec * 1000;
        // Zero makes the first encoded frame an I-frame, because the current wall-clock time minus
        // 0 exceeds any int interval in ms.
        lastIntraTimeMs = 0;
        setBitrate(encoderHandle, bitrateKbps);
    }

    /**
     * Release all resources associated with this encoder.
     */
    public final synchronized void close() {
        destroyEncoder(encoderHandle);

        //Mark object as closed.
        encoderHandle = 0;
    }

    /**
     * @param i420Data    the raw I420 frame data.
     * @param width       the frame width.
     * @param height      the frame height.
     * @return the encoded frame data.
     */
    public final ByteBuffer encodeFrame(ByteBuffer i420Data, int width, int height) {
        boolean addIntra = false;

        synchronized (this) {
            long timeMs = System.currentTimeMillis();

            // Pending I-frame requests are served at most once per second
            if (intraRequests > 0) {
                // The test is strict, so two request-driven I-frames are always more than 1000 ms
                // apart.
                if (timeMs - lastIntraTimeMs > 1000) {
                    intraRequests--;
                    addIntra = true;
                    lastIntraTimeMs = timeMs;
                }
            } else if (timeMs - lastIntraTimeMs > intraIntervalMs) {
                addIntra = true;
                lastIntraTimeMs = timeMs;
            }

            if (addIntra) {
                synchronized (this) {
                    forceIntraFrame(encoderHandle);
                }
            }

            ((Buffer) i420Data).position(0);
            // The rewind above makes the length passed here everything up to the limit, whatever
            // position the caller left.
            return encodeFrameI420(encoderHandle, i420Data, i420Data.remaining(), width, height);
        }
    }

    public final synchronized ByteBuffer getSpsPpsBuffer() {
        return getSpsPpsData(encoderHandle);
    }

    public final synchronized boolean isLastFrameKeyFrame() {
        return lastFrameIsKeyFrame(encoderHandle);
    }

    @Override
    public final void finalize() {
        close();
    }
}
