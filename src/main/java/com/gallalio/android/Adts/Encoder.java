package com.gallalio.android.Adts;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTMPPublisher.SRTPublisher;

import app.ui.CameraServer;

import java.nio.ByteBuffer;

/**
 * AAC-LC encoder (MediaCodec "audio/mp4a-latm") producing ADTS frames from the capture PCM for the
 * RTMP / SRT / FLV / RTSP outputs (sendAdtsPacket). release stops and frees the codec; the next
 * encode call recreates it (CameraServer releases it when the audio format or the outputs change).
 */
public final class Encoder {
    /** ADTS sampling frequency index = position in this table. */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private MediaCodec codec;
    private int sampleRate, channels;
    private long samplesQueued;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private ByteBuffer adts;

    /**
     * Encodes size bytes of 16-bit PCM (sampleRate, channels) and sends every finished ADTS frame to
     * the server's AAC outputs: the RTMP publishers, the SRT publishers, the FLV clients and RTSP.
     * Without an AAC encoder on the device nothing is sent.
     */
    public synchronized void encode(ByteBuffer pcm, int size, int sampleRate, int channels, CameraServer server) {
        if (codec != null && (sampleRate != this.sampleRate || channels != this.channels)) release();
        if (codec == null && !open(sampleRate, channels)) return;
        final ByteBuffer src = pcm.duplicate();
        src.position(0);
        src.limit(Math.min(size, src.capacity()));
        while (src.hasRemaining()) {
            final int index = codec.dequeueInputBuffer(10000);
            if (index < 0) break;
            final ByteBuffer input = codec.getInputBuffer(index);
            final int n = Math.min(input.remaining(), src.remaining());
            final ByteBuffer chunk = src.duplicate();
            chunk.limit(chunk.position() + n);
            input.put(chunk);
            src.position(src.position() + n);
            codec.queueInputBuffer(index, 0, n, samplesQueued * 1000000L / sampleRate, 0);
            samplesQueued += n / (2 * channels);
        }
        int index;
        while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index < 0) continue;
            final ByteBuffer output = codec.getOutputBuffer(index);
            if (output != null && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                output.limit(info.offset + info.size);
                output.position(info.offset);
                send(output, info.size, server);
            }
            codec.releaseOutputBuffer(index, false);
        }
    }

    /** Creates and starts the codec; false when the device has no AAC encoder for the format. */
    private boolean open(int sampleRate, int channels) {
        try {
            final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
            final String name = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format);
            if (name == null) return false;
            codec = MediaCodec.createByCodecName(name);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            e.printStackTrace();
            release();
            return false;
        }
        this.sampleRate = sampleRate;
        this.channels = channels;
        samplesQueued = 0;
        return true;
    }

    /** Prefixes the 7-byte ADTS header (AAC-LC, no CRC) and hands the frame to the outputs. */
    private void send(ByteBuffer aac, int size, CameraServer server) {
        final int length = size + 7;
        if (adts == null || adts.capacity() < length) adts = ByteBuffer.allocateDirect(length * 2);
        int frequencyIndex = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) frequencyIndex = i;
        }
        adts.clear();
        adts.put((byte) 0xFF);
        adts.put((byte) 0xF1);
        adts.put((byte) ((1 << 6) | (frequencyIndex << 2) | (channels >> 2)));
        adts.put((byte) (((channels & 3) << 6) | (length >> 11)));
        adts.put((byte) ((length >> 3) & 0xFF));
        adts.put((byte) (((length & 7) << 5) | 0x1F));
        adts.put((byte) 0xFC);
        adts.put(aac);
        adts.flip();
        for (RTMPPublisher publisher : server.rtmpPublishers) {
            adts.position(0);
            publisher.sendAdtsPacket(adts, length);
        }
        for (SRTPublisher publisher : server.srtPublishers) {
            adts.position(0);
            publisher.sendAudio(adts, length);
        }
        if (!server.flvClients.isEmpty()) {
            adts.position(0);
            server.flvPublisher.sendAdtsPacket(adts, length);
        }
        if (server.isRtspActive()) {
            adts.position(0);
            server.rtspStreamer.sendAudio(adts, length);
        }
    }

    /** Stops and releases the codec; safe to call when none is running. */
    public synchronized void release() {
        if (codec == null) return;
        try {
            codec.stop();
        } catch (Exception ignored) {
            // not started
        }
        codec.release();
        codec = null;
    }
}
