/*
 * Starts USBCameraService before each test and collects its local status broadcasts. Each test
 * attaches a virtual capture device, waits on status codes and preview frames with runUntil, and
 * reads the frame size either from the fps status text or from a decoded snapshot file. The
 * EasyCap test also opens the main screen to change the video standard.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gallalio.android.usbcamera.TestSupport.mainScreen;
import static com.gallalio.android.usbcamera.TestSupport.menuItem;
import static com.gallalio.android.usbcamera.TestSupport.runUntil;
import static com.gallalio.android.usbcamera.TestSupport.startService;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.view.MenuItem;
import android.view.Surface;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallalio.android.EasyCap.VirtualEasyCap;
import com.gallalio.android.USBVideo.VirtualSuperCamera;
import com.gallalio.android.usbcamerapro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * The capture devices that are no UVC camera, plugged in while the service runs: a SuperCamera
 * (vendor class, USBVideo's SuperCamera driver) and an EasyCap grabber, which takes its firmware,
 * comes back under its capture id and is opened through the EasyCap driver; its settings dialog on
 * the main screen changes its video standard. The frames' size is seen in a snapshot of them.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureDevicesTest {
    /**
     * The extra key under which each status broadcast carries its int code; the fps text is read
     * from this key with "_fps_ex" appended.
     */
    private static final String STATUS = "com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets the stream in hasStatus iterate while the receiver keeps adding
     * intents.
     */
    private final List<Intent> statuses = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            statuses.add(intent);
        }
    };
    private ServiceController<USBCameraService> service;
    private ActivityController<MainActivity> activity;

    @Before
    public void setUp() {
        // Shared storage as on a device with legacy storage: snapshots go to the USBCamera folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The filter's action is the package name, which is the action the service's status
        // broadcasts use.
        LocalBroadcastManager.getInstance(app).registerReceiver(statusReceiver, new IntentFilter(app.getPackageName()));
        service = startService();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(statusReceiver);
        // Only the settings test creates an activity, so it may be null here.
        if (activity != null) activity.pause().stop().destroy();
        service.destroy();
    }

    private boolean hasStatus(int code) {
        // -1 is the default for a missing extra, so intents without a code never match.
        return statuses.stream().anyMatch(i -> i.getIntExtra(STATUS, -1) == code);
    }

    /** The UI side: a preview surface given to the service; the number of frames drawn on it. */
    private AtomicInteger preview() {
        final SurfaceTexture texture = new SurfaceTexture(0);
        final AtomicInteger frames = new AtomicInteger();
        texture.setOnFrameAvailableListener(t -> frames.incrementAndGet());
        // Frames reach the texture only after the service has the surface, so the counter counts
        // real preview output.
        service.get().setPreviewSurface(new Surface(texture));
        return frames;
    }

    private List<Intent> scans() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).collect(Collectors.toList());
    }

    /** Takes a snapshot as the menu's snapshot item does; the width and height of the saved picture. */
    private int[] snapshotSize() throws Exception {
        // Recording the count first means index before points at the scan this snapshot causes,
        // not an earlier one.
        final int before = scans().size();
        service.get().takeSnapshot();
        runUntil(() -> scans().size() > before);
        // The data uri of the media-scan intent holds the saved file's path, and ImageIO decodes
        // it on the JVM to read its size.
        final BufferedImage picture = ImageIO.read(new File(scans().get(before).getData().getPath()));
        return new int[] {picture.getWidth(), picture.getHeight()};
    }

    @Test
    public void superCameraPreviewsAtItsSize() throws Exception {
        VirtualSuperCamera.attach();
        runUntil(() -> hasStatus(18));
        assertEquals(VirtualSuperCamera.device(), service.get().superCamera.getDevice());
        service.get().addClient(1);
        final AtomicInteger frames = preview();
        // Both conditions must hold, so the fps status is read only after preview frames have
        // arrived.
        runUntil(() -> frames.get() > 3 && hasStatus(21));
        final Intent fps = statuses.stream().filter(i -> i.getIntExtra(STATUS, -1) == 21).findFirst().get();
        // The fps text reports the stream format and size, MJPG at 1280x720.
        assertEquals("MJPG 1280x720", fps.getStringExtra(STATUS + "_fps_ex"));
    }

    @Test
    public void easyCapTakesItsFirmwareThenPreviewsNtsc() throws Exception {
        VirtualEasyCap.attach();
        runUntil(() -> hasStatus(18));
        // After taking its firmware the grabber is expected to be open under its capture product
        // id.
        assertEquals(VirtualEasyCap.CAPTURE_PRODUCT_ID, service.get().easyCap.getUsbDevice().getProductId());
        final AtomicInteger frames = preview();
        runUntil(() -> frames.get() > 3);
        // The default standard, NTSC, gives 720x480 frames.
        assertArrayEquals(new int[] {720, 480}, snapshotSize());
    }

    @Test
    public void palInTheEasyCapSettingsReopensTheGrabberAtItsSize() throws Exception {
        VirtualEasyCap.attach();
        runUntil(() -> hasStatus(18));
        activity = mainScreen();
        final MainActivity main = activity.get();
        final MenuItem settings = menuItem(main, R.string.easycap_settings);
        assertTrue(settings.isVisible());
        assertTrue(main.onOptionsItemSelected(settings));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        final Spinner standard = dialog.findViewById(R.id.sp_standard);
        // Index 1 is the item after NTSC, and the 720x576 snapshot below shows it is PAL.
        assertEquals("NTSC", standard.getSelectedItem());
        standard.setSelection(1);
        // Clearing the list drops the 18 from the first open, so the wait below needs a fresh
        // close and reopen.
        statuses.clear();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closed (19) and opened again (18) in the new standard.
        runUntil(() -> hasStatus(19) && hasStatus(18));
        assertArrayEquals(new int[] {720, 576}, snapshotSize());
    }
}
