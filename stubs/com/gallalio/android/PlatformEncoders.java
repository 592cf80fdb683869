package com.gallalio.android;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the device's hardware encoders, which MediaCodecList lists and MediaCodec runs (part
 * of the platform; Robolectric has none, and its default codec only copies bytes). Two encoders:
 * H.264 ("video/avc", I420 input, up to 1920x1088) with JCodec's H264Encoder: an IDR frame with SPS
 * and PPS in front every KEY_FRAME_RATE x KEY_I_FRAME_INTERVAL frames, P frames without motion
 * search between, fixed QP; and AAC-LC ("audio/mp4a-latm", 16-bit PCM, mono or stereo, 8-96 kHz),
 * written here as no pure-Java AAC encoder library is at hand: long sine windows only, an MDCT per
 * 1024 samples, one scale factor for all bands raised until the frame fits KEY_BIT_RATE, the escape
 * codebook; raw frames, csd-0 the AudioSpecificConfig. install() registers both with
 * ShadowMediaCodecList.addCodec and ShadowMediaCodec.addEncoder (Robolectric clears them after each
 * test). Robolectric hands one Codec object to every MediaCodec of a name, so configuring one
 * registers a fresh Codec for the next MediaCodec; each keeps its own stream. An output buffer
 * carries its input's flags, so there is no CODEC_CONFIG buffer: the H.264 parameter sets are in
 * the key frames and, as csd-0 / csd-1, in the output format.
 */
public final class PlatformEncoders {
    public static final String AVC = "c2.standin.avc.encoder";
    public static final String AAC = "c2.standin.aac.encoder";
    /** Largest frame the H.264 encoder takes (its input buffers hold one I420 frame of it). */
    private static final int MAX_WIDTH = 1920, MAX_HEIGHT = 1088;

    private PlatformEncoders() {
    }

    /** Adds both encoders to the device (call in each test, before the app looks for them). */
    public static void install() {
        final MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16);
        video.setInteger("max-width", MAX_WIDTH);
        video.setInteger("max-height", MAX_HEIGHT);
        final CodecProfileLevel baseline = new CodecProfileLevel();
        baseline.profile = CodecProfileLevel.AVCProfileBaseline;
        baseline.level = CodecProfileLevel.AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AVC).setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(video).setIsEncoder(true)
                        .setProfileLevels(new CodecProfileLevel[] {baseline}).setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Planar})
                        .build()).build());
        final MediaFormat audio = new MediaFormat();
        audio.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        audio.setString("sample-rate-ranges", "8000,11025,12000,16000,22050,24000,32000,44100,48000,64000,88200,96000");
        audio.setString("max-channel-count", "2");
        final CodecProfileLevel lc = new CodecProfileLevel();
        lc.profile = CodecProfileLevel.AACObjectLC;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AAC).setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(audio).setIsEncoder(true)
                        .setProfileLevels(new CodecProfileLevel[] {lc}).build()).build());
        ShadowMediaCodec.addEncoder(AVC, new CodecConfig(MAX_WIDTH * MAX_HEIGHT * 3 / 2, MAX_WIDTH * MAX_HEIGHT * 3 / 2, new Avc()));
        ShadowMediaCodec.addEncoder(AAC, new CodecConfig(Aac.INPUT_BYTES, 1024 * 2, new Aac()));
    }

    /** H.264 of one MediaCodec. */
    static final class Avc implements CodecConfig.Codec {
        private H264Encoder encoder;
        private MediaFormat format;
        private int width, height;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            ShadowMediaCodec.addEncoder(AVC, new CodecConfig(MAX_WIDTH * MAX_HEIGHT * 3 / 2, MAX_WIDTH * MAX_HEIGHT * 3 / 2, new Avc()));
            this.format = format;
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (width > MAX_WIDTH || height > MAX_HEIGHT || format.getInteger(MediaFormat.KEY_COLOR_FORMAT, 0) != CodecCapabilities.COLOR_FormatYUV420Planar)
                throw new IllegalArgumentException("unsupported format " + format);
            encoder = H264Encoder.createH264Encoder();
            encoder.setMotionSearchRange(0);
            encoder.setKeyInterval(Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE, 30) * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)));
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // The end-of-stream buffer is empty; no frame is left inside.
            if (in.remaining() < width * height * 3 / 2) return;
            final Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
            int offset = in.position();
            for (int plane = 0; plane < 3; plane++) {
                final byte[] data = picture.getPlaneData(plane);
                final int size = picture.getPlaneWidth(plane) * picture.getPlaneHeight(plane);
                for (int i = 0; i < size; i++) data[i] = (byte) ((in.get(offset + i) & 0xff) - 128);
                offset += size;
            }
            final VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture)));
            final ByteBuffer data = frame.getData();
            if (frame.isKeyFrame() && !format.containsKey("csd-0")) {
                format.setByteBuffer("csd-0", nalUnit(data, 7));
                format.setByteBuffer("csd-1", nalUnit(data, 8));
            }
            out.put(data);
        }

        /** The first NAL unit of the type in the Annex-B data, with its start code. */
        private static ByteBuffer nalUnit(ByteBuffer annexB, int type) {
            final byte[] bytes = new byte[annexB.remaining()];
            annexB.duplicate().get(bytes);
            for (int i = 0; i + 3 < bytes.length; i++) {
                if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 1 && (bytes[i + 3] & 0x1f) == type) {
                    int end = i + 3;
                    while (end + 2 < bytes.length && !(bytes[end] == 0 && bytes[end + 1] == 0 && (bytes[end + 2] == 1 || bytes[end + 2] == 0)))
                        end++;
                    if (end + 2 >= bytes.length) end = bytes.length;
                    final byte[] unit = new byte[end - i + 1];
                    unit[0] = 0;
                    System.arraycopy(bytes, i, unit, 1, end - i);
                    return ByteBuffer.wrap(unit);
                }
            }
            return ByteBuffer.allocate(0);
        }
    }

    /** AAC-LC of one MediaCodec. */
    static final class Aac implements CodecConfig.Codec {
        /** 1024 mono or 512 stereo samples: one input never completes more than one frame. */
        static final int INPUT_BYTES = 2048;
        private static final int[] RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
        private static final int ESCAPE_CODEBOOK = 11;
        /** Codeword {length, bits} of the escape codebook for the pair (y, z), at y * 17 + z. */
        private static final int[][] PAIR_CODES = new int[289][];
        /** Codeword of a scale factor equal to the previous one. */
        private static final int[] SAME_SCALE_FACTOR;
        private static final int[] SWB_COUNT;
        private static final int[][] SWB_OFFSETS;
        private static final double[] WINDOW = new double[2048];

        static {
            // The Huffman and band tables of the AAC standard, as the JAAD decoder in JCodec keeps them.
            for (int[] entry : (int[][]) table("net.sourceforge.jaad.aac.huffman.Codebooks", "HCB11"))
                PAIR_CODES[entry[2] * 17 + entry[3]] = entry;
            int[] same = null;
            for (int[] entry : (int[][]) table("net.sourceforge.jaad.aac.huffman.Codebooks", "HCB_SF"))
                if (entry[2] == 60) same = entry;
            SAME_SCALE_FACTOR = same;
            SWB_COUNT = (int[]) table("net.sourceforge.jaad.aac.syntax.ScaleFactorBands", "SWB_LONG_WINDOW_COUNT");
            SWB_OFFSETS = (int[][]) table("net.sourceforge.jaad.aac.syntax.ScaleFactorBands", "SWB_OFFSET_LONG_WINDOW");
            for (int n = 0; n < 2048; n++) WINDOW[n] = Math.sin(Math.PI * (n + 0.5) / 2048);
        }

        private static Object table(String type, String name) {
            try {
                final Field field = Class.forName(type).getField(name);
                field.setAccessible(true);
                return field.get(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private int channels, rateIndex, channelBits;
        /** Per channel: the previous 1024 samples, then the current frame's. */
        private double[][] samples;
        private int filled;
        private final BitWriter bits = new BitWriter();

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            ShadowMediaCodec.addEncoder(AAC, new CodecConfig(INPUT_BYTES, 1024 * 2, new Aac()));
            final int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            rateIndex = -1;
            for (int i = 0; i < RATES.length; i++) if (RATES[i] == sampleRate) rateIndex = i;
            if (rateIndex < 0 || channels < 1 || channels > 2)
                throw new IllegalArgumentException("unsupported format " + format);
            channelBits = Math.min(6144, format.getInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels) / channels * 1024 / sampleRate);
            samples = new double[channels][2048];
            // AudioSpecificConfig: AAC LC (2), the rate's index, the channel configuration.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {(byte) (2 << 3 | rateIndex >> 1), (byte) ((rateIndex & 1) << 7 | channels << 3)}));
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // The end-of-stream buffer is empty: the last samples go out padded with silence.
            final boolean end = !in.hasRemaining();
            while (in.remaining() >= 2 * channels) {
                for (int c = 0; c < channels; c++) samples[c][1024 + filled] = (short) ((in.get() & 0xff) | in.get() << 8);
                if (++filled == 1024) encodeFrame(out);
            }
            if (end && filled > 0) {
                for (double[] channel : samples) Arrays.fill(channel, 1024 + filled, 2048, 0);
                encodeFrame(out);
            }
        }

        /** One raw_data_block: a single (mono) or channel pair (stereo) element, then the end. */
        private void encodeFrame(ByteBuffer out) {
            bits.start(out);
            bits.write(channels == 1 ? 0 : 1, 3);
            bits.write(0, 4);
            if (channels == 2) bits.write(0, 1); // no common window
            for (double[] channel : samples) channelStream(channel);
            bits.write(7, 3);
            bits.finish();
            for (double[] channel : samples) System.arraycopy(channel, 1024, channel, 0, 1024);
            filled = 0;
        }

        /** individual_channel_stream of the 2048 samples: long window, no pulse, TNS or gain data. */
        private void channelStream(double[] x) {
            final double[] magnitude = mdct(x);
            final int[] offsets = SWB_OFFSETS[rateIndex];
            final int bands = SWB_COUNT[rateIndex];
            double max = 0;
            for (int k = 0; k < 1024; k++) {
                max = Math.max(max, Math.abs(magnitude[k]));
                magnitude[k] = Math.copySign(Math.pow(Math.abs(magnitude[k]), 0.75), magnitude[k]);
            }
            // The global gain g quantizes |X| to (|X| 2^((100 - g) / 4))^(3/4): start where the
            // largest value fits the escape codebook (8191), raise until the frame fits its bits.
            int gain = max > 0 ? Math.max(0, (int) Math.ceil(100 + 4 * Math.log(max / Math.pow(8191, 4.0 / 3)) / Math.log(2))) : 100;
            final int[] q = new int[1024];
            int maxBand;
            while (true) {
                final double scale = Math.pow(2, 0.1875 * (100 - gain));
                maxBand = 0;
                for (int b = 0; b < bands; b++) {
                    for (int k = offsets[b]; k < offsets[b + 1]; k++) {
                        q[k] = (int) Math.copySign(Math.min(8191, (int) (Math.abs(magnitude[k]) * scale + 0.4054)), magnitude[k]);
                        if (q[k] != 0) maxBand = b + 1;
                    }
                }
                if (gain >= 255 || channelBits(q, offsets, maxBand) <= channelBits) break;
                gain = Math.min(255, gain + 2);
            }
            bits.write(gain, 8);
            // ics_info: reserved, ONLY_LONG_SEQUENCE, sine window, max_sfb, no prediction
            bits.write(0, 1);
            bits.write(0, 2);
            bits.write(0, 1);
            bits.write(maxBand, 6);
            bits.write(0, 1);
            // section_data: runs of bands with the same codebook (0 = all zero, else escape)
            for (int b = 0; b < maxBand; ) {
                final boolean zero = zeroBand(q, offsets, b);
                int run = 0;
                while (b + run < maxBand && zeroBand(q, offsets, b + run) == zero) run++;
                bits.write(zero ? 0 : ESCAPE_CODEBOOK, 4);
                for (int left = run; ; left -= 31) {
                    bits.write(Math.min(left, 31), 5);
                    if (left < 31) break;
                }
                b += run;
            }
            // scale_factor_data: every coded band keeps the global gain
            for (int b = 0; b < maxBand; b++) if (!zeroBand(q, offsets, b)) bits.write(SAME_SCALE_FACTOR[1], SAME_SCALE_FACTOR[0]);
            bits.write(0, 3); // no pulse, TNS or gain control data
            for (int b = 0; b < maxBand; b++) {
                if (zeroBand(q, offsets, b)) continue;
                for (int k = offsets[b]; k < offsets[b + 1]; k += 2) {
                    final int y = q[k], z = q[k + 1];
                    final int[] code = PAIR_CODES[Math.min(16, Math.abs(y)) * 17 + Math.min(16, Math.abs(z))];
                    bits.write(code[1], code[0]);
                    if (y != 0) bits.write(y < 0 ? 1 : 0, 1);
                    if (z != 0) bits.write(z < 0 ? 1 : 0, 1);
                    escape(Math.abs(y));
                    escape(Math.abs(z));
                }
            }
        }

        private static boolean zeroBand(int[] q, int[] offsets, int band) {
            for (int k = offsets[band]; k < offsets[band + 1]; k++) if (q[k] != 0) return false;
            return true;
        }

        /** Bits of the channel stream with these values (as channelStream writes it). */
        private static int channelBits(int[] q, int[] offsets, int maxBand) {
            int count = 8 + 11 + 3;
            for (int b = 0; b < maxBand; ) {
                final boolean zero = zeroBand(q, offsets, b);
                int run = 0;
                while (b + run < maxBand && zeroBand(q, offsets, b + run) == zero) run++;
                count += 4 + 5 * (run / 31 + 1);
                b += run;
            }
            for (int b = 0; b < maxBand; b++) {
                if (zeroBand(q, offsets, b)) continue;
                count += SAME_SCALE_FACTOR[0];
                for (int k = offsets[b]; k < offsets[b + 1]; k += 2) {
                    final int y = Math.abs(q[k]), z = Math.abs(q[k + 1]);
                    count += PAIR_CODES[Math.min(16, y) * 17 + Math.min(16, z)][0] + (y != 0 ? 1 : 0) + (z != 0 ? 1 : 0)
                            + escapeBits(y) + escapeBits(z);
                }
            }
            return count;
        }

        private static int escapeBits(int value) {
            return value < 16 ? 0 : 2 * (31 - Integer.numberOfLeadingZeros(value) - 4) + 5;
        }

        /** The escape sequence of a value of 16 or more: N ones, a zero, the value's N + 4 low bits. */
        private void escape(int value) {
            if (value < 16) return;
            final int n = 31 - Integer.numberOfLeadingZeros(value) - 4;
            for (int i = 0; i < n; i++) bits.write(1, 1);
            bits.write(0, 1);
            bits.write(value - (1 << (n + 4)), n + 4);
        }

        /** The 1024 MDCT coefficients (2 sum w x cos, as the standard scales them) of the
         *  sine-windowed 2048 samples: a DCT-IV of the folded input, with a 512-point complex FFT. */
        private static double[] mdct(double[] x) {
            final double[] w = new double[2048];
            for (int n = 0; n < 2048; n++) w[n] = x[n] * WINDOW[n];
            // (a, b, c, d) -> (-c reversed - d, a - b reversed)
            final double[] u = new double[1024];
            for (int n = 0; n < 512; n++) {
                u[n] = -w[1535 - n] - w[1536 + n];
                u[512 + n] = w[n] - w[1023 - n];
            }
            final double[] re = new double[512], im = new double[512];
            for (int n = 0; n < 512; n++) {
                final double a = u[2 * n], b = u[1023 - 2 * n], angle = -Math.PI * (4 * n + 1) / 4096;
                re[n] = a * Math.cos(angle) - b * Math.sin(angle);
                im[n] = a * Math.sin(angle) + b * Math.cos(angle);
            }
            fft(re, im);
            final double[] spectrum = new double[1024];
            for (int k = 0; k < 512; k++) {
                final double angle = -Math.PI * k / 1024;
                spectrum[2 * k] = 2 * (re[k] * Math.cos(angle) - im[k] * Math.sin(angle));
                spectrum[1023 - 2 * k] = -2 * (re[k] * Math.sin(angle) + im[k] * Math.cos(angle));
            }
            return spectrum;
        }

        /** In-place radix-2 forward FFT. */
        private static void fft(double[] re, double[] im) {
            final int n = re.length;
            for (int i = 1, j = 0; i < n; i++) {
                int bit = n >> 1;
                for (; (j & bit) != 0; bit >>= 1) j ^= bit;
                j ^= bit;
                if (i < j) {
                    double t = re[i]; re[i] = re[j]; re[j] = t;
                    t = im[i]; im[i] = im[j]; im[j] = t;
                }
            }
            for (int len = 2; len <= n; len <<= 1) {
                final double angle = -2 * Math.PI / len;
                for (int i = 0; i < n; i += len) {
                    for (int k = 0; k < len / 2; k++) {
                        final double cr = Math.cos(angle * k), ci = Math.sin(angle * k);
                        final int a = i + k, b = i + k + len / 2;
                        final double tr = re[b] * cr - im[b] * ci, ti = re[b] * ci + im[b] * cr;
                        re[b] = re[a] - tr;
                        im[b] = im[a] - ti;
                        re[a] += tr;
                        im[a] += ti;
                    }
                }
            }
        }
    }

    /** MSB-first bit writer into the output buffer. */
    static final class BitWriter {
        private ByteBuffer out;
        private long pending;
        private int count;

        void start(ByteBuffer out) {
            this.out = out;
            pending = 0;
            count = 0;
        }

        void write(int value, int length) {
            pending = pending << length | (value & ((1L << length) - 1));
            count += length;
            while (count >= 8) {
                count -= 8;
                out.put((byte) (pending >>> count));
            }
        }

        /** Pads the last byte with zeros. */
        void finish() {
            if (count > 0) write(0, 8 - count);
        }
    }
}
