package app.usb;

import android.hardware.usb.UsbDevice;

/**
 * An open connection to one USB device (the app's fork of serenegiant's UsbControlBlock): the
 * device, its UsbDeviceConnection and file descriptor for the native drivers, its vendor / product
 * / device ids and the descriptor info read when it was opened (deviceInfo). The copy constructor
 * opens a second, independent connection to the same device; close releases this connection.
 */
public final class UsbDeviceHandle {
    public UsbDeviceInfo deviceInfo;

    /** Opens another connection to other's device (used by the drivers that keep their own). */
    public UsbDeviceHandle(UsbDeviceHandle other) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** The connection's file descriptor (for the native drivers). */
    public int getFileDescriptor() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getVendorId() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public int getProductId() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public UsbDevice getUsbDevice() {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** UsbDevice.getDeviceId() of the device. */
    public int getDeviceId() {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Closes the connection (idempotent). */
    public void close() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
