package app.usb;

/**
 * Marks the activity that hosts the USB device dialog (MainActivity): UsbDeviceDialog and its
 * click listener check for it before casting the activity to MainActivity.
 */
public interface HostActivity {
}
