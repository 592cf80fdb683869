package usb;

import android.hardware.usb.UsbDevice;

import app.usb.DeviceList;

/**
 * Posted on DeviceList.mainHandler for one device; kind 2 = attached: tells the list's listener
 * that device was attached (which asks for permission / connects it); kind 3 = detached: tells the
 * listener the device is gone. Nothing is told once the list is closed.
 */
public final class DeviceTask implements Runnable {
    public final DeviceList list;
    public final UsbDevice device;
    public final int kind;

    public DeviceTask(DeviceList list, UsbDevice device, int kind) {
        this.list = list;
        this.device = device;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (list.closed) {
            return;
        }
        if (kind == 2) {
            list.listener.onAttach(device);
        } else {
            list.listener.onDetach(device);
        }
    }
}
