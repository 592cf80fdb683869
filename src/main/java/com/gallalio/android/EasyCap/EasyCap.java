package com.gallalio.android.EasyCap;

import android.hardware.usb.UsbDevice;

import app.usb.UsbDeviceHandle;

/**
 * Java side of the native EasyCap (USB 2.0 analogue video grabber, vendor 7304 / product 7) driver:
 * loadFirmware uploads the grabber's firmware through an opened handle (the device then re-attaches
 * with its capture interface); getSampleRate / getChannelCount describe its audio, setInputIndex
 * picks the analogue input and setDeinterlaceType the deinterlacer. device is the handle it was
 * opened on.
 */
public final class EasyCap {
    public UsbDeviceHandle device;

    public static native void loadFirmware(UsbDeviceHandle handle);

    public native int getSampleRate();

    public native int getChannelCount();

    public native void setInputIndex(int index);

    public native void setDeinterlaceType(int type);

    public final UsbDevice getUsbDevice() {
        return device != null ? device.getUsbDevice() : null;
    }
}
