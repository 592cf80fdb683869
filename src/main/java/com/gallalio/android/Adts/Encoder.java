package com.gallalio.android.Adts;

/**
 * AAC-LC encoder (MediaCodec "audio/mp4a-latm") producing ADTS frames from the capture PCM for the
 * RTMP / SRT / FLV / RTSP outputs (sendAdtsPacket). release stops and frees the codec; the next
 * encode call recreates it (CameraServer releases it when the audio format or the outputs change).
 */
public final class Encoder {
    /** Stops and releases the codec; safe to call when none is running. */
    public void release() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
