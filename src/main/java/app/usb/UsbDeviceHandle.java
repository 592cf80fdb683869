package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

/**
 * An open connection to one USB device (the app's fork of serenegiant's UsbControlBlock): the
 * device, its UsbDeviceConnection and file descriptor for the native drivers, its vendor / product
 * / device ids and the descriptor info read when it was opened (deviceInfo). The copy constructor
 * opens a second, independent connection to the same device; close releases this connection.
 * owner is the DeviceList that opened it (null for the drivers' copies): closing it takes the
 * device off that list's open devices.
 */
public final class UsbDeviceHandle {
    public UsbDeviceInfo deviceInfo;
    public final UsbManager manager;
    public final UsbDevice device;
    public final DeviceList owner;
    public UsbDeviceConnection connection;

    /** Opens device through manager; connection stays null when the system refuses. */
    UsbDeviceHandle(DeviceList owner, UsbManager manager, UsbDevice device) {
        this.owner = owner;
        this.manager = manager;
        this.device = device;
        this.connection = manager.openDevice(device);
        final UsbDeviceInfo info = new UsbDeviceInfo();
        // bcdUSB sits at bytes 2-3 of the device descriptor, e.g. 0x0210 reads as "2.1".
        final byte[] descriptors = connection != null ? connection.getRawDescriptors() : null;
        if (descriptors != null && descriptors.length >= 4) {
            info.usbVersion = String.format("%x.%x", descriptors[3] & 0xff, (descriptors[2] >> 4) & 0x0f);
        }
        info.name = device.getProductName();
        this.deviceInfo = info;
    }

    /** Opens another connection to other's device (used by the drivers that keep their own). */
    public UsbDeviceHandle(UsbDeviceHandle other) {
        this.owner = null;
        this.manager = other.manager;
        this.device = other.device;
        this.connection = manager.openDevice(device);
        this.deviceInfo = other.deviceInfo;
    }

    /** The connection's file descriptor (for the native drivers). */
    public int getFileDescriptor() {
        return connection.getFileDescriptor();
    }

    public int getVendorId() {
        return device.getVendorId();
    }

    public int getProductId() {
        return device.getProductId();
    }

    public UsbDevice getUsbDevice() {
        return device;
    }

    /** UsbDevice.getDeviceId() of the device. */
    public int getDeviceId() {
        return device.getDeviceId();
    }

    /** Closes the connection (idempotent). */
    public void close() {
        final UsbDeviceConnection open;
        synchronized (this) {
            open = connection;
            connection = null;
        }
        if (open != null) {
            open.close();
            if (owner != null) {
                owner.removeHandle(this);
            }
        }
    }
}
