package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/** The hardware H.264 decoder of an H.264 camera: the frame that starts it is decoded too. */
@RunWith(RobolectricTestRunner.class)
public class UvcVideoDecoderTest {
    @Test
    public void theFrameWithTheParameterSetsIsFedToTheNewDecoder() {
        // The device's decoder: listed, and counting the bytes it is fed.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video/avc")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 16, 16))
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Planar}).build()).build());
        final AtomicInteger fed = new AtomicInteger();
        ShadowMediaCodec.addDecoder("video/avc", new CodecConfig(1024, 1024, (in, out) -> {
            fed.addAndGet(in.remaining());
            in.position(in.limit());
        }));
        final UvcVideoDecoder decoder = new UvcVideoDecoder("video/avc");
        decoder.width = 16;
        decoder.height = 16;
        decoder.running = true;
        // SPS, PPS and an IDR slice, each after a start code.
        final byte[] frame = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80,
                0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0};
        decoder.decodeFrame(ByteBuffer.wrap(frame));
        assertNotNull(decoder.codec);
        assertEquals(frame.length, fed.get());
    }
}
