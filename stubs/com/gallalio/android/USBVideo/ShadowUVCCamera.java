/*
 * Keeps each native camera as a Camera record in the static CAMERAS table, keyed by the long
 * handle nativeCreate returns, so the handle-taking methods look their handle up first and, for 0
 * or an unknown handle, give 0, null or an error code, or do nothing. Queries, controls, preview
 * start, stills and added frames go through connected, which also needs the device that
 * nativeConnect sets, so the order is create, connect, then size, controls and preview.
 * nativeRelease stops the stream and drops the device but keeps the handle until nativeDestroy
 * removes it. Control values live per camera in values: each starts at index 3 of its
 * VirtualUsbCamera.CONTROLS row, and set clamps new values between indexes 1 and 2 of that row.
 * ExposureMode is not clamped: it must be a single bit that is in EXPOSURE_MODES. Frames the app
 * hands back through the nativeAdd methods are turned into packed I420 and pushed into the same
 * VirtualVideoStream as camera frames.
 */
package com.gallalio.android.USBVideo;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import com.gallalio.android.NativeHandles;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native side of UVCCamera (the USBVideo library, libuvc-based): a Robolectric
 * shadow whose methods implement UVCCamera's native methods in Java. A camera handle connects to
 * the virtual USB camera (VirtualUsbCamera) by the vendor and product id of the device the app
 * opened, reports its formats, sizes and controls, and streams its frames (VirtualVideoStream).
 * The static frame helpers (buffer copy, JPEG, picture-in-picture, Annex-B parameter sets) work on
 * the app's buffers as the library's libyuv and libjpeg code does. The virtual camera has no
 * button, so no button callback is ever made. Error codes and texts are libuvc's.
 */
@Implements(value = UVCCamera.class, isInAndroidSdk = false)
public class ShadowUVCCamera {
    static final int UVC_SUCCESS = 0;
    static final int UVC_ERROR_INVALID_PARAM = -2;
    static final int UVC_ERROR_NO_DEVICE = -4;
    static final int UVC_ERROR_PIPE = -9;
    static final int UVC_ERROR_INVALID_DEVICE = -50;
    static final int UVC_ERROR_INVALID_MODE = -51;

    /** Open camera handles (nativeCreate); 0 and unknown handles are no camera. */
    private static final NativeHandles<Camera> CAMERAS = new NativeHandles<>();

    @RealObject
    private UVCCamera real;

    /** One native camera object: the connected device, its control values and its stream. */
    private static final class Camera implements VirtualVideoStream.Source {
        volatile UsbDevice device;
        final VirtualVideoStream stream = new VirtualVideoStream(this);
        final int[] values = new int[VirtualUsbCamera.CONTROLS.length];

        Camera() {
            for (int i = 0; i < values.length; i++) {
                values[i] = (Integer) VirtualUsbCamera.CONTROLS[i][3];
            }
        }

        @Override
        public int get(final String name) {
            return values[index(name)];
        }

        @Override
        public UsbDevice device() {
            return device;
        }
    }

    /** The position of a control in VirtualUsbCamera.CONTROLS. */
    static int index(final String name) {
        for (int i = 0; i < VirtualUsbCamera.CONTROLS.length; i++) {
            if (VirtualUsbCamera.CONTROLS[i][0].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Camera connected(final long id) {
        final Camera camera = CAMERAS.get(id);
        return camera != null && camera.device != null ? camera : null;
    }

    /** libuvc's text for an error code. */
    static String strError(final int error) {
        switch (error) {
            case UVC_SUCCESS: return "Success";
            case -1: return "Input/output error";
            case UVC_ERROR_INVALID_PARAM: return "Invalid parameter";
            case -3: return "Access denied";
            case UVC_ERROR_NO_DEVICE: return "No such device";
            case -5: return "Not found";
            case -6: return "Resource busy";
            case -7: return "Operation timed out";
            case -8: return "Overflow";
            case UVC_ERROR_PIPE: return "Pipe error";
            case -10: return "Interrupted";
            case -11: return "Insufficient memory";
            case -12: return "Operation not supported";
            case UVC_ERROR_INVALID_DEVICE: return "Invalid device";
            case UVC_ERROR_INVALID_MODE: return "Invalid mode";
            case -52: return "Resource has a callback (can't use polling and async)";
            default: return "Unknown error";
        }
    }

    @Implementation
    protected long nativeCreate() {
        return CAMERAS.add(new Camera());
    }

    @Implementation
    protected void nativeDestroy(final long id) {
        final Camera camera = CAMERAS.remove(id);
        if (camera != null) {
            camera.stream.stop();
        }
    }

    /**
     * Opens the device the app opened (UVCCamera.connection): the virtual camera if it has its
     * vendor/product id and is plugged in; another device is no UVC camera.
     */
    @Implementation
    protected int nativeConnect(final long id, final int fileDescriptor, final int deviceIndex, final float maxBandwidth) {
        final Camera camera = CAMERAS.get(id);
        if (camera == null) {
            return UVC_ERROR_INVALID_PARAM;
        }
        final int vendorId = real.connection.getVendorId();
        final int productId = real.connection.getProductId();
        final UsbDevice device = VirtualUsbCamera.attached(vendorId, productId);
        if (device == null) {
            return vendorId == VirtualUsbCamera.VENDOR_ID && productId == VirtualUsbCamera.PRODUCT_ID
                    ? UVC_ERROR_NO_DEVICE : UVC_ERROR_INVALID_DEVICE;
        }
        camera.device = device;
        return UVC_SUCCESS;
    }

    /** Writes min, max and default of the 17 ranged controls into the UVCCamera fields. */
    @Implementation
    protected int nativeUpdateCameraParams(final long id) {
        if (connected(id) == null) {
            return UVC_ERROR_NO_DEVICE;
        }
        final int[] params = new int[51];
        for (int i = 0; i < 17; i++) {
            params[i * 3] = (Integer) VirtualUsbCamera.CONTROLS[i][1];
            params[i * 3 + 1] = (Integer) VirtualUsbCamera.CONTROLS[i][2];
            params[i * 3 + 2] = (Integer) VirtualUsbCamera.CONTROLS[i][3];
        }
        // applyParams takes the 17 controls in the order of VirtualUsbCamera.CONTROLS
        real.applyParams(params);
        return UVC_SUCCESS;
    }

    @Implementation
    protected static int nativeRelease(final long id) {
        final Camera camera = CAMERAS.get(id);
        if (camera != null) {
            camera.stream.stop();
            camera.device = null;
        }
        return UVC_SUCCESS;
    }

    @Implementation
    protected static int nativeSetPreviewSize(final long id, final int width, final int height, final long aMinFps, final int format) {
        final Camera camera = connected(id);
        if (camera == null) {
            return UVC_ERROR_NO_DEVICE;
        }
        final long interval = VirtualUsbCamera.frameInterval(format, width, height, aMinFps);
        if (interval < 0) {
            return UVC_ERROR_INVALID_MODE;
        }
        final VirtualVideoStream stream = camera.stream;
        stream.format = format;
        stream.width = width;
        stream.height = height;
        stream.interval = interval;
        if (!VirtualUsbCamera.isStillSize(format, stream.stillWidth, stream.stillHeight)) {
            stream.stillWidth = stream.stillHeight = 0;
        }
        return UVC_SUCCESS;
    }

    @Implementation
    protected static String nativeGetSupportedSize(final long id) {
        return connected(id) != null ? VirtualUsbCamera.formatsJson() : null;
    }

    @Implementation
    protected static String nativeGetSupportedStillSize(final long id) {
        final Camera camera = connected(id);
        return camera != null ? VirtualUsbCamera.stillSizesJson(camera.stream.format) : null;
    }

    @Implementation
    protected static long nativeGetProcSupports(final long id) {
        return connected(id) != null ? VirtualUsbCamera.PROC_SUPPORTS : 0;
    }

    @Implementation
    protected static long nativeGetCtrlSupports(final long id) {
        return connected(id) != null ? VirtualUsbCamera.CTRL_SUPPORTS : 0;
    }

    @Implementation
    protected static String nativeGetDescriptions(final long id) {
        return connected(id) != null ? VirtualUsbCamera.descriptions() : null;
    }

    /** A control's current value (0 without a connected camera). */
    private static int get(final long id, final String name) {
        final Camera camera = connected(id);
        return camera != null ? camera.get(name) : 0;
    }

    /**
     * Sets a control, clamped to its range. The exposure mode must be one mode the camera has;
     * the camera stalls the request (pipe error) otherwise.
     */
    private static int set(final long id, final String name, final int value) {
        final Camera camera = connected(id);
        if (camera == null) {
            return UVC_ERROR_NO_DEVICE;
        }
        final int i = index(name);
        if (name.equals("ExposureMode")) {
            if (Integer.bitCount(value) != 1 || (value & VirtualUsbCamera.EXPOSURE_MODES) == 0) {
                return UVC_ERROR_PIPE;
            }
            camera.values[i] = value;
            return UVC_SUCCESS;
        }
        camera.values[i] = Math.max((Integer) VirtualUsbCamera.CONTROLS[i][1],
                Math.min((Integer) VirtualUsbCamera.CONTROLS[i][2], value));
        return UVC_SUCCESS;
    }

    @Implementation
    protected static int nativeSetBrightness(final long id, final int value) {
        return set(id, "Brightness", value);
    }

    @Implementation
    protected static int nativeGetBrightness(final long id) {
        return get(id, "Brightness");
    }

    @Implementation
    protected static int nativeSetContrast(final long id, final int value) {
        return set(id, "Contrast", value);
    }

    @Implementation
    protected static int nativeGetContrast(final long id) {
        return get(id, "Contrast");
    }

    @Implementation
    protected static int nativeSetSharpness(final long id, final int value) {
        return set(id, "Sharpness", value);
    }

    @Implementation
    protected static int nativeGetSharpness(final long id) {
        return get(id, "Sharpness");
    }

    @Implementation
    protected static int nativeSetGain(final long id, final int value) {
        return set(id, "Gain", value);
    }

    @Implementation
    protected static int nativeGetGain(final long id) {
        return get(id, "Gain");
    }

    @Implementation
    protected static int nativeSetGamma(final long id, final int value) {
        return set(id, "Gamma", value);
    }

    @Implementation
    protected static int nativeGetGamma(final long id) {
        return get(id, "Gamma");
    }

    @Implementation
    protected static int nativeSetWhiteBalance(final long id, final int value) {
        return set(id, "WhiteBalance", value);
    }

    @Implementation
    protected static int nativeGetWhiteBalance(final long id) {
        return get(id, "WhiteBalance");
    }

    @Implementation
    protected static int nativeSetBacklightComp(final long id, final int value) {
        return set(id, "BacklightComp", value);
    }

    @Implementation
    protected static int nativeGetBacklightComp(final long id) {
        return get(id, "BacklightComp");
    }

    @Implementation
    protected static int nativeSetHue(final long id, final int value) {
        return set(id, "Hue", value);
    }

    @Implementation
    protected static int nativeGetHue(final long id) {
        return get(id, "Hue");
    }

    @Implementation
    protected static int nativeSetSaturation(final long id, final int value) {
        return set(id, "Saturation", value);
    }

    @Implementation
    protected static int nativeGetSaturation(final long id) {
        return get(id, "Saturation");
    }

    @Implementation
    protected static int nativeSetIris(final long id, final int value) {
        return set(id, "Iris", value);
    }

    @Implementation
    protected static int nativeGetIris(final long id) {
        return get(id, "Iris");
    }

    @Implementation
    protected static int nativeSetExposure(final long id, final int value) {
        return set(id, "Exposure", value);
    }

    @Implementation
    protected static int nativeGetExposure(final long id) {
        return get(id, "Exposure");
    }

    @Implementation
    protected static int nativeSetZoom(final long id, final int value) {
        return set(id, "Zoom", value);
    }

    @Implementation
    protected static int nativeGetZoom(final long id) {
        return get(id, "Zoom");
    }

    @Implementation
    protected static int nativeSetPan(final long id, final int value) {
        return set(id, "Pan", value);
    }

    @Implementation
    protected static int nativeGetPan(final long id) {
        return get(id, "Pan");
    }

    @Implementation
    protected static int nativeSetTilt(final long id, final int value) {
        return set(id, "Tilt", value);
    }

    @Implementation
    protected static int nativeGetTilt(final long id) {
        return get(id, "Tilt");
    }

    @Implementation
    protected static int nativeSetRoll(final long id, final int value) {
        return set(id, "Roll", value);
    }

    @Implementation
    protected static int nativeGetRoll(final long id) {
        return get(id, "Roll");
    }

    @Implementation
    protected static int nativeSetFocus(final long id, final int value) {
        return set(id, "Focus", value);
    }

    @Implementation
    protected static int nativeGetFocus(final long id) {
        return get(id, "Focus");
    }

    @Implementation
    protected static int nativeSetPowerlineFrequency(final long id, final int value) {
        return set(id, "PowerlineFrequency", value);
    }

    @Implementation
    protected static int nativeGetPowerlineFrequency(final long id) {
        return get(id, "PowerlineFrequency");
    }

    @Implementation
    protected static int nativeSetExposureMode(final long id, final int value) {
        return set(id, "ExposureMode", value);
    }

    @Implementation
    protected static int nativeGetExposureMode(final long id) {
        return get(id, "ExposureMode");
    }

    @Implementation
    protected static int nativeSetAutoFocus(final long id, final boolean value) {
        return set(id, "AutoFocus", value ? 1 : 0);
    }

    @Implementation
    protected static int nativeGetAutoFocus(final long id) {
        return get(id, "AutoFocus");
    }

    @Implementation
    protected static int nativeSetAutoWhiteBalance(final long id, final boolean value) {
        return set(id, "AutoWhiteBalance", value ? 1 : 0);
    }

    @Implementation
    protected static int nativeGetAutoWhiteBalance(final long id) {
        return get(id, "AutoWhiteBalance");
    }

    @Implementation
    protected static int nativeSetAutoHue(final long id, final boolean value) {
        return set(id, "AutoHue", value ? 1 : 0);
    }

    @Implementation
    protected static int nativeGetAutoHue(final long id) {
        return get(id, "AutoHue");
    }

    @Implementation
    protected static int nativeSetAutoContrast(final long id, final boolean value) {
        return set(id, "AutoContrast", value ? 1 : 0);
    }

    @Implementation
    protected static int nativeGetAutoContrast(final long id) {
        return get(id, "AutoContrast");
    }

    @Implementation
    protected static int nativeSetPrivacy(final long id, final boolean value) {
        return set(id, "Privacy", value ? 1 : 0);
    }

    @Implementation
    protected static int nativeSetPreviewDisplay(final long id, final Surface surface) {
        final Camera camera = CAMERAS.get(id);
        if (camera == null) {
            return UVC_ERROR_INVALID_PARAM;
        }
        camera.stream.surface = surface;
        return UVC_SUCCESS;
    }

    @Implementation
    protected static int nativeSetFrameCallback(final long id, final IFrameCallback callback) {
        final Camera camera = CAMERAS.get(id);
        if (camera == null) {
            return UVC_ERROR_INVALID_PARAM;
        }
        camera.stream.frameCallback = callback;
        return UVC_SUCCESS;
    }

    @Implementation
    protected static int nativeSetRawCallback(final long id, final IRawCallback callback) {
        final Camera camera = CAMERAS.get(id);
        if (camera == null) {
            return UVC_ERROR_INVALID_PARAM;
        }
        camera.stream.rawCallback = callback;
        return UVC_SUCCESS;
    }

    @Implementation
    protected static int nativeSetErrorCallback(final long id, final IErrorCallback callback) {
        final Camera camera = CAMERAS.get(id);
        if (camera == null) {
            return UVC_ERROR_INVALID_PARAM;
        }
        camera.stream.errorCallback = callback;
        return UVC_SUCCESS;
    }

    @Implementation
    protected static int nativeStartPreview(final long id) {
        final Camera camera = connected(id);
        if (camera == null) {
            return UVC_ERROR_NO_DEVICE;
        }
        camera.stream.start();
        return UVC_SUCCESS;
    }

    @Implementation
    protected static int nativeStopPreview(final long id) {
        final Camera camera = CAMERAS.get(id);
        if (camera != null) {
            camera.stream.stop();
        }
        return UVC_SUCCESS;
    }

    @Implementation
    protected static void nativeSetEnableMJPGOutput(final long id, final boolean enable) {
        final Camera camera = CAMERAS.get(id);
        if (camera != null) {
            camera.stream.mjpegOutput = enable;
        }
    }

    @Implementation
    protected static void nativeSetOutputRotate(final long id, final int degree) {
        final Camera camera = CAMERAS.get(id);
        if (camera != null) {
            camera.stream.rotation = degree;
        }
    }

    @Implementation
    protected static void nativeSetFrameOutputFlip(final long id, final boolean vflip, final boolean hflip) {
        final Camera camera = CAMERAS.get(id);
        if (camera != null) {
            camera.stream.vflip = vflip;
            camera.stream.hflip = hflip;
        }
    }

    /** The next frame also goes out as a JPEG still (onStillFrame); only while streaming. */
    @Implementation
    protected static int nativeTriggerStill(final long id) {
        final Camera camera = connected(id);
        if (camera == null) {
            return UVC_ERROR_NO_DEVICE;
        }
        return camera.stream.triggerStill() ? UVC_SUCCESS : UVC_ERROR_INVALID_MODE;
    }

    @Implementation
    protected static int nativeSetStillSize(final long id, final int width, final int height) {
        final Camera camera = connected(id);
        if (camera == null) {
            return UVC_ERROR_NO_DEVICE;
        }
        if (!VirtualUsbCamera.isStillSize(camera.stream.format, width, height)) {
            return UVC_ERROR_INVALID_MODE;
        }
        camera.stream.stillWidth = width;
        camera.stream.stillHeight = height;
        return UVC_SUCCESS;
    }

    /** Asks the camera for a key frame: the next H.264 frame is an IDR frame with SPS and PPS. */
    @Implementation
    protected static void nativeRequestFrame(final long id) {
        final Camera camera = CAMERAS.get(id);
        if (camera != null) {
            camera.stream.requestKeyFrame();
        }
    }

    /** Copies size bytes from the first buffer into the second (as CameraCallbacks uses it). */
    @Implementation
    protected static void nativeDirectByteBufferCopy(final ByteBuffer from, final ByteBuffer to, final int size) {
        // Like the native copy, writes from the start up to the capacity, whatever the limit.
        final ByteBuffer target = to.duplicate();
        target.clear();
        target.put(YuvFrames.read(from, Math.min(size, Math.min(from.capacity(), to.capacity()))));
    }

    @Implementation
    protected static ByteBuffer nativeExtractSpspps(final ByteBuffer csd, final int size) {
        return YuvFrames.parameterSets(csd, size, false, 7, 8);
    }

    @Implementation
    protected static ByteBuffer nativeExtractVpsspspps(final ByteBuffer csd, final int size) {
        return YuvFrames.parameterSets(csd, size, true, 32, 33, 34);
    }

    @Implementation
    protected static String nativeStrError(final int error) {
        return strError(error);
    }

    /** JPEG of an I420 frame into jpegData from index 0; its size, or -1 if it does not fit. */
    @Implementation
    protected static int nativeI420ToJpeg(final ByteBuffer i420, final ByteBuffer jpegData, final int width, final int height, final int quality) {
        final byte[] jpeg = YuvFrames.jpeg(YuvFrames.read(i420, YuvFrames.i420Size(width, height)), width, height, quality);
        if (jpeg.length > jpegData.capacity()) {
            return -1;
        }
        jpegData.put(0, jpeg);
        return jpeg.length;
    }

    /**
     * Picture in picture: the I420 frame srcPip (srcWidth x srcHeight), scaled to pipWidth x
     * pipHeight, drawn at (pipX, pipY) into the I420 frame src (dstWidth x dstHeight).
     */
    @Implementation
    protected static void nativePipI420FrameBuffer(final ByteBuffer srcPip, final ByteBuffer src, final int srcWidth, final int srcHeight,
                                                   final int dstWidth, final int dstHeight, final int pipX, final int pipY,
                                                   final int pipWidth, final int pipHeight) {
        final byte[] pip = YuvFrames.scale(YuvFrames.read(srcPip, YuvFrames.i420Size(srcWidth, srcHeight)),
                srcWidth, srcHeight, pipWidth, pipHeight);
        overlay(src, dstWidth, dstHeight, pip, pipX, pipY, pipWidth, pipHeight);
    }

    /** Copies the I420 frame over (w x h) into dst (dw x dh) at (x, y), clipped to dst. */
    private static void overlay(final ByteBuffer dst, final int dw, final int dh, final byte[] over,
                                final int x, final int y, final int w, final int h) {
        final int dcw = YuvFrames.chroma(dw), dch = YuvFrames.chroma(dh), cw = YuvFrames.chroma(w), ch = YuvFrames.chroma(h);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                final int tx = x + col, ty = y + row;
                if (tx < 0 || ty < 0 || tx >= dw || ty >= dh) {
                    continue;
                }
                dst.put(ty * dw + tx, over[row * w + col]);
                if ((tx & 1) == 0 && (ty & 1) == 0 && (row >> 1) < ch && (col >> 1) < cw) {
                    final int c = (ty >> 1) * dcw + (tx >> 1), oc = (row >> 1) * cw + (col >> 1);
                    dst.put(dw * dh + c, over[w * h + oc]);
                    dst.put(dw * dh + dcw * dch + c, over[w * h + cw * ch + oc]);
                }
            }
        }
    }

    /** A decoded frame handed back by the app (I420 with strides) goes out like a camera frame. */
    @Implementation
    protected static void nativeAddI420Frame(final long id, final ByteBuffer i420, final int frameWidth, final int frameHeight,
                                             final int rowStrideY, final int rowStrideUV, final long frameTime) {
        final int uOffset = rowStrideY * frameHeight, vOffset = uOffset + rowStrideUV * YuvFrames.chroma(frameHeight);
        addFrame(id, YuvFrames.planesToI420(i420, slice(i420, uOffset), slice(i420, vOffset), frameWidth, frameHeight,
                rowStrideY, rowStrideUV, rowStrideUV, 1, 1, 1), frameWidth, frameHeight);
    }

    @Implementation
    protected static void nativeAddNV12Frame(final long id, final ByteBuffer nv12, final int frameWidth, final int frameHeight,
                                             final int rowStrideY, final int rowStrideUV, final long frameTime) {
        final int uvOffset = rowStrideY * frameHeight;
        addFrame(id, YuvFrames.planesToI420(nv12, slice(nv12, uvOffset), slice(nv12, uvOffset + 1), frameWidth, frameHeight,
                rowStrideY, rowStrideUV, rowStrideUV, 1, 2, 2), frameWidth, frameHeight);
    }

    /** A decoded frame as Image planes (row and pixel strides); format and flags change nothing here. */
    @Implementation
    protected static void nativeAddImageFrame(final long id, final ByteBuffer y, final ByteBuffer u, final ByteBuffer v,
                                              final int width, final int height, final int yStride, final int uStride, final int vStride,
                                              final int yPixelStride, final int uPixelStride, final int vPixelStride,
                                              final int format, final int flags, final long r) {
        addFrame(id, YuvFrames.planesToI420(y, u, v, width, height, yStride, uStride, vStride,
                yPixelStride, uPixelStride, vPixelStride), width, height);
    }

    private static void addFrame(final long id, final byte[] i420, final int width, final int height) {
        final Camera camera = connected(id);
        if (camera != null) {
            camera.stream.deliverDecoded(i420, width, height);
        }
    }

    private static ByteBuffer slice(final ByteBuffer buffer, final int offset) {
        final ByteBuffer all = buffer.duplicate();
        all.clear();
        all.position(Math.min(offset, all.capacity()));
        return all.slice();
    }
}
