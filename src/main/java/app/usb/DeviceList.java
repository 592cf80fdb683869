package app.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The app's USB monitor (a fork of serenegiant's USBMonitor), held by USBCameraService.usbMonitor:
 * keeps the attached devices (usbDevices: attached video/audio devices; connectedDevices: those
 * currently opened; allDevices: every attached device), polls for new ones every 2700 ms on
 * pollHandler (androidx.activity.i_2 kind 22: listDevices, filters, seenDevices, notifyAttached,
 * then DeviceTask(this, device, 2) on mainHandler), asks for permission and opens connections
 * (UsbDeviceHandle) for the service's attach flow, and reports list changes (status 35).
 * Each list is synchronized on itself; callbacks are delivered under callbackLock; closed stops the
 * polling for good (release).
 */
public final class DeviceList {
    public final ArrayList<UsbDevice> usbDevices = new ArrayList<>();
    public final ArrayList<UsbDevice> connectedDevices = new ArrayList<>();
    public final ArrayList<UsbDevice> allDevices = new ArrayList<>();
    public final HashSet<UsbDevice> seenDevices = new HashSet<>();
    public final ArrayList<usb.DeviceFilter> filters = new ArrayList<>();
    public final Object callbackLock = new Object();
    public Handler mainHandler;
    public Handler pollHandler;
    public volatile boolean closed;

    /** Created by USBCameraService with its connect listener (the o0_2 holder; holder.b = the
     *  service): sets up the handlers, the permission receiver and starts polling. */
    public DeviceList(Context context, androidx.appcompat.app.o0_2 listener) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** The USB devices attached now (UsbManager.getDeviceList values). */
    public static ArrayList<UsbDevice> listDevices(DeviceList list) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** True for a device every filter set accepts by default (a UVC video or UAC audio class device). */
    public static boolean isDefaultMatch(UsbDevice device) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Names of the device's selectable sub-devices (video functions of a composite camera). */
    public static ArrayList<String> getSubDevices(UsbDevice device) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** True when the device has more than one selectable sub-device. */
    public static boolean hasSubDevices(UsbDevice device) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Display names of the sub-devices for the picker dialog. */
    public static ArrayList<String> getSubDeviceNames(UsbDevice device) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Adds a newly attached device to the lists and tells the listener (status 35). */
    public void notifyAttached(UsbDevice device) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Attached devices the app can open (video or audio capture devices). */
    public ArrayList<UsbDevice> getSupportedDevices() {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** The attached devices as last polled. */
    public ArrayList<UsbDevice> getDeviceList() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean contains(UsbDevice device) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isSupported(UsbDevice device) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** The handle opened earlier for device, or null. */
    public UsbDeviceHandle getHandle(UsbDevice device) {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean hasPermission(UsbDevice device) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Asks the user for permission; the grant arrives as a connect (attach) callback. */
    public void requestPermission(UsbDevice device) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Opens (or returns the already opened) handle of a permitted device. */
    public UsbDeviceHandle openDevice(UsbDevice device) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Runs the connect path for an attached, permitted device (the service's UsbAttachTask). */
    public void connect(UsbDevice device) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Stops polling (closed = true), closes every handle and unregisters the receivers. */
    public void release() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
