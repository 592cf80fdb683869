/*
 * Wraps a native FLV muxer whose output goes to a send callback rather than to a URL. Callers
 * start publishing and then call one of the three metadata methods once, which writes the metadata
 * and codec headers and sets ready. Video and ADTS audio packets are forwarded only after that,
 * and every call is dropped while the native side is not running. startPublish and reset clear
 * headerSent and ready, so the next metadata call writes a new header. Video timestamps pass
 * through clamped at zero, while audio timestamps come from the native microsecond clock.
 */
package com.gallalio.android.RTMPPublisher;

import android.util.Log;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;

import app.ui.CameraServer;

public final class FlvPublisher {
    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("RTMPPublisher");
    }

    /**
     * Set once in the constructor and passed to every native call; nativeDestroy is called only
     * from finalize.
     */
    public final long nativeHandle;
    private static native long nativeCreate();

    private static native void nativeDestroy(long nativeHandle);

    private static native void nativeSetSendCallback(long nativeHandle, ISendCallback sendCallback);

    private static native void nativeSetErrorCallback(long nativeHandle, IErrorCallback errorCallback);

    private static native void nativeSetMetaPacket(long nativeHandle, int videoWidth, int videoHeight, int audioSampleRate, int audioChannels, int mainDtsCodecId);

    private static native boolean nativeStartPublish(long nativeHandle);

    private static native void nativeStopPublish(long nativeHandle);

    @FastNative
    private static native boolean nativeIsRunning(long nativeHandle);

    private static native void nativeSetH264Header(long nativeHandle, ByteBuffer rawH264Header, int rawH264HeaderLength);

    private static native void nativeSetHEVCHeader(long nativeHandle, ByteBuffer rawH265Header, int rawH265HeaderLength);

    private static native void nativeSetAV1Header(long nativeHandle, ByteBuffer rawAV1Header, int rawAV1HeaderLength);

    private static native void nativeSetAACHeader(long nativeHandle, int audioSampleRate, int audioChannels);

    @FastNative
    private static native void nativeSendH264AVCCPacket(long nativeHandle, ByteBuffer rawFrameBuffer, int rawFrameBufferLength, boolean isKeyFrame, long timeStampUs);

    @FastNative
    private static native void nativeSendHEVCHVCCPacket(long nativeHandle, ByteBuffer rawFrameBuffer, int rawFrameBufferLength, boolean isKeyFrame, long timeStampUs);

    @FastNative
    private static native void nativeSendAV1Packet(long nativeHandle, ByteBuffer rawFrameBuffer, int rawFrameBufferLength, boolean isKeyFrame, long timeStampUs);

    @FastNative
    private static native void nativeSendAdtsPacket(long nativeHandle, ByteBuffer audioFrameBuffer, int audioFrameBufferLength, long timeStampUs);

    public boolean headerSent = false, ready = false;
    /**
     * audioFrameDurationUs is the minimum spacing kept between ADTS timestamps, and
     * lastAudioTimestamp is the last one sent, with zero meaning none yet.
     */
    public long audioFrameDurationUs = 0, lastAudioTimestamp = 0;

    public FlvPublisher() {
        nativeHandle = nativeCreate();
    }

    /**
     * CameraServer has to implement ISendCallback for this call to compile, so the muxed bytes go
     * to it.
     */
    public final void setSendCallback(CameraServer sendCallback) {
        nativeSetSendCallback(nativeHandle, sendCallback);
    }

    public final void startPublish() {
        // A second call while running leaves the session and its header state as they are.
        if (nativeIsRunning(nativeHandle)) return;
        headerSent = ready = false;
        nativeStartPublish(nativeHandle);
    }

    public final void reset() {
        headerSent = ready = false;
    }

    public final void stopPublish() {
        nativeStopPublish(nativeHandle);
    }

    public final void setH264Metadata(ByteBuffer h264MetaBuffer, int h264MetaBufferLength, int videoWidth, int videoHeight, int audioSampleRate, int audioChannels) {
        // The header goes out at most once per start; a repeat call, or a call while the native
        // side is not running, does nothing and leaves ready unchanged.
        if (!nativeIsRunning(nativeHandle) || headerSent) return;
        headerSent = true;
        // The last argument selects the main codec: this method passes 0, the HEVC one 1 and the
        // AV1 one 2.
        nativeSetMetaPacket(nativeHandle, videoWidth, videoHeight, audioSampleRate, audioChannels, 0);
        // A zero width or height writes the metadata without a video header, and zero audio values
        // likewise skip the AAC header.
        if (videoWidth > 0 && videoHeight > 0) {
            nativeSetH264Header(nativeHandle, h264MetaBuffer, h264MetaBufferLength);
        }
        if (audioSampleRate > 0 && audioChannels > 0) {
            nativeSetAACHeader(nativeHandle, audioSampleRate, audioChannels);
            // This is the length in microseconds of 1024 samples at the given rate: 44100 Hz gives
            // 1024000000 / 44100 = 23219 µs. If this branch is skipped, the previous value is
            // kept.
            audioFrameDurationUs = 1024000000L / audioSampleRate;
        }
        lastAudioTimestamp = 0;
        ready = true;
    }

    public final void setHevcMetadata(ByteBuffer hevcMetaBuffer, int hevcMetaBufferLength, int videoWidth, int videoHeight, int audioSampleRate, int audioChannels) {
        if (!nativeIsRunning(nativeHandle) || headerSent) return;
        headerSent = true;
        nativeSetMetaPacket(nativeHandle, videoWidth, videoHeight, audioSampleRate, audioChannels, 1);
        if (videoWidth > 0 && videoHeight > 0) {
            nativeSetHEVCHeader(nativeHandle, hevcMetaBuffer, hevcMetaBufferLength);
        }
        if (audioSampleRate > 0 && audioChannels > 0) {
            nativeSetAACHeader(nativeHandle, audioSampleRate, audioChannels);
            audioFrameDurationUs = 1024000000L / audioSampleRate;
        }
        lastAudioTimestamp = 0;
        ready = true;
    }

    public final void setAv1Metadata(ByteBuffer av1MetaBuffer, int av1MetaBufferLength, int videoWidth, int videoHeight, int audioSampleRate, int audioChannels) {
        if (!nativeIsRunning(nativeHandle) || headerSent) return;
        headerSent = true;
        nativeSetMetaPacket(nativeHandle, videoWidth, videoHeight, audioSampleRate, audioChannels, 2);
        if (videoWidth > 0 && videoHeight > 0) {
            nativeSetAV1Header(nativeHandle, av1MetaBuffer, av1MetaBufferLength);
        }
        if (audioSampleRate > 0 && audioChannels > 0) {
            nativeSetAACHeader(nativeHandle, audioSampleRate, audioChannels);
            audioFrameDurationUs = 1024000000L / audioSampleRate;
        }
        lastAudioTimestamp = 0;
        ready = true;
    }

    public final void sendH264Packet(ByteBuffer h264Buffer, int h264BufferLength, long timeStampUs, boolean isKeyFrame) {
        if (!nativeIsRunning(nativeHandle) || !ready) return;
        // Negative timestamps are raised to 0 and all others pass unchanged, with no base time
        // subtracted.
        timeStampUs = Math.max(timeStampUs, 0);
        nativeSendH264AVCCPacket(nativeHandle, h264Buffer, h264BufferLength, isKeyFrame, timeStampUs);
    }

    public final void sendHevcPacket(ByteBuffer hevcBuffer, int hevcBufferLength, long timeStampUs, boolean isKeyFrame) {
        if (!nativeIsRunning(nativeHandle) || !ready) return;
        timeStampUs = Math.max(timeStampUs, 0);
        nativeSendHEVCHVCCPacket(nativeHandle, hevcBuffer, hevcBufferLength, isKeyFrame, timeStampUs);
    }

    public final void sendAv1Packet(ByteBuffer av1Buffer, int av1BufferLength, long timeStampUs, boolean isKeyFrame) {
        if (!nativeIsRunning(nativeHandle) || !ready) return;
        timeStampUs = Math.max(timeStampUs, 0);
        nativeSendAV1Packet(nativeHandle, av1Buffer, av1BufferLength, isKeyFrame, timeStampUs);
    }

    public final void sendAdtsPacket(ByteBuffer adtsBuffer, int adtsBufferLength) {
        if (!nativeIsRunning(nativeHandle) || !ready) return;
        long timestamp = RTMPPublisher.nativeMicroTime();
        // Keeps audio stamps at least one frame apart. With a 23219 µs frame, a last stamp of
        // 100000 and a clock reading of 110000, the gap of 10000 is not larger than 23219, so
        // 123219 is sent. The first packet after the metadata call finds lastAudioTimestamp at 0
        // and uses the clock as read.
        if (lastAudioTimestamp > 0 && timestamp - lastAudioTimestamp <= audioFrameDurationUs) {
            timestamp = lastAudioTimestamp + audioFrameDurationUs;
        }
        lastAudioTimestamp = timestamp;
        nativeSendAdtsPacket(nativeHandle, adtsBuffer, adtsBufferLength, timestamp);
    }

    /**
     * Builds the 13-byte FLV header. Byte 4 ends as 0x05 when hasAudio is true and 0x01 when it is
     * false, because 0x01 is ORed in for both cases.
     */
    final public static byte[] createFlvHeader(boolean hasAudio)  {
        final byte[] flvHeader = {
                'F',
                'L',
                'V',
                0x01,
                0x00,
                0x00,
                0x00,
                0x00,
                0x09,
                0x00,
                0x00,
                0x00,
                0x00
        };
        if (hasAudio) {
            flvHeader[4] = 0x04;
        }
        flvHeader[4] |= 0x01;
        return flvHeader;
    }

    @Override
    public final void finalize() {
        // Both callbacks are set to null before the native object is destroyed, so no Java
        // callback stays registered with it.
        nativeSetSendCallback(nativeHandle, null);
        nativeSetErrorCallback(nativeHandle, null);
        nativeDestroy(nativeHandle);
        Log.w("FlvPublisher", "close FlvPublisher");
    }
}
