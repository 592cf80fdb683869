/*
 * Decodes an H.264 or H.265 elementary stream with MediaCodec, one frame per decodeFrame call.
 * While codec is null, decodeFrame pulls parameter sets from the frame and builds the codec with
 * startFlexibleDecoder or startDecoder, chosen by useImageApi. For H.264 it scans start codes; for
 * other types it calls UVCCamera.nativeExtractVpsspspps. Once a codec exists, the same call queues
 * the frame's bytes into input buffers and drains every ready output, passing Image objects to the
 * listener's processImage or raw YUV buffers to the listener's camera. decodeFrame does nothing
 * while running is false, so running must be true before the first frame; release clears it
 * together with codec, sps and pps.
 */
package app.codec;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.gallalio.android.USBVideo.UVCCamera;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import app.ui.FrameProcessor;

/**
 * 封装MediaCodec视频解码
 */
public final class UvcVideoDecoder {

    /** 视频流的mimeType. */
    public final String mimeType;
    /** 用于生成presentationTime */
    public long baseTimeNs;
    /** 解码器可以输出ImageAPI的Image. */
    public boolean useImageApi = true;
    /**
     * Null until a frame carrying parameter sets gets a codec started, and again after release or
     * a failed start; decodeFrame treats null as the cue to look for headers.
     */
    public MediaCodec codec;
    /** 解码器可用. */
    public boolean running = false;
    /** 解码器输出为半平面(NV12)格式 */
    public boolean semiPlanarOutput = false;
    /** 解码器输出的视频格式. */
    public MediaFormat format;

    /** 当codec == null时，从输入视频数据中解析出sps,pps并创建codec */
    public ByteBuffer sps, pps;
    /** 视频宽度，是解码数据小帧图像的宽。 */
    public int width = 640;
    /** 视频高度，是解码数据小帧图像的高。 */
    public int height = 480;
    /** 视频步幅。 */
    public int stride = 640;
    /** 视频分片高度。 */
    public int sliceHeight = 480;
    /** 输出数据listener. 访问时记得务必做空处理. */
    public WeakReference<FrameProcessor> listener;

    /**
     * @param mimeType "video/avc", "video/hevc" ...
     */
    public UvcVideoDecoder(final String mimeType) {
        // decodeFrame compares this with MediaFormat.MIMETYPE_VIDEO_AVC, and every other value
        // takes the H.265 header path.
        this.mimeType = mimeType;
    }

    /**
     * 在byte[]数组中搜索另一个byte[]数组
     *
     * @param data data to search the pattern from
     * @param dataEnd end index of data or data.length
     * @param dataStart index to start searching from
     * @param pattern pattern to search for
     * @return index where the pattern was first found, or -1.
     */
    public static int indexOf(final byte[] data, final int dataEnd,
                               final int dataStart, final byte[] pattern) {
        // Start positions run from dataStart while below dataEnd - pattern.length. With dataEnd 8
        // and a 4-byte pattern, only starts 0 to 3 are tried, so a match occupying the last four
        // bytes is not reported.
        for (int i = dataStart; i < dataEnd - pattern.length; i++) {
            if (data[i] == pattern[0]) {
                int j = 1;
                // The first byte has already matched; j stops at the first mismatch, and reaching
                // pattern.length means every byte matched.
                for (; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        break;
                    }
                }
                if (j == pattern.length) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 解码器是否支持指定的color-format
     * @return Returns true if this capabilities is for a color format
     * supported by this codecs.
     */
    public static boolean supportsColorFormat(
            final MediaCodecInfo.CodecCapabilities capabilities, final int colorFormat) {

        // Linear scan of the formats the codec reports; an empty array gives false.
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            if (colorFormat == capabilities.colorFormats[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * 当前设备是否能创建 H.265 解码器
     */
    public static Boolean hevcSupported;
    public static boolean isHevcSupported() {
        // The answer is cached in the static field, so later calls return it without creating a
        // decoder.
        if (hevcSupported == null) {
            try {
                // A decoder is created only to learn whether one exists and is released at once;
                // any exception, such as no decoder for the type, records false.
                MediaCodec.createDecoderByType("video/hevc").release();
                hevcSupported = Boolean.TRUE;
            } catch (Exception e) {
                hevcSupported = Boolean.FALSE;
            }
        }
        return hevcSupported;
    }

    /**
     * 解码视频帧
     */
    public final void decodeFrame(final ByteBuffer frame) {
        // Size is what lies between position and limit; nothing is consumed here.
        final int frameSize = frame.remaining();
        // Frames under 5 bytes are ignored; 5 is a 4-byte start code plus the one NAL header byte
        // read below.
        if (!running || frameSize < 5) return;

        // 首次 从视频数据帧中解析SPS PPS VPS
        if (codec == null) {
            if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mimeType)) {
                // H.264
                byte[] frameBytes = new byte[frameSize];
                // Copied from a duplicate, so the frame keeps its bytes for the decoder below.
                frame.duplicate().get(frameBytes);

                // SPS & PPS
                byte[] seqhead = new byte[] { 0x00, 0x00, 0x00, 0x01 };
                // The 4-byte start code is tried first and the 3-byte one only if no 4-byte code
                // is found; the chosen length is then used for every later search in this frame.
                int seghead = indexOf(frameBytes, frameSize, 0, seqhead);
                if (seghead == -1) {
                    seqhead = new byte[] { 0x00, 0x00, 0x01 };
                    seghead = indexOf(frameBytes, frameSize, 0, seqhead);
                }
                while (seghead != -1) {
                    // The NAL type is the low five bits of the byte after the start code: 7 is
                    // SPS, 8 is PPS. Each stored buffer starts at the start code and wraps frameBytes,
                    // so it keeps that copy alive until release clears it.
                    if (sps == null&&(frameBytes[seqhead.length + seghead] & 0x1f) == 7) { // SPS
                        // A unit spans from its start code to the next start code plus one byte:
                        // with seghead 0 and nextseghead 14, the buffer covers bytes 0 to 14,
                        // which is 15 bytes.
                        final int nextseghead = indexOf(frameBytes, frameSize,
                                seqhead.length + seghead, seqhead);
                        if (nextseghead != -1) {
                            sps = ByteBuffer.wrap(frameBytes, seghead, nextseghead
                                    - seghead + 1);
                        } else {
                            // Last unit in the frame, so it runs to the end of the copied bytes.
                            sps = ByteBuffer.wrap(frameBytes, seghead, frameSize
                                    - seghead);
                        }
                    }
                    if(pps == null&&(frameBytes[seqhead.length + seghead] & 0x1f) == 8) { // PPS
                        final int nextseghead = indexOf(frameBytes, frameSize,
                                seqhead.length + seghead, seqhead);
                        if (nextseghead != -1) {
                            pps = ByteBuffer.wrap(frameBytes, seghead, nextseghead
                                    - seghead + 1);
                        } else {
                            pps = ByteBuffer.wrap(frameBytes, seghead, frameSize
                                    - seghead);
                        }
                    }
                    // Once both are set the scan stops, and later units in the frame are not
                    // examined.
                    if (sps != null && pps != null) {
                        break;
                    }
                    // Resumes just past the current start code, so the same code is not found
                    // again.
                    seghead = indexOf(frameBytes, frameSize, seghead
                            + seqhead.length, seqhead);
                }
                // If only one set was found, codec stays null and the found one is kept. Each
                // check above skips a field that is already set, so the next frame is searched
                // only for the missing one.
                if (sps != null && pps != null) {
                    if (useImageApi) {
                        startFlexibleDecoder(sps, pps);
                    } else {
                        startDecoder(sps, pps);
                    }
                    // Zero makes the code below record the current time as the base and stamp this
                    // first frame with 0.
                    baseTimeNs = 0;
                }
            } else {
                // H.265
                final ByteBuffer header = UVCCamera.nativeExtractVpsspspps(frame, frameSize);

                if (header != null) {
                    // VPS & SPS & PPS
                    byte[] headerData = new byte[header.remaining()];
                    header.get(headerData);

                    final ByteBuffer csd0 = ByteBuffer.wrap(headerData);

                    if (useImageApi) {
                        startFlexibleDecoder(csd0, null);
                    } else {
                        startDecoder(csd0, null);
                    }
                    baseTimeNs = 0;
                }
            }
        }

        if (codec != null) {
            long presentationTimeUs = 0;
            // Timestamps are microseconds since the base: a frame 40 ms later gives 40,000,000 ns
            // / 1000 = 40,000 us.
            if (baseTimeNs == 0) {
                baseTimeNs = System.nanoTime();
            } else {
                presentationTimeUs = (System.nanoTime() - baseTimeNs) / 1000;
            }
            // Codec Decode
            final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // The original limit is saved because a partial copy below shrinks it.
            int frameTmpLimit = frame.limit();
            final int frameRemaining = frame.remaining();

            // f is both the count of bytes queued so far and the position the next copy starts
            // from.
            for (int f = 0; f < frameRemaining;) {
                try {
                    int len;
                    // Each pass restores the full limit and moves to f, so len is whatever of the
                    // frame is still unqueued.
                    frame.limit(frameTmpLimit);
                    frame.position(f);
                    len = frame.remaining();

                    // 队列获取input数据buffer
                    final int inputIndex = codec.dequeueInputBuffer(500);
                    if (inputIndex >= 0) {
                        final ByteBuffer inputBuffer = codec.getInputBuffers()[inputIndex];
                        if (inputBuffer.remaining() >= len) {
                            // 如果足够存放一整帧视频数据，这正常喂入数据
                            inputBuffer.put(frame);
                            // put advanced the frame to its limit, so f moves by len and the loop
                            // ends after this queue.
                            f += len;
                            codec.queueInputBuffer(inputIndex, 0, len, presentationTimeUs, 0);
                        } else {
                            // 如果不够存放，只喂入一部分数据，下次继续
                            final int l = inputBuffer.remaining();
                            // f advances by l and the limit is cut to f so put copies exactly l
                            // bytes. For example, with 10,000 bytes left and 8,192 free, bytes 0
                            // to 8,191 are queued now and the remaining 1,808 on the next pass,
                            // both with the same timestamp.
                            f += l;
                            frame.limit(f);
                            inputBuffer.put(frame);
                            codec.queueInputBuffer(inputIndex, 0, l, presentationTimeUs, 0);
                        }
                    }

                    // Drains every output ready within 500 us; any return other than a format
                    // change or a buffer index, such as try-again, ends the drain for this pass.
                    for ( ;; ) {
                        int ret = codec.dequeueOutputBuffer(bufferInfo, 500);
                        if (ret == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            format = codec.getOutputFormat();
                            final int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                            // The four semi-planar formats set the flag that selects
                            // putSemiPlanarFrame below; planar formats and unknown ones (which are
                            // also logged) use putPlanarFrame.
                            switch (colorFormat) {
                                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                                case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                                    semiPlanarOutput = true;
                                    break;
                                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                                    semiPlanarOutput = false;
                                    break;
                                default:
                                    Log.w("HwH264UvcDecoder", "unknown format " + colorFormat);
                                    semiPlanarOutput = false;
                            }
                            width = format.getInteger(MediaFormat.KEY_WIDTH);
                            height = format.getInteger(MediaFormat.KEY_HEIGHT);
                            // stride and slice-height are optional keys. When absent or not
                            // positive, they fall back to the uncropped width and height, since
                            // this runs before the crop adjustment below.
                            stride = 0;
                            try {
                                stride = format.getInteger("stride");
                            } catch (final Exception e) {
                            }
                            sliceHeight = 0;
                            try {
                                sliceHeight = format.getInteger("slice-height");
                            } catch (final Exception e) {
                            }
                            if (stride <= 0) stride = width;
                            if (sliceHeight <= 0) sliceHeight = height;

                            // Crop bounds are inclusive, hence the +1: a 1920x1088 output with
                            // crop-right 1919 and crop-bottom 1079, both from 0, gives width 1920
                            // and height 1080, while sliceHeight stays 1088.
                            if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
                                width = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");
                            }
                            if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
                                height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");
                            }
                        } else if (ret >= 0) {
                            if (useImageApi) {
                                // On this path the size comes from the Image's crop rectangle
                                // rather than from the fields updated on format change.
                                final Image image = codec.getOutputImage(ret);
                                if (image != null) {
                                    final Rect rect = image.getCropRect();
                                    int imageWidth = rect.width();
                                    int imageHeight = rect.height();
                                    if (listener != null && listener.get() != null) {
                                        listener.get().processImage(image, imageWidth, imageHeight,
                                                bufferInfo.presentationTimeUs);
                                    }
                                }
                            } else {
                                final ByteBuffer buf = codec.getOutputBuffers()[ret];
                                // Raw frames smaller than a full 4:2:0 picture of the cropped size
                                // are skipped; 640x480 needs 640*480*3/2 = 460,800 bytes.
                                if (bufferInfo.size > 0 && buf.remaining() >= width * height * 3 / 2) {
                                    if (semiPlanarOutput) {
                                        if (listener != null && listener.get() != null) {
                                            final FrameProcessor processor = listener.get();
                                            // Frames go to the camera held by the listener's
                                            // service; with no listener or no camera, the decoded
                                            // frame is dropped, and throttleCamera runs after each
                                            // put.
                                            final UVCCamera camera = processor.mService.uvcCamera;
                                            if (camera != null) {
                                                camera.putSemiPlanarFrame(
                                                        buf,
                                                        stride, sliceHeight, width, height,
                                                        bufferInfo.presentationTimeUs);
                                                processor.throttleCamera(camera);
                                            }
                                        }
                                    } else {
                                        if (listener != null && listener.get() != null) {
                                            final FrameProcessor processor = listener.get();
                                            final UVCCamera camera = processor.mService.uvcCamera;
                                            if (camera != null) {
                                                camera.putPlanarFrame(
                                                        buf,
                                                        stride, sliceHeight, width, height,
                                                        bufferInfo.presentationTimeUs);
                                                processor.throttleCamera(camera);
                                            }
                                        }
                                    }
                                }
                            }
                            // Every dequeued index is handed back here after the listener or
                            // camera call returns; false means nothing is rendered to a surface.
                            codec.releaseOutputBuffer(ret, false);
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any failure stops feeding this frame: its unqueued bytes are dropped, and
                    // the next call starts with a new frame.
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * 创建解码器
     */
    public final void startDecoder(final ByteBuffer csd0, final ByteBuffer csd1) {
        // Size comes from the current fields: 640x480 before any format change, otherwise the last
        // values decodeFrame read from a codec.
        format = MediaFormat.createVideoFormat(
                mimeType, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        // Semi-planar is kept if the codec lists none of the formats checked below.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setByteBuffer("csd-0", csd0);
        if (csd1 != null) {
            format.setByteBuffer("csd-1", csd1);
        }
        try {
            codec = MediaCodec.createDecoderByType(mimeType);
            final MediaCodecInfo codecInfo = codec.getCodecInfo();

            final MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);

            // The first supported format wins, in this order: planar, semi-planar, packed planar,
            // packed semi-planar, then the two vendor semi-planar formats.
            if (supportsColorFormat(
                    capabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);    // I420
            } else if (supportsColorFormat(
                    capabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);    // NV12
            } else if (supportsColorFormat(
                    capabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);    // I420
            } else if (supportsColorFormat(
                    capabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);    // NV12
            } else if (supportsColorFormat(
                    capabilities, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);    // NV12
            } else if (supportsColorFormat(
                    capabilities, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);    // NV12
            }

            // No surface, no crypto and flags 0, so output stays in buffers that decodeFrame
            // reads.
            codec.configure(format, null, null, 0);
            codec.start();
            // Reached only after configure and start succeed.
            running = true;
        } catch (final Exception e) {
            e.printStackTrace();
            // A half-created codec is released and codec set to null, so the next frame tries
            // creation again.
            if (codec != null) codec.release();
            codec = null;
            // 解码器创建失败
            if (listener != null && listener.get() != null) {

                onDecoderCreateFailed();
            }
        }
    }

    /**
     * Callers must check that the listener still holds a processor. Only the H.264 path clears the
     * service's hardwareDecode flag.
     */
    private void onDecoderCreateFailed() {

        FrameProcessor frameProcessor = listener.get();

        if(this.mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)){

            frameProcessor.mService.hardwareDecode=false;
        }
    }

    @Override
    public final void finalize() {
        // release also runs when the object is finalized by the garbage collector.
        release();
    }

    /**
     * 停止并释放解码器
     */
    public final synchronized void release() {
        if (codec != null) {
            try {
                // Exceptions from stop are ignored so the codec is still released.
                codec.stop();
            } catch (final Exception e) {
            }
            codec.release();
            codec = null;
        }
        // Clearing sps and pps makes the next codec take its headers from the stream again.
        sps = null;
        pps = null;
        // decodeFrame returns at once until running is set true again.
        running = false;
    }

    /**
     * 创建解码器，优先使用 COLOR_FormatYUV420Flexible 输出 Image
     */
    public final void startFlexibleDecoder(final ByteBuffer csd0, final ByteBuffer csd1) {
        // Flexible YUV is requested first so output can be read as Image objects.
        format = MediaFormat.createVideoFormat(
                mimeType, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setByteBuffer("csd-0", csd0);
        if (csd1 != null) {
            format.setByteBuffer("csd-1", csd1);
        }
        try {
            codec = MediaCodec.createDecoderByType(mimeType);
            final MediaCodecInfo codecInfo = codec.getCodecInfo();

            final MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);

            // The assignment overwrites useImageApi with whether flexible output is supported.
            // When it is not, a fixed format is picked in the same order as startDecoder, and
            // decodeFrame reads raw buffers. Later restarts then go through startDecoder, because
            // useImageApi stays false.
            if (!(useImageApi
                    = supportsColorFormat(capabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))) {

                if (supportsColorFormat(
                        capabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);    // I420
                } else if (supportsColorFormat(
                        capabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);    // NV12
                } else if (supportsColorFormat(
                        capabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);    // I420
                } else if (supportsColorFormat(
                        capabilities, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);    // NV12
                } else if (supportsColorFormat(
                        capabilities, MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);    // NV12
                } else if (supportsColorFormat(
                        capabilities, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);    // NV12
                }
            }

            codec.configure(format, null, null, 0);
            codec.start();
            // Reached only after configure and start succeed.
            running = true;
        } catch (final Exception e) {
            e.printStackTrace();
            // Same failure path as startDecoder: the codec is released and nulled, and the next
            // frame tries again.
            if (codec != null) codec.release();
            codec = null;
            // 解码器创建失败
            if (listener != null && listener.get() != null) {
                onDecoderCreateFailed();
            }
        }
    }

}
