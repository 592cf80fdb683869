/*
 * Publishes H.26x video and ADTS audio through one native session held in nativeHandle, which the
 * constructor creates and hands the inherited error callback, and finalize destroys. startPublish
 * stores the stream settings, which reconnect replays, and resets the shared timing state.
 * sendVideo and sendAudio then stamp packets relative to startTime. Both senders skip packets
 * while the native session is not running, and audio is dropped until sendVideo has accepted a
 * config packet.
 */
package com.gallalio.android.RTMPPublisher;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;

public final class SRTPublisher extends LiveStreamSession {
    public final long nativeHandle;
    public int audioChannels;
    public int audioSampleRate;
    public int videoHeight;
    public int videoWidth;
    /**
     * Gap of one AAC frame used to space audio timestamps. startPublish sets it only when both
     * audio values are positive; otherwise it keeps its previous value.
     */
    public long frameInterval;
    public long startTime;
    public int videoBitrate;
    public long lastTimestamp;
    /**
     * Set by the first config packet that sendVideo accepts and cleared by startPublish; it gates
     * both senders.
     */
    public boolean hasKeyFrame;

    public SRTPublisher() {
        startTime = 0;
        frameInterval = 0;
        lastTimestamp = 0;
        hasKeyFrame = false;
        nativeHandle = nativeCreate();
        nativeSetErrorCallback(nativeHandle, errorCallback);
    }

    @Override
    public final void reconnect() {
        startPublish(url, videoBitrate, videoWidth, videoHeight, audioSampleRate, audioChannels);
    }

    @Override
    public final void disconnect() {
        nativeStopPublish(nativeHandle);
    }

    public final boolean isRunning() {
        return nativeIsRunning(nativeHandle);
    }

    public final void sendAudio(ByteBuffer buf, int len) {
        if (nativeIsRunning(nativeHandle) && hasKeyFrame) {
            long timestamp = RTMPPublisher.nativeMicroTime() - startTime;
            // keep audio timestamps at least one AAC frame apart
            if (lastTimestamp > 0 && timestamp - lastTimestamp <= frameInterval) {
                // Worked case: frameInterval 23219, last 100000, now 110000. The gap of 10000 is
                // within the interval, so the packet goes out at 123219.
                timestamp = lastTimestamp + frameInterval;
            }
            lastTimestamp = timestamp;
            nativeSendAdtsPacket(nativeHandle, buf, len, timestamp);
        }
    }

    public final void sendVideo(ByteBuffer buf, int len, long timestamp, boolean isCfg) {
        // Before the first config packet, only isCfg data passes. The caller's timestamp is offset
        // by startTime, so it is expected on the RTMPPublisher.nativeMicroTime clock; earlier
        // values clamp to 0.
        if (nativeIsRunning(nativeHandle) && (hasKeyFrame || isCfg)) {
            hasKeyFrame = true;
            nativeSendH26XPacket(nativeHandle, buf, len, isCfg, Math.max(timestamp - startTime, 0));
        }
    }

    public final void startPublish(String url, int videoBitrate, int videoWidth, int videoHeight, int audioSampleRate, int audioChannels) {
        // While the session is running the call does nothing, so new settings need stop first.
        if (nativeIsRunning(nativeHandle)) return;
        this.url = url;
        this.videoBitrate = videoBitrate;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.audioSampleRate = audioSampleRate;
        this.audioChannels = audioChannels;
        publishing = true;
        nativeStartPublish(nativeHandle, url, videoBitrate, videoWidth, videoHeight, audioSampleRate, audioChannels);
        // 1024 samples per frame, scaled by 1,000,000 over the sample rate in int arithmetic:
        // 44100 Hz gives 1024000000 / 44100 = 23219.
        if (audioSampleRate > 0 && audioChannels > 0)
            frameInterval = 1024 * 1000000 / audioSampleRate;
        // Timing resets after the native start, so a new session counts from here and waits for a
        // fresh config packet.
        startTime = RTMPPublisher.nativeMicroTime();
        lastTimestamp = 0;
        hasKeyFrame = false;
    }


    @Override
    public final void finalize() {
        stop();
        // The callback is cleared before the handle is destroyed; nativeHandle is unusable
        // afterwards.
        nativeSetErrorCallback(nativeHandle, null);
        nativeDestroy(nativeHandle);
    }

    public final void stop() {
        // Unlike disconnect, this also clears the inherited publishing and reconnecting flags and
        // drops every pending callback and message on the inherited handler before stopping the
        // native side.
        publishing = false;
        reconnecting = false;
        handler.removeCallbacksAndMessages(null);
        nativeStopPublish(nativeHandle);
    }

    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("RTMPPublisher");
    }

    private static native long nativeCreate();

    private static native void nativeDestroy(long handle);

    private static native void nativeSetErrorCallback(long handle, IErrorCallback cb);

    private static native boolean nativeStartPublish(long handle, String url, int videoBitrate, int videoWidth, int videoHeight, int audioSampleRate, int audioChannels);

    @FastNative
    private static native boolean nativeIsRunning(long handle);

    @FastNative
    private static native void nativeSendAdtsPacket(long handle, ByteBuffer buf, int len, long timestamp);

    @FastNative
    private static native void nativeSendH26XPacket(long handle, ByteBuffer buf, int len, boolean isCfg, long timestamp);

    @FastNative
    private static native void nativeSendH26XAVCCPacket(long handle, ByteBuffer buf, int len, boolean isKeyFrame, long timestamp);

    private static native void nativeStopPublish(long handle);
}
