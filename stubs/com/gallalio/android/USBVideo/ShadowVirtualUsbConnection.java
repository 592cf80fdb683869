/*
 * Builds the descriptor bytes from the connection's UsbDevice instead of reading them from
 * hardware: an 18-byte device descriptor, then each configuration's 9-byte header, whose total
 * length counts the interface and endpoint descriptors written after it.
 */
package com.gallalio.android.USBVideo;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for what a plugged-in device answers on an open connection: its raw USB descriptors
 * (UsbDeviceConnection.getRawDescriptors, which Robolectric leaves null), i.e. the device
 * descriptor (USB 2.0) followed by each configuration with its interfaces and endpoints, built from
 * the device's UsbDevice (e.g. VirtualUsbCamera). Everything else stays Robolectric's connection.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowVirtualUsbConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection real;

    @Implementation
    protected byte[] getRawDescriptors() {
        final UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final int release = bcd(device.getVersion());
        out.writeBytes(new byte[]{18, 1, 0x00, 0x02, (byte) device.getDeviceClass(), (byte) device.getDeviceSubclass(),
                (byte) device.getDeviceProtocol(), 64, (byte) device.getVendorId(), (byte) (device.getVendorId() >> 8),
                (byte) device.getProductId(), (byte) (device.getProductId() >> 8), (byte) release, (byte) (release >> 8),
                1, 2, 3, (byte) device.getConfigurationCount()});
        for (int c = 0; c < device.getConfigurationCount(); c++) {
            final UsbConfiguration config = device.getConfiguration(c);
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            int interfaces = 0;
            for (int i = 0; i < config.getInterfaceCount(); i++) {
                final UsbInterface usbInterface = config.getInterface(i);
                interfaces += usbInterface.getAlternateSetting() == 0 ? 1 : 0;
                // Only standard interface and endpoint descriptors are written, with no
                // class-specific or association descriptors, which a real UVC or UAC device also
                // sends.
                body.writeBytes(new byte[]{9, 4, (byte) usbInterface.getId(), (byte) usbInterface.getAlternateSetting(),
                        (byte) usbInterface.getEndpointCount(), (byte) usbInterface.getInterfaceClass(),
                        (byte) usbInterface.getInterfaceSubclass(), (byte) usbInterface.getInterfaceProtocol(), 0});
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    final UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    body.writeBytes(new byte[]{7, 5, (byte) endpoint.getAddress(), (byte) endpoint.getAttributes(),
                            (byte) endpoint.getMaxPacketSize(), (byte) (endpoint.getMaxPacketSize() >> 8),
                            (byte) endpoint.getInterval()});
                }
            }
            final int total = 9 + body.size();
            out.writeBytes(new byte[]{9, 2, (byte) total, (byte) (total >> 8), (byte) interfaces, (byte) config.getId(), 0,
                    (byte) config.getAttributes(), (byte) (config.getMaxPower() / 2)});
            out.writeBytes(body.toByteArray());
        }
        return out.toByteArray();
    }

    /** "0.11" as BCD 0x0011 (the device release number). */
    private static int bcd(final String version) {
        try {
            final String[] parts = version.split("\\.");
            return Integer.parseInt(parts[0], 16) << 8 | Integer.parseInt(parts.length > 1 ? parts[1] : "0", 16);
        } catch (final RuntimeException e) {
            return 0;
        }
    }
}
