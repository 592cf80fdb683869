package com.gallalio.android.OpenH264;

import com.gallalio.android.NativeHandles;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.RateControl;
import org.jcodec.codecs.h264.io.model.SliceType;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for libopenh264 + libopenh264jni behind Encoder's natives (a Robolectric shadow): H.264
 * (baseline) encoding of I420 frames with JCodec's H264Encoder. Output is one Annex-B access unit
 * in a direct buffer; an IDR frame carries SPS and PPS before it and is produced for the first
 * frame and after forceIntraFrame (the wrapper's own interval test reads Robolectric's clock, so the
 * first IDR cannot rely on it), every other frame is a P frame. Bitrate in bits/s (the value
 * CameraServer passes; 0 or less keeps the current one, 2 Mbit/s at first) steers the picture QP
 * (10-51), assuming 30 frames/s.
 */
@Implements(value = Encoder.class, isInAndroidSdk = false)
public class ShadowEncoder {
    static final NativeHandles<State> ENCODERS = new NativeHandles<>();

    static final class State implements RateControl {
        final H264Encoder encoder = new H264Encoder(this);
        int bitrate = 2 * 1024 * 1024, frame, qp = 28, frameBits;
        boolean intra = true, lastKey;
        SliceType lastType;
        ByteBuffer spsPps;

        void setBitrate(int bps) {
            if (bps > 0) bitrate = bps;
        }

        /** One QP per picture: after a P frame over (under) its share of the bitrate, up 2 (down 1). */
        @Override
        public int startPicture(Size size, int maxSize, SliceType type) {
            if (lastType == SliceType.P && frameBits > bitrate / 30 * 5 / 4) qp = Math.min(51, qp + 2);
            if (lastType == SliceType.P && frameBits < bitrate / 30 * 3 / 4) qp = Math.max(10, qp - 1);
            lastType = type;
            frameBits = 0;
            return qp;
        }

        @Override
        public int initialQpDelta() {
            return 0;
        }

        @Override
        public int accept(int bits) {
            frameBits += bits;
            return 0;
        }
    }

    @Implementation
    protected long createEncoder(int width, int height, int bitrate, int threads) {
        State s = new State();
        s.setBitrate(bitrate);
        return ENCODERS.add(s);
    }

    @Implementation
    protected void destroyEncoder(long handle) {
        ENCODERS.remove(handle);
    }

    @Implementation
    protected boolean lastFrameIsKeyFrame(long handle) {
        State s = ENCODERS.get(handle);
        return s != null && s.lastKey;
    }

    @Implementation
    protected ByteBuffer encodeFrameI420(long handle, ByteBuffer i420, int length, int width, int height) {
        State s = ENCODERS.get(handle);
        if (s == null) return null;
        Picture pic = Picture.create(width, height, ColorSpace.YUV420J);
        int offset = 0;
        for (int plane = 0; plane < 3; plane++) {
            byte[] data = pic.getPlaneData(plane);
            int n = pic.getPlaneWidth(plane) * pic.getPlaneHeight(plane);
            for (int i = 0; i < n; i++) data[i] = (byte) ((i420.get(offset + i) & 0xff) - 128);
            offset += n;
        }
        ByteBuffer out = ByteBuffer.allocate(s.encoder.estimateBufferSize(pic));
        ByteBuffer au;
        if (s.intra) {
            s.frame = 0;
            au = s.encoder.doEncodeFrame(pic, out, true, 0, SliceType.I);
        } else {
            au = s.encoder.doEncodeFrame(pic, out, false, ++s.frame, SliceType.P);
        }
        s.lastKey = s.intra;
        s.intra = false;
        byte[] bytes = new byte[au.remaining()];
        au.get(bytes);
        if (s.lastKey) {
            // SPS and PPS are everything before the IDR slice's start code.
            for (int i = 0; i + 3 < bytes.length; i++) {
                if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 1 && (bytes[i + 3] & 0x1f) == 5) {
                    s.spsPps = direct(Arrays.copyOf(bytes, i > 0 && bytes[i - 1] == 0 ? i - 1 : i));
                    break;
                }
            }
        }
        return direct(bytes);
    }

    @Implementation
    protected void forceIntraFrame(long handle) {
        State s = ENCODERS.get(handle);
        if (s != null) s.intra = true;
    }

    @Implementation
    protected void setBitrate(long handle, int bitrateBps) {
        State s = ENCODERS.get(handle);
        if (s != null) s.setBitrate(bitrateBps);
    }

    /** SPS and PPS (Annex-B) of the last IDR frame; null before the first frame. */
    @Implementation
    protected ByteBuffer getSpsPpsData(long handle) {
        State s = ENCODERS.get(handle);
        return s == null || s.spsPps == null ? null : s.spsPps.duplicate();
    }

    private static ByteBuffer direct(byte[] bytes) {
        ByteBuffer b = ByteBuffer.allocateDirect(bytes.length);
        b.put(bytes).flip();
        return b;
    }
}
