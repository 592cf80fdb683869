package com.gallalio.android.OpenH264;

import com.gallalio.android.NativeHandles;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for libopenh264 + libopenh264jni behind Decoder's natives (a Robolectric shadow): H.264
 * decoding of Annex-B access units with JCodec's H264Decoder. decodeFrame returns the Y, U and V
 * planes of the decoded picture, cropped to the size the SPS gives and tightly packed (8-bit
 * samples, JCodec's value - 128 turned back), each a direct buffer at position 0; null while no
 * picture can be made (no SPS/PPS seen yet, or a unit that fails to decode). The picture size is
 * that of the last decoded frame (0 before one).
 */
@Implements(value = Decoder.class, isInAndroidSdk = false)
public class ShadowDecoder {
    static final NativeHandles<State> DECODERS = new NativeHandles<>();

    static final class State {
        final H264Decoder decoder = new H264Decoder();
        byte[][] buffer;
        int width;
        int height;
    }

    @Implementation
    protected long createDecoder() {
        return DECODERS.add(new State());
    }

    @Implementation
    protected void destroyDecoder(long handle) {
        DECODERS.remove(handle);
    }

    @Implementation
    protected ByteBuffer[] decodeFrame(long handle, ByteBuffer frame, int length) {
        final State state = DECODERS.get(handle);
        if (state == null || length <= 0) {
            return null;
        }
        final byte[] data = new byte[length];
        frame.duplicate().get(data);
        // An access unit with an SPS gives the (macroblock-aligned) picture buffer its size.
        final VideoCodecMeta meta = state.decoder.getCodecMeta(ByteBuffer.wrap(data));
        if (meta != null && meta.getSize() != null) {
            final int w = (meta.getSize().getWidth() + 15) & ~15;
            final int h = (meta.getSize().getHeight() + 15) & ~15;
            if (state.buffer == null || state.buffer[0].length < w * h) {
                state.buffer = new byte[][]{new byte[w * h], new byte[w * h / 4], new byte[w * h / 4]};
            }
        }
        if (state.buffer == null) {
            return null;
        }
        final Picture picture;
        try {
            picture = state.decoder.decodeFrame(ByteBuffer.wrap(data), state.buffer);
        } catch (RuntimeException e) {
            return null;
        }
        if (picture == null) {
            return null;
        }
        final int width = picture.getCroppedWidth();
        final int height = picture.getCroppedHeight();
        final int cropX = picture.getCrop() != null ? picture.getCrop().getX() : 0;
        final int cropY = picture.getCrop() != null ? picture.getCrop().getY() : 0;
        state.width = width;
        state.height = height;
        return new ByteBuffer[]{
                plane(picture, 0, cropX, cropY, width, height),
                plane(picture, 1, cropX / 2, cropY / 2, (width + 1) / 2, (height + 1) / 2),
                plane(picture, 2, cropX / 2, cropY / 2, (width + 1) / 2, (height + 1) / 2)};
    }

    private static ByteBuffer plane(Picture picture, int index, int x0, int y0, int width, int height) {
        final byte[] src = picture.getPlaneData(index);
        final int stride = picture.getPlaneWidth(index);
        final ByteBuffer out = ByteBuffer.allocateDirect(width * height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out.put((byte) (src[(y0 + y) * stride + x0 + x] + 128));
            }
        }
        out.flip();
        return out;
    }

    @Implementation
    protected int getFrameWidth(long handle) {
        final State state = DECODERS.get(handle);
        return state != null ? state.width : 0;
    }

    @Implementation
    protected int getFrameHeight(long handle) {
        final State state = DECODERS.get(handle);
        return state != null ? state.height : 0;
    }
}
