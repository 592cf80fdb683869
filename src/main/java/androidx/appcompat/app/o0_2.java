package androidx.appcompat.app;

import android.hardware.usb.UsbDevice;

import app.usb.UsbDeviceHandle;

/**
 * USBCameraService's USB device listener (R8 placed it under this package): b = the service, a =
 * "USB audio enabled". DeviceList calls it: onAttach for a newly attached device (ask permission /
 * connect), onConnect once a permitted device is opened (posts new UsbAttachTask(this, handle,
 * device, autoStartAudio) to the camera thread), onDetach when a device goes away (close it,
 * status 22). androidx.activity.i_2 kind 26 and DispatchRunnable's default case use it as their
 * target.
 */
public final class o0_2 {
    public boolean a;
    public Object b;

    public o0_2(Object service, boolean audioEnabled) {
        this.b = service;
        this.a = audioEnabled;
    }

    public void onAttach(UsbDevice device) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void onConnect(UsbDevice device, UsbDeviceHandle handle) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void onDetach(UsbDevice device) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
