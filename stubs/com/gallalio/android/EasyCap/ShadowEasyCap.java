package com.gallalio.android.EasyCap;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import app.usb.UsbDeviceHandle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the EasyCap driver library behind EasyCap's natives (a Robolectric shadow). No
 * virtual EasyCap grabber exists here, so the driver finds no grabber to talk to: loadFirmware logs
 * the driver's "No such device" error (as the library reports a failed upload) and uploads nothing;
 * the audio format is the grabber's 48 kHz stereo only while its device is attached (0 otherwise).
 * The input and deinterlacer choices have no grabber to go to, so setInputIndex and
 * setDeinterlaceType stay Robolectric's empty natives.
 */
@Implements(value = EasyCap.class, isInAndroidSdk = false)
public class ShadowEasyCap {
    static final String TAG = "EasyCap";
    static final int LIBUSB_ERROR_NO_DEVICE = -4;

    @RealObject
    private EasyCap real;

    /** The handle's device if the system lists it as attached, else null. */
    private static UsbDevice attached(UsbDeviceHandle handle) {
        if (handle == null) {
            return null;
        }
        final UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        final UsbDevice device = handle.getUsbDevice();
        return manager.getDeviceList().containsValue(device) ? device : null;
    }

    @Implementation
    protected static void loadFirmware(UsbDeviceHandle handle) {
        final UsbDevice device = attached(handle);
        Log.e(TAG, "loadFirmware(" + (device != null ? device.getDeviceName() : null) + "): "
                + LIBUSB_ERROR_NO_DEVICE + " No such device");
    }

    @Implementation
    protected int getSampleRate() {
        return attached(real.device) != null ? 48000 : 0;
    }

    @Implementation
    protected int getChannelCount() {
        return attached(real.device) != null ? 2 : 0;
    }
}
