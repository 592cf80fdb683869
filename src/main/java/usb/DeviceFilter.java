package usb;

import android.hardware.usb.UsbDevice;

/**
 * A USB device filter (serenegiant DeviceFilter): vendor / product / class / subclass / protocol
 * values, -1 = any; exclude marks a filter that rejects the devices it matches.
 */
public final class DeviceFilter {
    public boolean exclude;

    /** True when device (or one of its interfaces) has this filter's ids and class values. */
    public boolean matches(UsbDevice device) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
