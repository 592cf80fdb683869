package com.gallalio.android.EasyCap;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.os.Looper;

import com.gallalio.android.USBVideo.VirtualUsbCamera;

/**
 * Stand-in for a physical EasyCap grabber (USB 2.0 analogue video and audio capture, vendor 7304),
 * as it would be plugged into the phone. Plugged in, it shows itself in its firmware stage, product
 * 7 (one vendor interface with a bulk OUT endpoint for the upload); once its firmware is loaded it
 * leaves and attaches again, as the device re-enumerates, under its capture id, product 60 (a
 * vendor interface whose alternate setting 1 has the isochronous video/audio endpoint). Both are
 * added to Robolectric's UsbManager (VirtualUsbCamera.plugIn) so the app's own attach, permission
 * and open code runs on them; ShadowEasyCap, the stand-in of the driver library, loads the firmware
 * and captures from the capture stage.
 */
public final class VirtualEasyCap {
    static final int VENDOR_ID = 7304;
    public static final int CAPTURE_PRODUCT_ID = 60;

    private static UsbDevice firmwareStage;
    private static UsbDevice captureStage;

    private VirtualEasyCap() {
    }

    private static UsbDevice device(final String name, final int productId, final UsbInterface... interfaces) {
        final UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 250);
        config.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, VENDOR_ID, productId, 255, 255, 255, "Generic", "USB 2.0 Video Grabber", "1.00",
                new UsbConfiguration[]{config}, "EC000001", false, true, false, false, false)
                .build(VirtualUsbCamera.serial("EC000001"));
    }

    /** The grabber before its firmware is loaded (the same object on every call). */
    static synchronized UsbDevice firmwareStage() {
        if (firmwareStage == null) {
            final UsbInterface upload = new UsbInterface(0, 0, null, 255, 0, 0);
            upload.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x02, 0x02, 512, 0)});
            firmwareStage = device("/dev/bus/usb/001/005", 7, upload);
        }
        return firmwareStage;
    }

    /** The grabber with its firmware loaded (the same object on every call). */
    static synchronized UsbDevice captureStage() {
        if (captureStage == null) {
            final UsbInterface idle = new UsbInterface(0, 0, null, 255, 0, 0);
            idle.setEndpoints(new UsbEndpoint[0]);
            final UsbInterface streaming = new UsbInterface(0, 1, null, 255, 0, 0);
            streaming.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x82, 0x05, 0x1400, 1)});
            captureStage = device("/dev/bus/usb/001/006", CAPTURE_PRODUCT_ID, idle, streaming);
        }
        return captureStage;
    }

    /** Plugs the grabber in, in its firmware stage (permission granted), and sends USB_DEVICE_ATTACHED. */
    public static UsbDevice attach() {
        return VirtualUsbCamera.plugIn(firmwareStage());
    }

    /**
     * Takes the firmware on device if it is the plugged-in grabber in its firmware stage: the
     * grabber then leaves and comes back under its capture id (on the main thread, as the system
     * reports USB changes). False for any other device.
     */
    static boolean loadFirmware(final UsbDevice device) {
        if (device != firmwareStage() || !VirtualUsbCamera.plugged(device)) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            VirtualUsbCamera.unplug(firmwareStage());
            VirtualUsbCamera.plugIn(captureStage());
        });
        return true;
    }

    /** device is the plugged-in grabber in its capture stage. */
    static boolean isCaptureStage(final UsbDevice device) {
        return device == captureStage() && VirtualUsbCamera.plugged(device);
    }
}
