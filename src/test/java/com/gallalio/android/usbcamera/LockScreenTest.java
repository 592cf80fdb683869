/*
 * Checks the lock-screen preview end to end under Robolectric. setUp installs PlatformEncoders,
 * reports no network, turns display_on_lockscreen on, allows overlays, locks the keyguard and
 * makes legacy external storage writable. tearDown stops any activity still running and destroys
 * the service. The test opens a virtual camera through the service, sends ACTION_SCREEN_ON, builds
 * LockScreenActivity from the intent the app started, and waits for it to bind the same service.
 * It then takes a snapshot, locates the file through the path quoted in the toast, and toggles
 * recording twice. Finally it switches the preference off while the activity is paused and checks
 * that the next resume finishes it.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gallalio.android.usbcamera.TestSupport.runUntil;
import static com.gallalio.android.usbcamera.TestSupport.startService;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.gallalio.android.PlatformEncoders;
import com.gallalio.android.USBVideo.VirtualUsbCamera;
import com.gallalio.android.usbcamerapro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The lock-screen preview: with "display_on_lockscreen" on, the screen turning on over the
 * keyguard while the camera is open brings up LockScreenActivity, which binds the service, follows
 * its status and whose buttons take a snapshot and start recording.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<USBCameraService> service;
    private ActivityController<LockScreenActivity> activity;

    @Before
    public void setUp() {
        PlatformEncoders.install();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("display_on_lockscreen", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        // With the keyguard locked, turning the screen on counts as turning it on over the lock
        // screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // Shared storage as on a device with legacy storage: snapshots go to the USBCamera folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // activity is null when the test has already shut the screen down itself.
        if (activity != null) activity.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    @Test
    public void screenOnShowsTheLockScreenWhoseButtonsSnapshotAndRecord() throws Exception {
        service = startService();
        final USBCameraService running = service.get();
        VirtualUsbCamera.attach();
        runUntil(running::isCameraOpened);

        // The broadcast is delivered when the looper idles, and the app's reply shows up as a
        // recorded activity start.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the start without launching anything, so the activity is built by
        // hand from that same intent.
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());
        activity = Robolectric.buildActivity(LockScreenActivity.class, started).setup();
        final LockScreenActivity lock = activity.get();
        // Binding completes asynchronously, so cameraService is polled until the connection
        // arrives.
        runUntil(() -> lock.cameraService != null);
        assertSame(running, lock.cameraService);

        lock.findViewById(R.id.floating_action_snapshot).performClick();
        // The toast that reports the saved photo names an IPC_ file, so the test waits until the
        // latest toast mentions one.
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("IPC_"));
        final String saved = ShadowToast.getTextOfLatestToast();
        // The path is the text between the first and the last double quote of the toast.
        final File photo = new File(saved.substring(saved.indexOf('"') + 1, saved.lastIndexOf('"')));
        // The photo must sit directly in the folder that ensureSaveDir returns.
        assertEquals(SettingsActivity.ensureSaveDir(), photo.getParent());
        assertTrue(photo.length() > 0);

        // The record button waits, disabled, for the service's status: 0 shows REC, 1 hides it.
        final View record = lock.findViewById(R.id.floating_action_record);
        final View label = lock.findViewById(R.id.textViewRecording);
        record.performClick();
        // The button is disabled right after the click, before any status has come back.
        assertFalse(record.isEnabled());
        runUntil(() -> label.getVisibility() == View.VISIBLE);
        assertTrue(running.isRecording());
        // The button is enabled again once the status has arrived.
        assertTrue(record.isEnabled());
        record.performClick();
        runUntil(() -> label.getVisibility() == View.GONE);
        assertFalse(running.isRecording());

        // Turned off while the lock screen is paused: the next resume finishes it without binding,
        // and the pause after it has nothing to unbind.
        activity.pause();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("display_on_lockscreen", false).commit();
        // unbindService now throws for a connection that is not bound, so an unbind on the next
        // pause would fail the test.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        activity.resume();
        // The resume sees the preference switched off and finishes the activity without binding
        // again.
        assertTrue(lock.isFinishing());
        activity.pause().stop().destroy();
        // Clearing the field keeps tearDown from destroying the activity a second time.
        activity = null;
    }
}
