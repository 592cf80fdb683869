package com.gallalio.android.USBVideo;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Stand-in for a physical "SuperCamera" device (vendor 11491, product 14376), as it would be
 * plugged into the phone: no UVC device but a vendor-class one (class 255, one vendor interface
 * with a bulk IN endpoint) that streams MJPEG at one fixed size, 1280x720 at 30 fps. It is added
 * to Robolectric's UsbManager (VirtualUsbCamera.plugIn) so the app's own attach, permission and
 * open code runs on it; ShadowSuperCamera, the stand-in of USBVideo's SuperCamera driver, opens it
 * by its device id (1004) and streams the same moving test pattern as the webcam
 * (VirtualVideoStream).
 */
public final class VirtualSuperCamera {
    /** The one size and frame interval (100 ns units) the device streams. */
    static final int WIDTH = 1280;
    static final int HEIGHT = 720;
    static final long INTERVAL = 333333;

    private static UsbDevice camera;

    private VirtualSuperCamera() {
    }

    /** The device as a UsbDevice (the same object on every call). */
    public static synchronized UsbDevice device() {
        if (camera == null) {
            final UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 250);
            final UsbInterface video = new UsbInterface(0, 0, null, 255, 0, 0);
            video.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 0x02, 512, 0)});
            config.setInterfaces(new UsbInterface[]{video});
            camera = new UsbDevice.Builder("/dev/bus/usb/001/004", 11491, 14376, 255, 255, 255,
                    "Generic", "SuperCamera", "1.00", new UsbConfiguration[]{config}, "5C000001",
                    false, true, false, false, false).build(VirtualUsbCamera.serial("5C000001"));
        }
        return camera;
    }

    /** Plugs the device in (permission granted) and sends USB_DEVICE_ATTACHED. */
    public static UsbDevice attach() {
        return VirtualUsbCamera.plugIn(device());
    }

    /** The plugged-in device if it has this device id, else null. */
    static UsbDevice attachedById(final int deviceId) {
        final UsbDevice device = device();
        return device.getDeviceId() == deviceId && VirtualUsbCamera.plugged(device) ? device : null;
    }
}
