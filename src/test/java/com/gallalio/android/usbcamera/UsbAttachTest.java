package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gallalio.android.usbcamera.TestSupport.runUntil;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallalio.android.USBVideo.VirtualUsbCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plugging in the virtual USB camera goes through the manifest's attach activity
 * (UsbIntentReceiver, background-only start), the service's USB monitor and UsbAttachTask to an
 * open UVCCamera whose frames reach the preview surface; the status broadcasts carry the frame
 * size and rate; unplugging it closes the camera and ends the preview.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbAttachTest {
    private static final String STATUS = "com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status";

    private Application app;
    private ServiceController<USBCameraService> controller;
    private final List<Intent> statuses = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            statuses.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_background_only", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LocalBroadcastManager.getInstance(app).registerReceiver(statusReceiver, new IntentFilter(app.getPackageName()));
    }

    /** The system's attach intent to the manifest's attach activity; the service it starts, or null. */
    private USBCameraService plugIn(UsbDevice device) {
        Robolectric.buildActivity(UsbIntentReceiver.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)).create();
        final Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return null;
        }
        controller = Robolectric.buildService(USBCameraService.class, started).create().startCommand(0, 1);
        return controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(statusReceiver);
        if (controller != null) {
            controller.destroy();
        }
    }

    private boolean hasStatus(int code) {
        return statuses.stream().anyMatch(i -> i.getIntExtra(STATUS, -1) == code);
    }

    @Test
    public void attachedCameraPreviewsAndDetachCloses() throws Exception {
        final UsbDevice camera = VirtualUsbCamera.attach();
        final USBCameraService service = plugIn(camera);
        assertNotNull(service);
        // The UI side: a bound client showing the preview on a surface of its own.
        service.addClient(1);
        final SurfaceTexture texture = new SurfaceTexture(0);
        final AtomicInteger previewFrames = new AtomicInteger();
        texture.setOnFrameAvailableListener(t -> previewFrames.incrementAndGet());
        runUntil(() -> hasStatus(18));
        assertTrue(service.isCameraOpened());
        assertEquals(camera, service.uvcCamera.getUsbDevice());
        service.setPreviewSurface(new Surface(texture));

        runUntil(() -> previewFrames.get() > 3 && hasStatus(21));
        final Intent fps = statuses.stream().filter(i -> i.getIntExtra(STATUS, -1) == 21).findFirst().get();
        assertTrue(fps.getFloatExtra(STATUS + "_fps", 0f) > 0f);
        // The camera's default mode: MJPEG ("MJPG") at 640x480.
        final String mode = fps.getStringExtra(STATUS + "_fps_ex");
        assertTrue(mode, mode.startsWith("MJPG") && mode.endsWith(" 640x480"));

        VirtualUsbCamera.detach();
        // Closed by the detach broadcast (22) or, when the stream notices the unplug first, by the
        // camera error that closes it (19).
        runUntil(() -> hasStatus(22) || hasStatus(19));
        assertFalse(service.isCameraOpened());
        final int afterClose = previewFrames.get();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(afterClose, previewFrames.get());
    }

    /** An unplug closes the camera twice at once (the detach on the main thread, the stream's
     *  error on the camera thread): replugged again and again, the service never crashes. */
    @Test
    public void replugClosesTheCameraOnce() throws Exception {
        final AtomicReference<Throwable> crash = new AtomicReference<>();
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            controller = TestSupport.startService();
            for (int i = 0; i < 25 && crash.get() == null; i++) {
                VirtualUsbCamera.attach();
                runUntil(() -> controller.get().isCameraOpened() && controller.get().wakeLock.isHeld());
                VirtualUsbCamera.detach();
                runUntil(() -> !controller.get().isCameraOpened());
                for (int k = 0; k < 2; k++) {
                    Thread.sleep(120);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            assertNull(crash.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void nonVideoDeviceIsRefused() throws Exception {
        final USBCameraService service = plugIn(VirtualUsbCamera.attach());
        runUntil(() -> hasStatus(18));
        final UsbDevice storage = VirtualUsbCamera.massStorageDevice();
        final ShadowUsbManager usb = Shadow.extract(app.getSystemService(UsbManager.class));
        usb.addOrUpdateUsbDevice(storage, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, storage));
        // The attach activity starts nothing for it, and the running service's monitor lists but
        // does not offer or open it: the camera stays the open device.
        assertNull(plugIn(storage));
        runUntil(() -> service.usbMonitor.allDevices.contains(storage));
        assertFalse(service.usbMonitor.getSupportedDevices().contains(storage));
        assertNull(service.usbMonitor.getHandle(storage));
        assertEquals(VirtualUsbCamera.device(), service.uvcCamera.getUsbDevice());
    }
}
