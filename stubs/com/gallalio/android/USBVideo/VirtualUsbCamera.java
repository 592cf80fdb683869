package com.gallalio.android.USBVideo;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the physical device: a USB webcam with a built-in stereo microphone, as it would be
 * plugged into the phone. It is one composite device (class 239/2/1, interface association) with a
 * UVC video function (interface class 14, subclass 1 control, subclass 2 streaming) and a UAC audio
 * function (interface class 1, subclass 1 control, subclass 2 streaming), added to Robolectric's
 * UsbManager so the app's own attach, permission and open code runs on it. What the device streams
 * (formats, sizes, frame intervals, controls, audio formats) is described here; ShadowUVCCamera
 * and ShadowUSBAudio (the stand-ins of the USBVideo and USBAudio libraries) talk to it by
 * vendor/product id or device id, as the libraries talk to the real device;
 * ShadowUsbDevice gives it its device id (1002) and ShadowVirtualUsbConnection its raw descriptors.
 * plugIn / unplug also serve the other virtual devices (VirtualSuperCamera, VirtualEasyCap).
 */
public final class VirtualUsbCamera {
    static final int VENDOR_ID = 0x046d;
    static final int PRODUCT_ID = 0x082d;
    private static final String DEVICE_NAME = "/dev/bus/usb/001/002";
    private static final String MANUFACTURER = "Logitech";
    private static final String PRODUCT = "HD Pro Webcam C920";

    /** Frame intervals offered for every size, in 100 ns units: 30 fps and 15 fps. */
    static final long[] INTERVALS = {333333, 666666};
    /** Sizes of the YUY2 and MJPEG formats, in frame-index order (index = position + 1). */
    static final int[][] SIZES = {{640, 480}, {1280, 720}, {320, 240}};
    /** The H.264 format's one size. */
    static final int[][] H264_SIZES = {{1280, 720}};
    /** Still image sizes (still capture method 2) of the YUY2 and MJPEG formats. */
    static final int[][] STILL_SIZES = {{1920, 1080}, {1280, 720}, {640, 480}};
    /** The video formats in format-index order: fourcc, sizes, still capture method. */
    static final int[] FORMATS = {UVCCamera.yuy2Format, UVCCamera.mjpegFormat, UVCCamera.h264Format};

    static int[][] sizes(final int fourcc) {
        return fourcc == UVCCamera.h264Format ? H264_SIZES
                : fourcc == UVCCamera.yuy2Format || fourcc == UVCCamera.mjpegFormat ? SIZES : new int[0][];
    }

    static int stillMethod(final int fourcc) {
        return fourcc == UVCCamera.h264Format ? 0 : 2;
    }

    /**
     * The frame interval the camera streams at for this format and size: the listed interval
     * nearest to the one asked for (the default, 30 fps, for 0 or less); -1 if the camera has no
     * such format and size.
     */
    static long frameInterval(final int fourcc, final int width, final int height, final long requested) {
        for (final int[] size : sizes(fourcc)) {
            if (size[0] == width && size[1] == height) {
                long best = INTERVALS[0];
                if (requested > 0) {
                    for (final long interval : INTERVALS) {
                        if (Math.abs(interval - requested) < Math.abs(best - requested)) {
                            best = interval;
                        }
                    }
                }
                return best;
            }
        }
        return -1;
    }

    static boolean isStillSize(final int fourcc, final int width, final int height) {
        if (stillMethod(fourcc) != 2) {
            return false;
        }
        for (final int[] size : STILL_SIZES) {
            if (size[0] == width && size[1] == height) {
                return true;
            }
        }
        return false;
    }

    /** The video streaming descriptors as the library reports them (see UVCCamera.parseSizes). */
    static String formatsJson() {
        final StringBuilder json = new StringBuilder("{\"formats\":[");
        for (int f = 0; f < FORMATS.length; f++) {
            final int[][] sizes = sizes(FORMATS[f]);
            json.append(f > 0 ? "," : "").append("{\"formatFourcc\":").append(FORMATS[f])
                    .append(",\"interlaced\":false,\"defaultFrameIndex\":1")
                    .append(",\"bStillCaptureMethod\":").append(stillMethod(FORMATS[f]))
                    .append(",\"sizes\":[");
            for (int i = 0; i < sizes.length; i++) {
                json.append(i > 0 ? "," : "").append("{\"frameIndex\":").append(i + 1)
                        .append(",\"width\":").append(sizes[i][0]).append(",\"height\":").append(sizes[i][1])
                        .append(",\"interval\":").append(INTERVALS[0])
                        .append(",\"minInterval\":").append(INTERVALS[0]).append(",\"intervals\":[");
                for (int k = 0; k < INTERVALS.length; k++) {
                    json.append(k > 0 ? "," : "").append(INTERVALS[k]);
                }
                json.append("]}");
            }
            json.append("]}");
        }
        return json.append("]}").toString();
    }

    /** The still image sizes of a format (see UVCCamera.getStillSizes). */
    static String stillSizesJson(final int fourcc) {
        final StringBuilder json = new StringBuilder("{\"formatFourcc\":").append(fourcc)
                .append(",\"bStillCaptureMethod\":").append(stillMethod(fourcc)).append(",\"still_sizes\":[");
        if (stillMethod(fourcc) == 2) {
            json.append("{\"imageSizePatterns\":[");
            for (int i = 0; i < STILL_SIZES.length; i++) {
                json.append(i > 0 ? "," : "").append("{\"wWidth\":").append(STILL_SIZES[i][0])
                        .append(",\"wHeight\":").append(STILL_SIZES[i][1]).append("}");
            }
            json.append("]}");
        }
        return json.append("]}").toString();
    }

    /** A readable dump of the device and its video formats (the library's diagnostic text). */
    static String descriptions() {
        final StringBuilder text = new StringBuilder();
        text.append(String.format("DEVICE CONFIGURATION (%04x:%04x/%s) ---%n", VENDOR_ID, PRODUCT_ID, "A1B2C3D4"));
        text.append(String.format("%s %s, %s%nVideoControl:%n\tbcdUVC: 0x0100%n", MANUFACTURER, PRODUCT, DEVICE_NAME));
        text.append("VideoStreaming(1):\n\tbEndpointAddress: 129\n\tFormats:\n");
        for (int f = 0; f < FORMATS.length; f++) {
            text.append(String.format("\t%s(%d)%n\t  bStillCaptureMethod: %d%n", UVCCamera.formatName(FORMATS[f]),
                    f + 1, stillMethod(FORMATS[f])));
            final int[][] sizes = sizes(FORMATS[f]);
            for (int i = 0; i < sizes.length; i++) {
                text.append(String.format("\t  FrameDescriptor(%d)%n\t    wWidth: %d%n\t    wHeight: %d%n"
                                + "\t    dwDefaultFrameInterval: %d%n\t    interval[0]: %d%n\t    interval[1]: %d%n",
                        i + 1, sizes[i][0], sizes[i][1], INTERVALS[0], INTERVALS[0], INTERVALS[1]));
            }
        }
        return text.append("END DEVICE CONFIGURATION\n").toString();
    }

    /**
     * The controls of the camera terminal and processing unit: name, min, max, default. The
     * booleans (auto modes, privacy) are 0..1.
     */
    static final Object[][] CONTROLS = {
            {"Brightness", 0, 255, 128}, {"Contrast", 0, 255, 128}, {"Sharpness", 0, 255, 128},
            {"Gain", 0, 255, 0}, {"Gamma", 72, 500, 100}, {"WhiteBalance", 2000, 6500, 4000},
            {"WhiteBalanceCompo", 0, 0, 0}, {"BacklightComp", 0, 1, 0}, {"Hue", -180, 180, 0},
            {"Saturation", 0, 255, 128}, {"Iris", 0, 20, 0}, {"Exposure", 3, 2047, 250},
            {"Zoom", 100, 500, 100}, {"Pan", -36000, 36000, 0}, {"Tilt", -36000, 36000, 0},
            {"Roll", -180, 180, 0}, {"Focus", 0, 250, 0},
            {"PowerlineFrequency", 0, 3, 2}, {"ExposureMode", 1, 8, 8},
            {"AutoFocus", 0, 1, 1}, {"AutoWhiteBalance", 0, 1, 1}, {"AutoHue", 0, 1, 0},
            {"AutoContrast", 0, 1, 0}, {"Privacy", 0, 1, 0},
    };
    /** Auto-exposure modes the device accepts (UVC bmAEMode bits): manual (1), aperture priority (8). */
    static final int EXPOSURE_MODES = 0x01 | 0x08;
    /**
     * UVC bmControls of the camera terminal: AE mode, AE priority, exposure, focus, iris, zoom,
     * pan/tilt, roll, auto focus, privacy.
     */
    static final long CTRL_SUPPORTS = (1 << 1) | (1 << 2) | (1 << 3) | (1 << 5) | (1 << 7) | (1 << 9)
            | (1 << 11) | (1 << 13) | (1 << 17) | (1 << 18);
    /**
     * UVC bmControls of the processing unit: brightness, contrast, hue, saturation, sharpness,
     * gamma, white balance temperature, backlight, gain, power line frequency, auto hue, auto white
     * balance temperature, auto contrast.
     */
    static final long PROC_SUPPORTS = (1 << 0) | (1 << 1) | (1 << 2) | (1 << 3) | (1 << 4) | (1 << 5)
            | (1 << 6) | (1 << 8) | (1 << 9) | (1 << 10) | (1 << 11) | (1 << 12) | (1 << 18);

    /** The microphone: 16-bit PCM, stereo or mono, 48 kHz or 44.1 kHz (discrete rates). */
    public static final int[] AUDIO_RATES = {48000, 44100};
    public static final int[] AUDIO_CHANNELS = {2, 1};
    public static final int AUDIO_BITS = 16;

    private static UsbDevice camera;

    private VirtualUsbCamera() {
    }

    /** The camera as a UsbDevice (the same object on every call). */
    public static synchronized UsbDevice device() {
        if (camera == null) {
            final UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 250);
            final UsbInterface videoControl = new UsbInterface(0, 0, PRODUCT, 14, 1, 0);
            videoControl.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x83, 0x03, 64, 8)});
            final UsbInterface videoStreaming0 = new UsbInterface(1, 0, null, 14, 2, 0);
            videoStreaming0.setEndpoints(new UsbEndpoint[0]);
            final UsbInterface videoStreaming1 = new UsbInterface(1, 1, null, 14, 2, 0);
            videoStreaming1.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 0x05, 192, 1)});
            final UsbInterface videoStreaming2 = new UsbInterface(1, 2, null, 14, 2, 0);
            videoStreaming2.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 0x05, 0x1400, 1)});
            final UsbInterface audioControl = new UsbInterface(2, 0, null, 1, 1, 0);
            audioControl.setEndpoints(new UsbEndpoint[0]);
            final UsbInterface audioStreaming0 = new UsbInterface(3, 0, null, 1, 2, 0);
            audioStreaming0.setEndpoints(new UsbEndpoint[0]);
            final UsbInterface audioStreaming1 = new UsbInterface(3, 1, null, 1, 2, 0);
            audioStreaming1.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x84, 0x05, 192, 4)});
            config.setInterfaces(new UsbInterface[]{videoControl, videoStreaming0, videoStreaming1,
                    videoStreaming2, audioControl, audioStreaming0, audioStreaming1});
            camera = new UsbDevice.Builder(DEVICE_NAME, VENDOR_ID, PRODUCT_ID, 239, 2, 1,
                    MANUFACTURER, PRODUCT, "0.11", new UsbConfiguration[]{config}, "A1B2C3D4",
                    false, true, false, false, true).build(serial("A1B2C3D4"));
        }
        return camera;
    }

    /**
     * Plugs the camera in: adds it to the UsbManager with permission granted (as after the user
     * accepted the attach dialog) and sends the system's USB_DEVICE_ATTACHED broadcast.
     */
    public static UsbDevice attach() {
        return plugIn(device());
    }

    /** Unplugs the camera: removes it from the UsbManager and sends USB_DEVICE_DETACHED. */
    public static void detach() {
        unplug(device());
    }

    /** Plugs a virtual device in as attach does the camera (permission granted). */
    public static UsbDevice plugIn(final UsbDevice device) {
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowUsbManager usb = Shadow.extract(app.getSystemService(UsbManager.class));
        usb.addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** Unplugs a virtual device as detach does the camera. */
    public static void unplug(final UsbDevice device) {
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowUsbManager usb = Shadow.extract(app.getSystemService(UsbManager.class));
        usb.removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Whether this very device is plugged in (listed by the UsbManager). */
    public static boolean plugged(final UsbDevice device) {
        final UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        return manager.getDeviceList().get(device.getDeviceName()) == device;
    }

    /**
     * A device that is no camera, for negative tests: a USB flash drive (mass storage, interface
     * class 8, SCSI, bulk-only), not attached. Add it with ShadowUsbManager.addOrUpdateUsbDevice.
     */
    public static UsbDevice massStorageDevice() {
        final UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 100);
        final UsbInterface storage = new UsbInterface(0, 0, null, 8, 6, 80);
        storage.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 0x02, 512, 0),
                new UsbEndpoint(0x02, 0x02, 512, 0)});
        config.setInterfaces(new UsbInterface[]{storage});
        return new UsbDevice.Builder("/dev/bus/usb/001/003", 0x0781, 0x5567, 0, 0, 0,
                "SanDisk", "Cruzer Blade", "1.00", new UsbConfiguration[]{config}, "4C530001",
                false, false, false, false, false).build(serial("4C530001"));
    }

    /** The camera if it has this vendor/product id and is plugged in, else null. */
    static UsbDevice attached(final int vendorId, final int productId) {
        return vendorId == VENDOR_ID && productId == PRODUCT_ID && plugged(device()) ? device() : null;
    }

    /** The serial number reader of a virtual device. */
    public static IUsbSerialReader serial(final String number) {
        return new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(final String packageName) {
                return number;
            }
        };
    }
}
