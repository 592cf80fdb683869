package com.gallalio.android.RTMPPublisher;

import com.gallalio.android.NativeHandles;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for the FLV-over-HTTP side of libRTMPPublisher.so behind FlvPublisher's natives (a
 * Robolectric shadow). Each packet becomes one FLV tag (FlvMuxer) handed to the ISendCallback as
 * onSend(onMetaData tag, video sequence-header tag or null, AAC header tag or null, media tag,
 * needsReset): needsReset is true on video key frames, and on audio tags when there is no video,
 * so a new /live.flv client starts with the headers and a frame it can decode.
 */
@Implements(value = FlvPublisher.class, isInAndroidSdk = false)
public class ShadowFlvPublisher {
    static final NativeHandles<Publisher> PUBLISHERS = new NativeHandles<>();

    static final class Publisher {
        final FlvMuxer muxer = new FlvMuxer();
        volatile ISendCallback callback;
        volatile boolean running;

        synchronized void send(ByteBuffer tag, boolean reset) {
            ISendCallback cb = callback;
            if (cb != null && muxer.meta != null) cb.onSend(muxer.meta, muxer.videoHeader, muxer.audioHeader, tag, reset);
        }
    }

    @Implementation
    protected static long nativeCreate() {
        return PUBLISHERS.add(new Publisher());
    }

    @Implementation
    protected static void nativeDestroy(long handle) {
        PUBLISHERS.remove(handle);
    }

    @Implementation
    protected static void nativeSetSendCallback(long handle, ISendCallback sendCallback) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null) p.callback = sendCallback;
    }

    @Implementation
    protected static void nativeSetMetaPacket(long handle, int videoWidth, int videoHeight, int audioSampleRate, int audioChannels, int codec) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null) p.muxer.setMeta(videoWidth, videoHeight, audioSampleRate, audioChannels, codec);
    }

    @Implementation
    protected static boolean nativeStartPublish(long handle) {
        Publisher p = PUBLISHERS.get(handle);
        if (p == null) return false;
        p.muxer.meta = null;
        return p.running = true;
    }

    @Implementation
    protected static void nativeStopPublish(long handle) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null) p.running = false;
    }

    @Implementation
    protected static boolean nativeIsRunning(long handle) {
        Publisher p = PUBLISHERS.get(handle);
        return p != null && p.running;
    }

    @Implementation
    protected static void nativeSetH264Header(long handle, ByteBuffer header, int length) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null) p.muxer.setVideoHeader(header, length);
    }

    @Implementation
    protected static void nativeSetHEVCHeader(long handle, ByteBuffer header, int length) {
        nativeSetH264Header(handle, header, length);
    }

    @Implementation
    protected static void nativeSetAV1Header(long handle, ByteBuffer header, int length) {
        nativeSetH264Header(handle, header, length);
    }

    @Implementation
    protected static void nativeSetAACHeader(long handle, int audioSampleRate, int audioChannels) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null) p.muxer.setAacHeader(audioSampleRate, audioChannels);
    }

    @Implementation
    protected static void nativeSendH264AVCCPacket(long handle, ByteBuffer frame, int length, boolean isKeyFrame, long timeStampUs) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null && p.running) synchronized (p) {
            p.send(p.muxer.video(frame, length, isKeyFrame, timeStampUs), isKeyFrame);
        }
    }

    @Implementation
    protected static void nativeSendHEVCHVCCPacket(long handle, ByteBuffer frame, int length, boolean isKeyFrame, long timeStampUs) {
        nativeSendH264AVCCPacket(handle, frame, length, isKeyFrame, timeStampUs);
    }

    @Implementation
    protected static void nativeSendAV1Packet(long handle, ByteBuffer frame, int length, boolean isKeyFrame, long timeStampUs) {
        nativeSendH264AVCCPacket(handle, frame, length, isKeyFrame, timeStampUs);
    }

    @Implementation
    protected static void nativeSendAdtsPacket(long handle, ByteBuffer frame, int length, long timeStampUs) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null && p.running) synchronized (p) {
            p.send(p.muxer.audio(frame, length, timeStampUs), p.muxer.videoHeader == null);
        }
    }
}
