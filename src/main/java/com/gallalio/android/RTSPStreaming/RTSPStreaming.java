/*
 * Forwards encoded H.264 or HEVC video and ADTS audio to a native streaming instance held in
 * nativeHandle. The constructor creates that instance, and finalize clears the status callback and
 * then destroys it. startPublish starts the stream at the fixed mount point "live" and returns the
 * native result. The send methods pass packets straight through, and no stream state is kept on
 * the Java side.
 */
package com.gallalio.android.RTSPStreaming;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;

import app.ui.CameraServer;

public final class RTSPStreaming {
    public final long nativeHandle;

    public RTSPStreaming() {
        nativeHandle = nativeCreate();
    }

    /**
     * The CameraServer is passed where the native signature takes an IStatusCallback; passing null
     * clears it, as finalize does.
     */
    public final void setStatusCallback(CameraServer cb) {
        nativeSetStatusCallback(nativeHandle, cb);
    }

    public final boolean isRunning() {
        return nativeIsRunning(nativeHandle);
    }

    public final void sendAudio(ByteBuffer buf, int len) {
        // Audio always goes out with timestamp 0, while the video methods pass the caller's
        // timestamp.
        nativeSendAdtsPacket(nativeHandle, buf, len, 0);
    }

    /**
     * The four video senders differ by codec and by framing, plain versus AVCC/HVCC, and the
     * caller must pick the one matching its encoder output. None of them checks isRunning.
     */
    public final void sendH264AvccPacket(ByteBuffer buf, int len, long timestamp, boolean isKeyFrame) {
        nativeSendH264AVCCPacket(nativeHandle, buf, len, timestamp, isKeyFrame);
    }

    public final void sendH264Packet(ByteBuffer buf, int len, long timestamp, boolean isKeyFrame) {
        nativeSendH264Packet(nativeHandle, buf, len, timestamp, isKeyFrame);
    }

    public final void sendHevcHvccPacket(ByteBuffer buf, int len, long timestamp, boolean isKeyFrame) {
        nativeSendHEVCHVCCPacket(nativeHandle, buf, len, timestamp, isKeyFrame);
    }

    public final void sendHevcPacket(ByteBuffer buf, int len, long timestamp, boolean isKeyFrame) {
        nativeSendHEVCPacket(nativeHandle, buf, len, timestamp, isKeyFrame);
    }

    /**
     * The Java parameters run width, height, bitrate, which is the order the native call takes and
     * not the order SRTPublisher.startPublish uses.
     */
    public final boolean startPublish(int videoWidth, int videoHeight, int videoBitrate, int audioSampleRate, int audioChannels, String username, String password, String boundary, boolean enableAudio) {
        return nativeStartPublish(nativeHandle, "live", username, password, boundary, videoWidth, videoHeight, videoBitrate, audioSampleRate, audioChannels, enableAudio);
    }

    public final void stopPublish() {
        nativeStopPublish(nativeHandle);
    }

    @Override
    public final void finalize() {
        // The callback is cleared before destruction; nativeHandle is unusable afterwards.
        nativeSetStatusCallback(nativeHandle, null);
        nativeDestroy(nativeHandle);
    }

    static {
        System.loadLibrary("c++_shared");
        // The shared C++ runtime is loaded before the JNI library.
        System.loadLibrary("streaming");
    }

    private static native long nativeCreate();

    private static native void nativeDestroy(long handle);

    @FastNative
    private static native boolean nativeIsRunning(long handle);

    @FastNative
    private static native void nativeSendAdtsPacket(long handle, ByteBuffer buf, int len, long timestamp);

    @FastNative
    private static native void nativeSendH264Packet(long handle, ByteBuffer buf, int len, long timestamp, boolean isKeyFrame);

    @FastNative
    private static native void nativeSendH264AVCCPacket(long handle, ByteBuffer buf, int len, long timestamp, boolean isKeyFrame);

    @FastNative
    private static native void nativeSendHEVCPacket(long handle, ByteBuffer buf, int len, long timestamp, boolean isKeyFrame);

    @FastNative
    private static native void nativeSendHEVCHVCCPacket(long handle, ByteBuffer buf, int len, long timestamp, boolean isKeyFrame);

    private static native void nativeSetStatusCallback(long handle, IStatusCallback cb);

    private static native boolean nativeStartPublish(long handle, String mount_point, String username, String password, String boundary, int videoWidth, int videoHeight, int videoBitrate, int audioSampleRate, int audioChannels, boolean enableAudio);

    private static native void nativeStopPublish(long handle);
}
