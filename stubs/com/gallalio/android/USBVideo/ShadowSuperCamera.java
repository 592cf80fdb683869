package com.gallalio.android.USBVideo;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import com.gallalio.android.NativeHandles;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of SuperCamera (the USBVideo library's driver for cameras that
 * stream MJPEG at one fixed size): a Robolectric shadow whose methods implement SuperCamera's
 * native methods in Java. nativeCreate opens the plugged-in virtual SuperCamera
 * (VirtualSuperCamera) by its device id and streams its MJPEG size through the same stream as
 * UVCCamera's stand-in (VirtualVideoStream); no such device with that id gives handle 0.
 */
@Implements(value = SuperCamera.class, isInAndroidSdk = false)
public class ShadowSuperCamera {
    /** Open camera handles (nativeCreate); 0 and unknown handles are no camera. */
    private static final NativeHandles<Camera> CAMERAS = new NativeHandles<>();

    /** One native camera: its device and stream; the picture controls stay at their defaults. */
    private static final class Camera implements VirtualVideoStream.Source {
        final UsbDevice device;
        final VirtualVideoStream stream = new VirtualVideoStream(this);

        Camera(final UsbDevice device) {
            this.device = device;
        }

        @Override
        public int get(final String name) {
            return (Integer) VirtualUsbCamera.CONTROLS[ShadowUVCCamera.index(name)][3];
        }

        @Override
        public UsbDevice device() {
            return device;
        }
    }

    @Implementation
    protected static long nativeCreate(final int deviceId) {
        final UsbDevice device = VirtualSuperCamera.attachedById(deviceId);
        if (device == null) {
            return 0;
        }
        final Camera camera = new Camera(device);
        final VirtualVideoStream stream = camera.stream;
        stream.format = UVCCamera.mjpegFormat;
        stream.width = VirtualSuperCamera.WIDTH;
        stream.height = VirtualSuperCamera.HEIGHT;
        stream.interval = VirtualSuperCamera.INTERVAL;
        return CAMERAS.add(camera);
    }

    @Implementation
    protected static void nativeDestroy(final long id) {
        final Camera camera = CAMERAS.remove(id);
        if (camera != null) {
            camera.stream.stop();
        }
    }

    @Implementation
    protected static void nativeSetOutputRotate(final long id, final int r) {
        final Camera camera = CAMERAS.get(id);
        if (camera != null) {
            camera.stream.rotation = r;
        }
    }

    @Implementation
    protected static void nativeSetFrameOutputFlip(final long id, final boolean h, final boolean v) {
        final Camera camera = CAMERAS.get(id);
        if (camera != null) {
            camera.stream.hflip = h;
            camera.stream.vflip = v;
        }
    }

    @Implementation
    protected static int nativeStartPreview(final long id) {
        final Camera camera = CAMERAS.get(id);
        if (camera == null) {
            return ShadowUVCCamera.UVC_ERROR_INVALID_PARAM;
        }
        camera.stream.start();
        return ShadowUVCCamera.UVC_SUCCESS;
    }

    @Implementation
    protected static void nativeStopPreview(final long id) {
        final Camera camera = CAMERAS.get(id);
        if (camera != null) {
            camera.stream.stop();
        }
    }

    @Implementation
    protected static int nativeSetPreviewDisplay(final long id, final Surface surface) {
        final Camera camera = CAMERAS.get(id);
        if (camera == null) {
            return ShadowUVCCamera.UVC_ERROR_INVALID_PARAM;
        }
        camera.stream.surface = surface;
        return ShadowUVCCamera.UVC_SUCCESS;
    }

    @Implementation
    protected static int nativeSetFrameCallback(final long id, final IFrameCallback callback) {
        final Camera camera = CAMERAS.get(id);
        if (camera == null) {
            return ShadowUVCCamera.UVC_ERROR_INVALID_PARAM;
        }
        camera.stream.frameCallback = callback;
        return ShadowUVCCamera.UVC_SUCCESS;
    }

    /** Width of the frames handed out (after the output rotation); 0 without a camera. */
    @Implementation
    protected static int nativeGetOutputWidth(final long id) {
        final Camera camera = CAMERAS.get(id);
        return camera != null ? camera.stream.outputWidth() : 0;
    }

    @Implementation
    protected static int nativeGetOutputHeight(final long id) {
        final Camera camera = CAMERAS.get(id);
        return camera != null ? camera.stream.outputHeight() : 0;
    }
}
