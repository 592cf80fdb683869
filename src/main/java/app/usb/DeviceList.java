package app.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import usb.DeviceTask;

/**
 * The app's USB monitor (a fork of serenegiant's USBMonitor), held by USBCameraService.usbMonitor:
 * keeps the attached devices (usbDevices: attached video/audio devices; connectedDevices: those
 * currently opened; allDevices: every attached device), polls for new ones every 2700 ms on
 * pollHandler (androidx.activity.ActionRunnable kind 22: listDevices, filters, seenDevices, notifyAttached,
 * then DeviceTask(this, device, 2) on mainHandler), asks for permission and opens connections
 * (UsbDeviceHandle) for the service's attach flow, and reports list changes (status 35).
 * Each list is synchronized on itself; callbacks are delivered under callbackLock; closed stops the
 * polling for good (release). The USB_DEVICE_ATTACHED broadcast polls at once, USB_DEVICE_DETACHED
 * (or a device missing from a poll) reports the device gone (DeviceTask kind 3); the permission
 * answer (action "<package>.USB_PERMISSION") connects a granted device.
 */
public final class DeviceList {
    public final ArrayList<UsbDevice> usbDevices = new ArrayList<>();
    public final ArrayList<UsbDevice> connectedDevices = new ArrayList<>();
    public final ArrayList<UsbDevice> allDevices = new ArrayList<>();
    public final HashSet<UsbDevice> seenDevices = new HashSet<>();
    public final ArrayList<usb.DeviceFilter> filters = new ArrayList<>();
    public final Object callbackLock = new Object();
    public Handler mainHandler;
    public Handler pollHandler;
    public volatile boolean closed;

    public final Context context;
    public final androidx.appcompat.app.UsbDeviceListener listener;
    public final UsbManager usbManager;
    /** The connection opened for each device (openDevice), until it is closed. */
    public final HashMap<UsbDevice, UsbDeviceHandle> handles = new HashMap<>();
    /** The one poll task; it reposts itself. */
    public final Runnable pollTask = new androidx.activity.ActionRunnable(22, this);
    public final String permissionAction;
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            final String action = intent.getAction();
            if (closed || device == null) {
                return;
            }
            if (permissionAction.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                pollHandler.removeCallbacks(pollTask);
                pollHandler.post(pollTask);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                deviceDetached(device);
            }
        }
    };

    /** Created by USBCameraService with its connect listener (listener.service = the
     *  service): sets up the handlers, the permission receiver and starts polling. */
    public DeviceList(Context context, androidx.appcompat.app.UsbDeviceListener listener) {
        this.context = context;
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.permissionAction = context.getPackageName() + ".USB_PERMISSION";
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.device_filter)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(usb.DeviceFilter.read(parser));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mainHandler = new Handler(Looper.getMainLooper());
        final HandlerThread thread = new HandlerThread("DeviceList");
        thread.start();
        pollHandler = new Handler(thread.getLooper());
        final IntentFilter intentFilter = new IntentFilter(permissionAction);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        pollHandler.post(pollTask);
    }

    /** The USB devices attached now (UsbManager.getDeviceList values); allDevices is set to them
     *  and a device seen before that is gone is reported detached. */
    public static ArrayList<UsbDevice> listDevices(DeviceList list) {
        final ArrayList<UsbDevice> devices = new ArrayList<>(list.usbManager.getDeviceList().values());
        synchronized (list.allDevices) {
            list.allDevices.clear();
            list.allDevices.addAll(devices);
        }
        final ArrayList<UsbDevice> gone = new ArrayList<>();
        synchronized (list.seenDevices) {
            for (UsbDevice device : list.seenDevices) {
                if (!devices.contains(device)) {
                    gone.add(device);
                }
            }
        }
        for (UsbDevice device : gone) {
            list.deviceDetached(device);
        }
        return devices;
    }

    /** True for a device every filter set accepts by default (a UVC video or UAC audio class device). */
    public static boolean isDefaultMatch(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            final int clazz = device.getInterface(i).getInterfaceClass();
            if (clazz == 14 || clazz == 1) {
                return true;
            }
        }
        return false;
    }

    /** Names of the device's selectable sub-devices (video functions of a composite camera): one
     *  per video control interface, its interface name or "Camera n". */
    public static ArrayList<String> getSubDevices(UsbDevice device) {
        final ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            final UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == 14 && intf.getInterfaceSubclass() == 1 && intf.getAlternateSetting() == 0) {
                names.add(TextUtils.isEmpty(intf.getName()) ? "Camera " + (names.size() + 1) : intf.getName());
            }
        }
        return names;
    }

    /** True when the device has more than one selectable sub-device. */
    public static boolean hasSubDevices(UsbDevice device) {
        return getSubDevices(device).size() > 1;
    }

    /** Display names of the sub-devices for the picker dialog ("1: name", ...). */
    public static ArrayList<String> getSubDeviceNames(UsbDevice device) {
        final ArrayList<String> names = getSubDevices(device);
        for (int i = 0; i < names.size(); i++) {
            names.set(i, (i + 1) + ": " + names.get(i));
        }
        return names;
    }

    /** Adds a newly attached device to the lists and tells the listener (status 35). */
    public void notifyAttached(UsbDevice device) {
        synchronized (usbDevices) {
            if (!usbDevices.contains(device)) {
                usbDevices.add(device);
            }
        }
        ((USBCameraService) listener.service).sendStatusBroadcast(35);
    }

    /** Attached devices the app can open (video or audio capture devices). */
    public ArrayList<UsbDevice> getSupportedDevices() {
        synchronized (usbDevices) {
            return new ArrayList<>(usbDevices);
        }
    }

    /** The attached devices. */
    public ArrayList<UsbDevice> getDeviceList() {
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    public boolean contains(UsbDevice device) {
        return usbManager.getDeviceList().containsValue(device);
    }

    /** The app can open device: a default match, or accepted by the first filter matching it. */
    public boolean isSupported(UsbDevice device) {
        if (isDefaultMatch(device)) {
            return true;
        }
        for (usb.DeviceFilter filter : filters) {
            if (filter.matches(device)) {
                return !filter.exclude;
            }
        }
        return false;
    }

    /** The handle opened earlier for device, or null. */
    public UsbDeviceHandle getHandle(UsbDevice device) {
        synchronized (handles) {
            return handles.get(device);
        }
    }

    public boolean hasPermission(UsbDevice device) {
        return usbManager.hasPermission(device);
    }

    /** Asks the user for permission; the grant arrives as a connect (attach) callback. A device
     *  already permitted is connected at once. */
    public void requestPermission(UsbDevice device) {
        if (hasPermission(device)) {
            connect(device);
            return;
        }
        final Intent intent = new Intent(permissionAction).setPackage(context.getPackageName());
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
    }

    /** Opens (or returns the already opened) handle of a permitted device; null when the system
     *  refuses the connection. */
    public UsbDeviceHandle openDevice(UsbDevice device) {
        synchronized (handles) {
            UsbDeviceHandle handle = handles.get(device);
            if (handle == null) {
                handle = new UsbDeviceHandle(this, usbManager, device);
                if (handle.connection == null) {
                    return null;
                }
                handles.put(device, handle);
                synchronized (connectedDevices) {
                    if (!connectedDevices.contains(device)) {
                        connectedDevices.add(device);
                    }
                }
            }
            return handle;
        }
    }

    /** Runs the connect path for an attached, permitted device (the service's UsbAttachTask). */
    public void connect(UsbDevice device) {
        if (closed) {
            return;
        }
        final boolean createNew;
        final UsbDeviceHandle handle;
        synchronized (handles) {
            createNew = !handles.containsKey(device);
            handle = openDevice(device);
        }
        if (handle != null) {
            synchronized (callbackLock) {
                listener.onConnect(device, handle, createNew);
            }
            if (createNew) {
                ((USBCameraService) listener.service).sendStatusBroadcast(35);
            }
        }
    }

    /** Called by UsbDeviceHandle.close for a handle this list opened. */
    void removeHandle(UsbDeviceHandle handle) {
        synchronized (handles) {
            if (handles.get(handle.device) == handle) {
                handles.remove(handle.device);
            }
        }
        synchronized (connectedDevices) {
            connectedDevices.remove(handle.device);
        }
    }

    /** Takes a device that went away off the lists, closes its handle and, when it had been
     *  reported attached, tells the listener. */
    public void deviceDetached(UsbDevice device) {
        final boolean known;
        synchronized (seenDevices) {
            known = seenDevices.remove(device);
        }
        synchronized (allDevices) {
            allDevices.remove(device);
        }
        synchronized (usbDevices) {
            usbDevices.remove(device);
        }
        final UsbDeviceHandle handle = getHandle(device);
        if (handle != null) {
            handle.close();
        }
        if (known && !closed) {
            mainHandler.post(new DeviceTask(this, device, 3));
        }
    }

    /** Stops polling (closed = true), closes every handle and unregisters the receivers. */
    public void release() {
        if (closed) {
            return;
        }
        closed = true;
        pollHandler.removeCallbacks(pollTask);
        pollHandler.getLooper().quitSafely();
        context.unregisterReceiver(receiver);
        final ArrayList<UsbDeviceHandle> open;
        synchronized (handles) {
            open = new ArrayList<>(handles.values());
        }
        for (UsbDeviceHandle handle : open) {
            handle.close();
        }
        synchronized (seenDevices) {
            seenDevices.clear();
        }
        synchronized (usbDevices) {
            usbDevices.clear();
        }
        synchronized (allDevices) {
            allDevices.clear();
        }
    }
}
