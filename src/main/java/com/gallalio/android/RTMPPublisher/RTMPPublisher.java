/*
 * Publishes H.264, HEVC or AV1 video and ADTS audio to an RTMP URL through a native client, as a
 * LiveStreamSession whose reconnect and disconnect hooks map to the native start and stop. After
 * startPublish, a single metadata call sends the metadata and codec headers and records baseTimeUs
 * from the native microsecond clock. From then on each packet timestamp is rebased to that moment
 * and clamped at zero. Packets that arrive before that call, or while the native client is not
 * running, are dropped.
 */
package com.gallalio.android.RTMPPublisher;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;

public final class RTMPPublisher extends LiveStreamSession {
    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("RTMPPublisher");
    }

    /**
     * Created in the constructor and used by every native call; finalize stops publishing and then
     * destroys it.
     */
    public final long nativeHandle;
    private static native long nativeCreate();

    private static native void nativeDestroy(long nativeHandle);

    private static native void nativeSetErrorCallback(long nativeHandle, IErrorCallback errorCallback);

    @FastNative
    private static native void nativeSendMetaPacket(long nativeHandle, int videoWidth, int videoHeight, int audioSampleRate, int audioChannels, int mainDtsCodecId);

    private static native boolean nativeStartPublish(long nativeHandle, String publishUrl, int maxRetries);

    private static native void nativeStopPublish(long nativeHandle);

    @FastNative
    private static native boolean nativeIsRunning(long nativeHandle);

    @FastNative
    private static native void nativeSendH264Header(long nativeHandle, ByteBuffer rawH264Header, int rawH264HeaderLength);

    @FastNative
    private static native void nativeSendAV1Header(long nativeHandle, ByteBuffer rawAV1Header, int rawAV1HeaderLength);

    @FastNative
    private static native void nativeSendAACHeader(long nativeHandle, int audioSampleRate, int audioChannels);

    @FastNative
    private static native void nativeSendHEVCHeader(long nativeHandle, ByteBuffer rawH265Header, int rawH265HeaderLength);

    @FastNative
    private static native void nativeSendAV1Packet(long nativeHandle, ByteBuffer rawFrameBuffer, int rawFrameBufferLength, boolean isKeyFrame, long timeStampUs);

    @FastNative
    private static native void nativeSendH264AVCCPacket(long nativeHandle, ByteBuffer rawFrameBuffer, int rawFrameBufferLength, boolean isKeyFrame, long timeStampUs);

    @FastNative
    private static native void nativeSendHEVCHVCCPacket(long nativeHandle, ByteBuffer rawFrameBuffer, int rawFrameBufferLength, boolean isKeyFrame, long timeStampUs);

    @FastNative
    private static native void nativeSendAdtsPacket(long nativeHandle, ByteBuffer audioFrameBuffer, int audioFrameBufferLength, long timeStampUs);

    @FastNative
    public static native long nativeMicroTime();

    @FastNative
    public static native int nativeAnnexToAVCC(ByteBuffer rawH264Data, int rawH264DataLength, ByteBuffer outputBuffer);

    public boolean headerSent = false, ready = false;
    /**
     * baseTimeUs is the native clock reading taken when the header was sent. audioFrameDurationUs
     * and lastAudioTimestamp keep audio stamps spaced apart.
     */
    public long baseTimeUs = 0, audioFrameDurationUs = 0, lastAudioTimestamp = 0;

    public RTMPPublisher() {
        nativeHandle = nativeCreate();
        // errorCallback is the field inherited from LiveStreamSession; it stays registered until
        // finalize clears it.
        nativeSetErrorCallback(nativeHandle, errorCallback);
    }

    @Override
    public final void reconnect() {
        // Reuses the URL stored by the last startPublish. If the native client is still running,
        // startPublish returns without doing anything.
        startPublish(url);
    }

    @Override
    public final void disconnect() {
        // Unlike stopPublish, this stops only the native client and leaves publishing,
        // reconnecting and queued handler work as they are.
        nativeStopPublish(nativeHandle);
    }

    @Override
    public final void finalize() {
        stopPublish();
        nativeSetErrorCallback(nativeHandle, null);
        nativeDestroy(nativeHandle);
    }

    public final void startPublish(String url) {
        // A new URL is ignored while running, so callers must stop first to switch targets.
        if (isRunning()) return;
        // Clearing both flags forces a fresh metadata call before any packet goes out on this
        // connection; the native start gets 10 as maxRetries.
        headerSent = ready = false;
        this.url = url;
        publishing = true;
        nativeStartPublish(nativeHandle, url, 10);
    }

    public final void stopPublish() {
        // Clears both session flags and removes every callback and message already queued on the
        // inherited handler before the native client stops.
        publishing = reconnecting = false;
        handler.removeCallbacksAndMessages(null);
        nativeStopPublish(nativeHandle);
    }

    public final boolean isRunning() {
        return nativeIsRunning(nativeHandle);
    }

    public final void setH264Metadata(ByteBuffer h264MetaBuffer, int h264MetaBufferLength, int videoWidth, int videoHeight, int audioSampleRate, int audioChannels) {
        if (!nativeIsRunning(nativeHandle) || headerSent) return;
        headerSent = true;
        // Codec id 0 marks H.264 here; the HEVC and AV1 methods pass 1 and 2. Zero video size or
        // zero audio values skip that stream's header.
        nativeSendMetaPacket(nativeHandle, videoWidth, videoHeight, audioSampleRate, audioChannels, 0);
        if (videoWidth > 0 && videoHeight > 0) {
            nativeSendH264Header(nativeHandle, h264MetaBuffer, h264MetaBufferLength);
        }
        if (audioSampleRate > 0 && audioChannels > 0) {
            nativeSendAACHeader(nativeHandle, audioSampleRate, audioChannels);
            // Microseconds per 1024-sample frame: 48000 Hz gives 1024000000 / 48000 = 21333 µs.
            audioFrameDurationUs = 1024000000L / audioSampleRate;
        }
        // Read after the headers are sent, so every later packet time counts from this moment and
        // not from the clock's origin.
        baseTimeUs = nativeMicroTime();
        lastAudioTimestamp = 0;
        ready = true;
    }

    public final void setHevcMetadata(ByteBuffer hevcMetaBuffer, int hevcMetaBufferLength, int videoWidth, int videoHeight, int audioSampleRate, int audioChannels) {
        if (!nativeIsRunning(nativeHandle) || headerSent) return;
        headerSent = true;
        nativeSendMetaPacket(nativeHandle, videoWidth, videoHeight, audioSampleRate, audioChannels, 1);
        if (videoWidth > 0 && videoHeight > 0) {
            nativeSendHEVCHeader(nativeHandle, hevcMetaBuffer, hevcMetaBufferLength);
        }
        if (audioSampleRate > 0 && audioChannels > 0) {
            nativeSendAACHeader(nativeHandle, audioSampleRate, audioChannels);
            audioFrameDurationUs = 1024000000L / audioSampleRate;
        }
        baseTimeUs = nativeMicroTime();
        lastAudioTimestamp = 0;
        ready = true;
    }

    public final void setAv1Metadata(ByteBuffer av1MetaBuffer, int av1MetaBufferLength, int videoWidth, int videoHeight, int audioSampleRate, int audioChannels) {
        if (!nativeIsRunning(nativeHandle) || headerSent) return;
        headerSent = true;
        nativeSendMetaPacket(nativeHandle, videoWidth, videoHeight, audioSampleRate, audioChannels, 2);
        if (videoWidth > 0 && videoHeight > 0) {
            nativeSendAV1Header(nativeHandle, av1MetaBuffer, av1MetaBufferLength);
        }
        if (audioSampleRate > 0 && audioChannels > 0) {
            nativeSendAACHeader(nativeHandle, audioSampleRate, audioChannels);
            audioFrameDurationUs = 1024000000L / audioSampleRate;
        }
        baseTimeUs = nativeMicroTime();
        lastAudioTimestamp = 0;
        ready = true;
    }

    public final void sendH264Packet(ByteBuffer h264Buffer, int h264BufferLength, long timeStampUs, boolean isKeyFrame) {
        if (!nativeIsRunning(nativeHandle) || !ready) return;
        // The subtraction assumes the caller's stamp is on the nativeMicroTime clock. For example,
        // a base of 5000000 and a frame at 5040000 give 40000, and a frame stamped before the base
        // is sent as 0.
        timeStampUs -= baseTimeUs;
        timeStampUs = Math.max(timeStampUs, 0);
        nativeSendH264AVCCPacket(nativeHandle, h264Buffer, h264BufferLength, isKeyFrame, timeStampUs);
    }

    public final void sendHevcPacket(ByteBuffer hevcBuffer, int hevcBufferLength, long timeStampUs, boolean isKeyFrame) {
        if (!nativeIsRunning(nativeHandle) || !ready) return;
        timeStampUs -= baseTimeUs;
        timeStampUs = Math.max(timeStampUs, 0);
        nativeSendHEVCHVCCPacket(nativeHandle, hevcBuffer, hevcBufferLength, isKeyFrame, timeStampUs);
    }

    public final void sendAv1Packet(ByteBuffer av1Buffer, int av1BufferLength, long timeStampUs, boolean isKeyFrame) {
        if (!nativeIsRunning(nativeHandle) || !ready) return;
        timeStampUs -= baseTimeUs;
        timeStampUs = Math.max(timeStampUs, 0);
        nativeSendAV1Packet(nativeHandle, av1Buffer, av1BufferLength, isKeyFrame, timeStampUs);
    }

    public final void sendAdtsPacket(ByteBuffer adtsBuffer, int adtsBufferLength) {
        if (!nativeIsRunning(nativeHandle) || !ready) return;
        // Audio is stamped from the clock at send time rather than by the caller, and then the
        // same one-frame minimum spacing applies. With a last stamp of 40000, a reading of 50000
        // and a 21333 µs frame, 61333 is sent.
        long timestamp = nativeMicroTime() - baseTimeUs;
        if (lastAudioTimestamp > 0 && timestamp - lastAudioTimestamp <= audioFrameDurationUs) {
            timestamp = lastAudioTimestamp + audioFrameDurationUs;
        }
        lastAudioTimestamp = timestamp;
        nativeSendAdtsPacket(nativeHandle, adtsBuffer, adtsBufferLength, timestamp);
    }
}
