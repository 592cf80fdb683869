package com.gallalio.android.EasyCap;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import app.usb.UsbDeviceHandle;

/**
 * Java side of the native EasyCap (USB 2.0 analogue video grabber, vendor 7304 / product 7) driver:
 * loadFirmware uploads the grabber's firmware through an opened handle (the device then re-attaches
 * with its capture interface); open readies capture on device at the video standard's size (NTSC
 * 720x480, PAL 720x576; failures go to the error callback); startCapture sends I420 frames to the
 * frame callback and onto the preview Surface, and PCM audio to the audio callback, until
 * stopCapture; getSampleRate / getChannelCount describe its audio, setInputIndex picks the
 * analogue input and setDeinterlaceType the deinterlacer. device is the handle it was opened on.
 */
public final class EasyCap {
    public UsbDeviceHandle device;

    public static native void loadFirmware(UsbDeviceHandle handle);

    public native void open(int width, int height);

    public native void setFrameCallback(IFrameCallback callback);

    public native void setAudioCallback(IAudioCallback callback);

    public native void setErrorCallback(IErrorCallback callback);

    public native void setPreviewDisplay(Surface surface);

    public native void startCapture();

    public native void stopCapture();

    public native int getSampleRate();

    public native int getChannelCount();

    public native void setInputIndex(int index);

    public native void setDeinterlaceType(int type);

    public final UsbDevice getUsbDevice() {
        return device != null ? device.getUsbDevice() : null;
    }
}
