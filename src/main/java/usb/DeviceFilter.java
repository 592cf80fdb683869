package usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;

/**
 * A USB device filter (serenegiant DeviceFilter): vendor / product / class / subclass / protocol
 * values, -1 = any; exclude marks a filter that rejects the devices it matches. read makes one
 * from a &lt;usb-device&gt; element of a device_filter XML.
 */
public final class DeviceFilter {
    public boolean exclude;
    public int vendorId = -1;
    public int productId = -1;
    public int deviceClass = -1;
    public int deviceSubclass = -1;
    public int deviceProtocol = -1;

    /** The filter of the &lt;usb-device&gt; element parser is on (decimal or 0x hex values). */
    public static DeviceFilter read(XmlPullParser parser) {
        final DeviceFilter filter = new DeviceFilter();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            final String name = parser.getAttributeName(i);
            final String value = parser.getAttributeValue(i);
            if ("exclude".equals(name)) {
                filter.exclude = Boolean.parseBoolean(value);
                continue;
            }
            final int number = Integer.decode(value);
            switch (name) {
                case "vendor-id":
                    filter.vendorId = number;
                    break;
                case "product-id":
                    filter.productId = number;
                    break;
                case "class":
                    filter.deviceClass = number;
                    break;
                case "subclass":
                    filter.deviceSubclass = number;
                    break;
                case "protocol":
                    filter.deviceProtocol = number;
                    break;
                default:
                    break;
            }
        }
        return filter;
    }

    private boolean matchesClass(int clazz, int subclass, int protocol) {
        return (deviceClass == -1 || clazz == deviceClass)
                && (deviceSubclass == -1 || subclass == deviceSubclass)
                && (deviceProtocol == -1 || protocol == deviceProtocol);
    }

    /** True when device (or one of its interfaces) has this filter's ids and class values. */
    public boolean matches(UsbDevice device) {
        if (vendorId != -1 && device.getVendorId() != vendorId) {
            return false;
        }
        if (productId != -1 && device.getProductId() != productId) {
            return false;
        }
        if (matchesClass(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            final UsbInterface intf = device.getInterface(i);
            if (matchesClass(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }
}
