package androidx.appcompat.app;

import android.hardware.usb.UsbDevice;

import app.ui.UsbAttachTask;
import app.usb.UsbDeviceHandle;

import com.gallalio.android.EasyCap.EasyCap;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamera.USBCameraService;

/**
 * USBCameraService's USB device listener; audioEnabled = "USB audio enabled". DeviceList calls
 * it: onAttach for a newly attached device (ask permission / connect), onConnect once a permitted
 * device is opened (posts new UsbAttachTask(this, handle, device, createNew) to the camera thread;
 * createNew = the connection was opened for this connect, so the attach looks for external audio
 * first), onDetach when a device goes away (close it, status 22). androidx.activity.ActionRunnable kind 26
 * and DispatchRunnable's default case use it as their target.
 */
public final class UsbDeviceListener {
    public boolean audioEnabled;
    public Object service;

    public UsbDeviceListener(Object service, boolean audioEnabled) {
        this.service = service;
        this.audioEnabled = audioEnabled;
    }

    public void onAttach(UsbDevice device) {
        ((USBCameraService) service).usbMonitor.requestPermission(device);
    }

    public void onConnect(UsbDevice device, UsbDeviceHandle handle, boolean createNew) {
        ((USBCameraService) service).postCameraTask(new UsbAttachTask(this, handle, device, createNew));
    }

    /** The open camera (UVC, EasyCap or SuperCamera) on device is closed (status 22); USB audio
     *  on it alone is released; the device list changed either way (status 35). */
    public void onDetach(UsbDevice device) {
        final USBCameraService service = (USBCameraService) this.service;
        final UVCCamera uvcCamera = service.uvcCamera;
        final EasyCap easyCap = service.easyCap;
        final SuperCamera superCamera = service.superCamera;
        if ((uvcCamera != null && device.equals(uvcCamera.getUsbDevice()))
                || (easyCap != null && device.equals(easyCap.getUsbDevice()))
                || (superCamera != null && device.equals(superCamera.getDevice()))) {
            service.closeCamera();
            service.sendStatusBroadcast(22);
        } else {
            final USBAudio usbAudio = service.usbAudio;
            if (usbAudio != null && device.equals(usbAudio.getDevice())) {
                service.usbAudio = null;
                usbAudio.release();
            }
        }
        service.sendStatusBroadcast(35);
    }
}
