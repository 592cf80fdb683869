package com.gallalio.android.USBVideo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.io.model.SliceType;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * Part of the stand-in for the USBVideo library: the video stream of the virtual USB camera
 * (VirtualUsbCamera) as the library receives and hands it on. A thread makes one frame per frame
 * interval: a test pattern (colour bars, a grey ramp, a block moving across and the frame number)
 * at the chosen size, changed by the brightness, contrast and saturation controls. The frame goes
 * out as the camera would send it in the chosen format (MJPEG through ImageIO, packed YUY2, H.264
 * Annex-B through JCodec) to the raw callback, and, for the formats the library decodes itself
 * (MJPEG, YUY2), as I420 to the frame callback and onto the preview Surface, after the output flip
 * and rotation. H.264 frames are decoded by the app, which hands the pictures back through
 * addFrame. Unplugging the camera ends the stream with an error. The EasyCap stand-in sends its
 * grabber's picture through it too.
 */
public final class VirtualVideoStream extends DeviceStream {
    /** The pixel format handed to onFramePreprocess with decoded frames: fourcc "I420". */
    static final int I420 = UVCCamera.fourcc('I', '4', '2', '0');
    /** Frames between two H.264 IDR frames when none is requested. */
    private static final int GOP = 30;
    /** The camera handle this stream belongs to: its device and control values. */
    private final Source source;

    public volatile int format = UVCCamera.mjpegFormat;
    public volatile int width = 640;
    public volatile int height = 480;
    /** Frame interval in 100 ns units. */
    public volatile long interval = 333333;
    volatile int stillWidth;
    volatile int stillHeight;
    public volatile IFrameCallback frameCallback;
    volatile IRawCallback rawCallback;
    public volatile IErrorCallback errorCallback;
    public volatile Surface surface;
    volatile int rotation;
    volatile boolean vflip;
    volatile boolean hflip;
    /** With an uncompressed format, the raw callback gets JPEG frames instead of the packed ones. */
    volatile boolean mjpegOutput;

    private volatile boolean idrRequested;
    private volatile boolean stillRequested;
    private long frameNumber;
    /** Start of the current frame-rate count (System.nanoTime) and the frames sent since. */
    private long rateStart;
    private int rateFrames;
    private int lastWidth = -1;
    private int lastHeight = -1;
    private H264Encoder encoder;
    private int encoderWidth;
    private int encoderHeight;
    /** Frame number within the current group of pictures; 0 is the IDR frame. */
    private int frameInGop;
    private Bitmap bitmap;
    /** Guards the output side (size change, Surface bitmap), used by the stream thread and addFrame. */
    private final Object outputLock = new Object();

    /** The camera handle: the current value of a control, the device it has open (or null). */
    public interface Source {
        int get(String name);

        UsbDevice device();
    }

    public VirtualVideoStream(final Source source) {
        super("VirtualUsbCamera");
        this.source = source;
    }

    @Override
    public synchronized void start() {
        if (!isRunning()) {
            lastWidth = lastHeight = -1;
            encoder = null;
            rateStart = System.nanoTime();
            rateFrames = 0;
        }
        super.start();
    }

    /** The next H.264 frame is an IDR frame with SPS and PPS. */
    void requestKeyFrame() {
        idrRequested = true;
    }

    /** The next frame is also delivered as a still JPEG; false when not streaming. */
    boolean triggerStill() {
        if (!isRunning()) {
            return false;
        }
        stillRequested = true;
        return true;
    }

    /** Output width after rotation. */
    int outputWidth() {
        return (rotation / 90 & 1) != 0 ? height : width;
    }

    int outputHeight() {
        return (rotation / 90 & 1) != 0 ? width : height;
    }

    @Override
    protected boolean plugged() {
        final UsbDevice device = source.device();
        return device != null && VirtualUsbCamera.plugged(device);
    }

    /** Unplugging the camera ends the stream with an error. */
    @Override
    protected void unplugged() {
        final IErrorCallback callback = errorCallback;
        if (callback != null) {
            callback.onError(ShadowUVCCamera.UVC_ERROR_NO_DEVICE,
                    ShadowUVCCamera.strError(ShadowUVCCamera.UVC_ERROR_NO_DEVICE));
        }
    }

    @Override
    protected long period() {
        return interval * 100;
    }

    /** One frame of the test pattern; once a second the frame rate goes to the frame callback. */
    @Override
    protected void send() {
        final int w = width, h = height, fmt = format;
        final long timestampUs = System.nanoTime() / 1000;
        deliverCaptured(pattern(w, h, frameNumber++), w, h, fmt, timestampUs);
        rateFrames++;
        final long now = System.nanoTime();
        if (now - rateStart >= 1_000_000_000L) {
            final IFrameCallback callback = frameCallback;
            if (callback != null) {
                callback.onFrameRateUpdated(rateFrames * 1e9f / (now - rateStart));
            }
            rateStart = now;
            rateFrames = 0;
        }
    }

    /** One frame as captured from the camera. */
    private void deliverCaptured(final byte[] picture, final int w, final int h, final int fmt, final long timestampUs) {
        final IRawCallback raw = rawCallback;
        if (fmt == UVCCamera.h264Format) {
            final ByteBuffer annexB = h264(picture, w, h);
            if (raw != null) {
                raw.onRaw(annexB, timestampUs);
            }
        } else {
            if (raw != null) {
                final byte[] bytes = fmt == UVCCamera.yuy2Format && !mjpegOutput
                        ? YuvFrames.yuy2(picture, w, h) : YuvFrames.jpeg(picture, w, h, 85);
                raw.onRaw(YuvFrames.direct(bytes), timestampUs);
            }
            deliverDecoded(picture, w, h);
        }
        if (stillRequested) {
            stillRequested = false;
            final int sw = stillWidth > 0 ? stillWidth : w, sh = stillHeight > 0 ? stillHeight : h;
            final int[] dims = new int[2];
            final byte[] still = YuvFrames.transform(sw == w && sh == h ? picture : pattern(sw, sh, frameNumber - 1),
                    sw, sh, vflip, hflip, rotation, dims);
            final IFrameCallback callback = frameCallback;
            if (callback != null) {
                callback.onStillFrame(YuvFrames.direct(YuvFrames.jpeg(still, dims[0], dims[1], 95)), dims[0], dims[1]);
            }
        }
    }

    /** A decoded I420 picture: flipped and rotated, then to the frame callback and the Surface. */
    void deliverDecoded(final byte[] picture, final int w, final int h) {
        synchronized (outputLock) {
            deliverDecodedLocked(picture, w, h);
        }
    }

    private void deliverDecodedLocked(final byte[] picture, final int w, final int h) {
        final int[] dims = new int[2];
        final byte[] out = YuvFrames.transform(picture, w, h, vflip, hflip, rotation, dims);
        final int ow = dims[0], oh = dims[1];
        final IFrameCallback callback = frameCallback;
        if (callback != null) {
            if (ow != lastWidth || oh != lastHeight) {
                lastWidth = ow;
                lastHeight = oh;
                callback.onFrameSizeChanged(ow, oh);
            }
            final ByteBuffer frame = YuvFrames.direct(out);
            if (callback.onFramePreprocess(frame, ow, oh, I420)) {
                frame.rewind();
                callback.onFrame(frame, ow, oh);
            }
        }
        draw(out, ow, oh);
    }

    /** Draws the picture, scaled to fill it, onto the preview Surface if one is set. */
    private void draw(final byte[] picture, final int w, final int h) {
        final Surface target = surface;
        if (target == null || !target.isValid()) {
            return;
        }
        try {
            if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            final int[] argb = new int[w * h];
            YuvFrames.i420ToArgb(picture, w, h, argb);
            bitmap.setPixels(argb, 0, w, 0, 0, w, h);
            final Canvas canvas = target.lockHardwareCanvas();
            try {
                canvas.drawBitmap(bitmap, new Rect(0, 0, w, h), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            } finally {
                target.unlockCanvasAndPost(canvas);
            }
        } catch (final RuntimeException | LinkageError e) {
            // the Surface was released meanwhile, or this graphics mode cannot draw: no preview
        }
    }

    /** One H.264 access unit (Annex-B; an IDR frame starts with SPS and PPS). */
    private ByteBuffer h264(final byte[] i420, final int w, final int h) {
        if (encoder == null || encoderWidth != w || encoderHeight != h) {
            encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(GOP);
            encoder.setMotionSearchRange(4);
            encoderWidth = w;
            encoderHeight = h;
            idrRequested = true;
        }
        final Picture picture = Picture.create(w, h, ColorSpace.YUV420J);
        final int cw = YuvFrames.chroma(w), ch = YuvFrames.chroma(h);
        copySigned(i420, 0, picture.getPlaneData(0), w * h);
        copySigned(i420, w * h, picture.getPlaneData(1), cw * ch);
        copySigned(i420, w * h + cw * ch, picture.getPlaneData(2), cw * ch);
        final ByteBuffer out = ByteBuffer.allocate(Math.max(encoder.estimateBufferSize(picture), w * h * 3));
        if (idrRequested || frameInGop >= GOP) {
            idrRequested = false;
            frameInGop = 0;
        }
        final boolean idr = frameInGop == 0;
        final ByteBuffer encoded = encoder.doEncodeFrame(picture, out, idr, frameInGop++, idr ? SliceType.I : SliceType.P);
        final ByteBuffer frame = ByteBuffer.allocateDirect(encoded.remaining());
        frame.put(encoded).flip();
        return frame;
    }

    private static void copySigned(final byte[] src, final int base, final byte[] dst, final int count) {
        for (int i = 0; i < count && i < dst.length; i++) {
            dst[i] = (byte) ((src[base + i] & 0xff) - 128);
        }
    }

    private static final int[][] BARS = {
            {180, 180, 180}, {180, 180, 16}, {16, 180, 180}, {16, 180, 16},
            {180, 16, 180}, {180, 16, 16}, {16, 16, 180}, {16, 16, 16}};

    /** 3x5 digits, one row per 3 bits, top row first. */
    private static final int[] DIGITS = {
            0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};

    /** The test pattern of frame number n at w x h, as I420. */
    byte[] pattern(final int w, final int h, final long n) {
        final byte[] out = new byte[YuvFrames.i420Size(w, h)];
        final int cw = YuvFrames.chroma(w), ch = YuvFrames.chroma(h);
        final int uBase = w * h, vBase = uBase + cw * ch;
        final int barsHeight = h * 3 / 4;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                final int yv;
                if (row < barsHeight) {
                    final int[] c = BARS[col * BARS.length / w];
                    yv = YuvFrames.y(c[0], c[1], c[2]);
                } else {
                    final int grey = col * 255 / Math.max(1, w - 1);
                    yv = YuvFrames.y(grey, grey, grey);
                }
                out[row * w + col] = (byte) yv;
            }
        }
        for (int row = 0; row < ch; row++) {
            for (int col = 0; col < cw; col++) {
                int uv = 128, vv = 128;
                if (row * 2 < barsHeight) {
                    final int[] c = BARS[Math.min(w - 1, col * 2) * BARS.length / w];
                    uv = YuvFrames.u(c[0], c[1], c[2]);
                    vv = YuvFrames.v(c[0], c[1], c[2]);
                }
                out[uBase + row * cw + col] = (byte) uv;
                out[vBase + row * cw + col] = (byte) vv;
            }
        }
        // a block moving left to right across the bars, one step per frame
        final int side = Math.max(8, h / 6) & ~1;
        final int travel = Math.max(1, w - side);
        final int step = Math.max(2, w / 120);
        final int x = (int) ((n * step) % travel) & ~1;
        final int y = Math.max(0, (barsHeight - side) / 2) & ~1;
        fill(out, w, h, x, y, side, side, 16, 128, 128);
        fill(out, w, h, x + side / 4, y + side / 4, side / 2, side / 2, 235, 128, 128);
        // the frame number, black on white, top left
        final String digits = Long.toString(n);
        final int s = Math.max(2, h / 96);
        fill(out, w, h, 2 * s, 2 * s, digits.length() * 4 * s + s, 7 * s, 235, 128, 128);
        for (int i = 0; i < digits.length(); i++) {
            final int bits = DIGITS[digits.charAt(i) - '0'];
            for (int r = 0; r < 5; r++) {
                for (int c = 0; c < 3; c++) {
                    if ((bits >> (14 - r * 3 - c) & 1) != 0) {
                        fill(out, w, h, 3 * s + i * 4 * s + c * s, 3 * s + r * s, s, s, 16, -1, -1);
                    }
                }
            }
        }
        adjust(out, w, h);
        return out;
    }

    /** Fills a rectangle; a chroma value of -1 leaves the chroma as it is. */
    private static void fill(final byte[] i420, final int w, final int h, final int x, final int y,
                             final int fw, final int fh, final int yv, final int uv, final int vv) {
        final int cw = YuvFrames.chroma(w), ch = YuvFrames.chroma(h);
        final int uBase = w * h, vBase = uBase + cw * ch;
        for (int row = Math.max(0, y); row < Math.min(h, y + fh); row++) {
            for (int col = Math.max(0, x); col < Math.min(w, x + fw); col++) {
                i420[row * w + col] = (byte) yv;
                if (uv >= 0) {
                    final int c = (row >> 1) * cw + (col >> 1);
                    i420[uBase + c] = (byte) uv;
                    i420[vBase + c] = (byte) vv;
                }
            }
        }
    }

    /** Brightness (offset), contrast (luma gain) and saturation (chroma gain); defaults change nothing. */
    private void adjust(final byte[] i420, final int w, final int h) {
        final int brightness = source.get("Brightness") - 128;
        final int contrast = source.get("Contrast");
        final int saturation = source.get("Saturation");
        if (brightness != 0 || contrast != 128) {
            for (int i = 0; i < w * h; i++) {
                i420[i] = (byte) YuvFrames.clamp(((i420[i] & 0xff) - 128) * contrast / 128 + 128 + brightness);
            }
        }
        if (saturation != 128) {
            for (int i = w * h; i < i420.length; i++) {
                i420[i] = (byte) YuvFrames.clamp(((i420[i] & 0xff) - 128) * saturation / 128 + 128);
            }
        }
    }
}
