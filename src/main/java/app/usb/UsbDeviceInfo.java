package app.usb;

/**
 * Descriptor text of an opened USB device: the bcdUSB version as text (e.g. "2.0", "3.1") and the
 * product name read from its string descriptors.
 */
public final class UsbDeviceInfo {
    public String usbVersion;
    public String name;
}
