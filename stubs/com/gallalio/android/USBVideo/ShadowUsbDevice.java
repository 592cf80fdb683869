package com.gallalio.android.USBVideo;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the two natives of the framework's UsbDevice (libusbhost's name/id mapping), which
 * Robolectric leaves returning 0 and null: a device named /dev/bus/usb/BBB/DDD has the id
 * BBB * 1000 + DDD, and back. The USB drivers (SuperCamera, USBAudio) find their device by this id.
 */
@Implements(UsbDevice.class)
public class ShadowUsbDevice {
    private static final String PREFIX = "/dev/bus/usb/";

    @Implementation
    protected static int native_get_device_id(final String name) {
        if (name == null || !name.startsWith(PREFIX)) {
            return -1;
        }
        final String[] parts = name.substring(PREFIX.length()).split("/");
        try {
            return parts.length == 2 ? Integer.parseInt(parts[0]) * 1000 + Integer.parseInt(parts[1]) : -1;
        } catch (final NumberFormatException e) {
            return -1;
        }
    }

    @Implementation
    protected static String native_get_device_name(final int id) {
        return String.format("%s%03d/%03d", PREFIX, id / 1000, id % 1000);
    }
}
