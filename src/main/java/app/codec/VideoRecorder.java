package app.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One recording pipeline (encoder + MP4 muxer) of a stream: RecordingSession holds the main and the
 * preview/secondary one, USBCameraService.recorder is the active one. isActive while it records
 * (it then needs decoded frames); isBusy while it starts, splits or stops; isPauseUnsupported when
 * the encoder/muxer cannot pause; pause toggles pause/resume.
 * start configures the device's first H.264 encoder (and AAC one when sampleRate > 0) and a
 * MediaMuxer on the file; encodeFrame takes the I420 frames of the stream (converted to the
 * encoder's NV12 or I420 input), encodeAudio 16-bit PCM; both drain the encoders into the muxer,
 * which starts once every track has its format. Presentation times run on System.nanoTime less the
 * time spent paused. stop ends both streams and finishes the file.
 */
public final class VideoRecorder {
    public static final String VIDEO_MIME = "video/avc";
    public static final String AUDIO_MIME = "audio/mp4a-latm";

    public MediaCodec videoCodec;
    public MediaCodec audioCodec;
    public MediaMuxer muxer;
    public int videoTrack = -1;
    public int audioTrack = -1;
    public boolean muxerStarted;
    public boolean semiPlanar;
    public int width;
    public int height;
    public int channels;
    public volatile boolean active;
    public volatile boolean busy;
    public volatile boolean paused;
    public long startTimeUs;
    public long pausedUs;
    public long pauseStartUs;
    public long lastVideoUs = -1;
    public long lastAudioUs = -1;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /** Starts recording width x height frames at frameRate (bitRate bps) into fd; sampleRate and
     *  channels describe the PCM given to encodeAudio (sampleRate 0 = no audio track). */
    public synchronized void start(FileDescriptor fd, int width, int height, int frameRate, int bitRate,
                                   int sampleRate, int channels) throws IOException {
        busy = true;
        try {
            this.width = width;
            this.height = height;
            this.channels = channels;
            final MediaCodecInfo info = findEncoder(VIDEO_MIME);
            videoCodec = MediaCodec.createByCodecName(info.getName());
            semiPlanar = !supportsColorFormat(info, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            final MediaFormat video = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
            video.setInteger(MediaFormat.KEY_COLOR_FORMAT, semiPlanar
                    ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            video.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            video.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            video.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoCodec.configure(video, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            if (sampleRate > 0) {
                audioCodec = MediaCodec.createByCodecName(findEncoder(AUDIO_MIME).getName());
                final MediaFormat audio = MediaFormat.createAudioFormat(AUDIO_MIME, sampleRate, channels);
                audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audio.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
                audioCodec.configure(audio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            muxer = new MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            videoCodec.start();
            if (audioCodec != null) {
                audioCodec.start();
            }
            startTimeUs = System.nanoTime() / 1000;
            active = true;
        } catch (IOException | RuntimeException e) {
            release();
            throw e;
        } finally {
            busy = false;
        }
    }

    /** The first encoder of the device for mime. */
    private static MediaCodecInfo findEncoder(String mime) throws IOException {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mime)) {
                        return info;
                    }
                }
            }
        }
        throw new IOException("No " + mime + " encoder");
    }

    private static boolean supportsColorFormat(MediaCodecInfo info, int colorFormat) {
        for (int format : info.getCapabilitiesForType(VIDEO_MIME).colorFormats) {
            if (format == colorFormat) {
                return true;
            }
        }
        return false;
    }

    /** The presentation time now, without the paused time; never below last. */
    private long presentationUs(long last) {
        final long now = System.nanoTime() / 1000 - startTimeUs - pausedUs;
        return Math.max(now, last + 1);
    }

    /** Encodes one I420 frame of the stream (frames of another size are skipped). */
    public synchronized void encodeFrame(ByteBuffer i420, int width, int height) {
        if (!active || paused || width != this.width || height != this.height) {
            return;
        }
        final int index = videoCodec.dequeueInputBuffer(10000);
        if (index >= 0) {
            final ByteBuffer input = videoCodec.getInputBuffer(index);
            input.clear();
            final int lumaSize = width * height;
            final int chromaSize = lumaSize / 4;
            final ByteBuffer frame = i420.duplicate();
            frame.position(0);
            frame.limit(lumaSize);
            input.put(frame);
            if (semiPlanar) {
                // I420 keeps U and V apart; NV12 interleaves them (U first).
                for (int i = 0; i < chromaSize; i++) {
                    input.put(i420.get(lumaSize + i));
                    input.put(i420.get(lumaSize + chromaSize + i));
                }
            } else {
                frame.limit(lumaSize + 2 * chromaSize);
                frame.position(lumaSize);
                input.put(frame);
            }
            lastVideoUs = presentationUs(lastVideoUs);
            videoCodec.queueInputBuffer(index, 0, input.position(), lastVideoUs, 0);
        }
        drain(videoCodec, false);
    }

    /** Encodes size bytes of 16-bit PCM from pcm's position. */
    public synchronized void encodeAudio(ByteBuffer pcm, int size) {
        if (!active || paused || audioCodec == null) {
            return;
        }
        final ByteBuffer chunk = pcm.duplicate();
        chunk.limit(chunk.position() + size);
        while (chunk.hasRemaining()) {
            final int index = audioCodec.dequeueInputBuffer(10000);
            if (index < 0) {
                break;
            }
            final ByteBuffer input = audioCodec.getInputBuffer(index);
            input.clear();
            final ByteBuffer part = chunk.duplicate();
            part.limit(part.position() + Math.min(part.remaining(), input.remaining()));
            final int length = part.remaining();
            input.put(part);
            chunk.position(chunk.position() + length);
            lastAudioUs = presentationUs(lastAudioUs);
            audioCodec.queueInputBuffer(index, 0, length, lastAudioUs, 0);
        }
        drain(audioCodec, false);
    }

    /** Moves the codec's output into the muxer; with endOfStream, until the codec's last buffer. */
    private void drain(MediaCodec codec, boolean endOfStream) {
        int idle = 0;
        while (true) {
            final int index = codec.dequeueOutputBuffer(bufferInfo, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At the end a codec may take a while; 100 empty waits (1 s) end it anyway.
                if (!endOfStream || ++idle >= 100) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (codec == videoCodec) {
                    videoTrack = muxer.addTrack(codec.getOutputFormat());
                } else {
                    audioTrack = muxer.addTrack(codec.getOutputFormat());
                }
                if (!muxerStarted && videoTrack >= 0 && (audioCodec == null || audioTrack >= 0)) {
                    muxer.start();
                    muxerStarted = true;
                    // Frames encoded before the muxer started are lost: start on a key frame.
                    final Bundle sync = new Bundle();
                    sync.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                    videoCodec.setParameters(sync);
                }
            } else if (index >= 0) {
                final ByteBuffer output = codec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0 && muxerStarted) {
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(codec == videoCodec ? videoTrack : audioTrack, output, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /** Ends both streams, finishes the file and releases the encoders and the muxer. */
    public synchronized void stop() {
        if (!active) {
            return;
        }
        busy = true;
        try {
            paused = false;
            endStream(videoCodec);
            if (audioCodec != null) {
                endStream(audioCodec);
            }
        } finally {
            active = false;
            release();
            busy = false;
        }
    }

    private void endStream(MediaCodec codec) {
        final int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, presentationUs(Math.max(lastVideoUs, lastAudioUs)), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        drain(codec, true);
    }

    private void release() {
        if (videoCodec != null) {
            videoCodec.release();
            videoCodec = null;
        }
        if (audioCodec != null) {
            audioCodec.release();
            audioCodec = null;
        }
        if (muxer != null) {
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
        muxerStarted = false;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isBusy() {
        return busy;
    }

    /** Pausing only drops frames and shifts the times, which works with any encoder. */
    public boolean isPauseUnsupported() {
        return false;
    }

    public void pause() {
        if (!active) {
            return;
        }
        final long now = System.nanoTime() / 1000;
        if (paused) {
            pausedUs += now - pauseStartUs;
            paused = false;
        } else {
            pauseStartUs = now;
            paused = true;
        }
    }
}
