package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gallalio.android.usbcamera.TestSupport.runUntil;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallalio.android.PlatformEncoders;
import com.gallalio.android.USBVideo.VirtualUsbCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Recording, snapshots and motion detection of the connected virtual camera, entered where the app
 * enters them: a media button (RemoteMediaButtonReceiver to the service's CameraReceiver), the
 * record menu item's service call, and the auto_motion_detect_after_connected setting. The device
 * keeps legacy external storage, so the files go into the storage folder (USBCamera); its H.264
 * and AAC encoders are PlatformEncoders.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static final String STATUS = "com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<USBCameraService> controller;
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    /** The recording time text the screen shows at each timer tick (status 23). */
    private final List<String> ticks = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int code = intent.getIntExtra(STATUS, -1);
            statuses.add(code);
            if (code == 23) ticks.add(controller.get().getRecordingTimeText());
        }
    };

    @Before
    public void setUp() {
        PlatformEncoders.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The folder's path is fixed when the app's classes load: files of earlier tests go.
        delete(new File(SettingsActivity.appDirPath));
        LocalBroadcastManager.getInstance(app).registerReceiver(statusReceiver, new IntentFilter(app.getPackageName()));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(statusReceiver);
        if (controller != null) controller.destroy();
    }

    /** The service started and the camera plugged in, until it is open (status 18). */
    private USBCameraService startWithCamera() throws Exception {
        controller = Robolectric.buildService(USBCameraService.class, new Intent(app, USBCameraService.class)).create().startCommand(0, 1);
        VirtualUsbCamera.attach();
        runUntil(() -> statuses.contains(18));
        return controller.get();
    }

    /** A press and release of a headset's media button, as the system broadcasts it. */
    private void pressMediaButton() {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
    }

    /** The file of the first MEDIA_SCANNER_SCAN_FILE broadcast, or null. */
    private File scannedFile() {
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) return new File(intent.getData().getPath());
        return null;
    }

    private static void delete(File file) {
        final File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    private static File[] files(File folder, String pattern) {
        final File[] found = folder.listFiles((dir, name) -> name.matches(pattern));
        return found != null ? found : new File[0];
    }

    @Test
    public void mediaButtonStartsRecordingAndTheRecordItemStopsIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("media_button_control", "1").commit();
        final USBCameraService service = startWithCamera();
        statuses.clear();
        pressMediaButton();
        runUntil(() -> statuses.contains(0));
        assertTrue(service.isRecording());
        // The timer ticks each second; the screen shows the elapsed time.
        runUntil(() -> ticks.size() >= 2);
        assertTrue(ticks.get(0), ticks.get(0).matches("00:00:0[1-9] REC"));
        assertTrue(ticks.get(1), ticks.get(1).matches("00:00:\\d\\d REC") && ticks.get(1).compareTo(ticks.get(0)) >= 0);

        // The record menu item (MainActivity.toggleRecording) ends it.
        statuses.clear();
        service.toggleRecording(false);
        runUntil(() -> statuses.contains(1));
        assertFalse(service.isRecording());
        final File[] recordings = files(new File(SettingsActivity.appDirPath), "IPS_\\d{8}_\\d{6}\\.mp4");
        assertEquals(1, recordings.length);
        // Robolectric's MediaMuxer writes the encoded samples as they come, not an MP4 container:
        // the app's part is the file, its name and place, and that the encoders' output reaches it.
        assertTrue(recordings[0].length() > 0);
        runUntil(() -> ShadowMediaScannerConnection.getSavedPaths().contains(recordings[0].getPath()));
    }

    @Test
    public void mediaButtonTakesASnapshot() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("media_button_control", "2").commit();
        final USBCameraService service = startWithCamera();
        pressMediaButton();
        // Once written, the photo is handed to the media scanner.
        runUntil(() -> scannedFile() != null);
        final File photo = scannedFile();
        assertEquals(new File(SettingsActivity.appDirPath), photo.getParentFile());
        assertTrue(photo.getName(), photo.getName().matches("IPC_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        final BufferedImage image = ImageIO.read(photo);
        assertNotNull(image);
        assertEquals(service.getVideoWidth(), image.getWidth());
        assertEquals(service.getVideoHeight(), image.getHeight());
        assertFalse(service.isRecording());
    }

    @Test
    public void motionOfThePictureRecordsAClipIntoTheMotionFolder() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_motion_detect_after_connected", true).commit();
        final USBCameraService service = startWithCamera();
        runUntil(() -> statuses.contains(17));
        // Armed 3 s later; the virtual camera's moving pattern is motion.
        runUntil(() -> statuses.contains(15));
        runUntil(() -> statuses.contains(0));
        assertTrue(service.isRecording());
        assertEquals(2, service.getMotionStatus());
        assertEquals(1, files(new File(SettingsActivity.appDirPath, "MD"), "IPS_\\d{8}_\\d{6}\\.mp4").length);
    }
}
