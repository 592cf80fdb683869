/*
 * Checks the floating preview window end to end under Robolectric. setUp reports no active network
 * and allows overlays, and tearDown destroys the service if one was started. The test starts the
 * service, attaches a virtual camera and waits for it to open, then leaves the main screen through
 * the exit dialog's neutral button. It then checks that the service's previewWindow is added to
 * the shadow WindowManager and bound to that same service, that status 0 shows the recording
 * label, and that the close button removes the window and starts MainActivity.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNull;
import static com.gallalio.android.usbcamera.TestSupport.mainScreen;
import static com.gallalio.android.usbcamera.TestSupport.runUntil;
import static com.gallalio.android.usbcamera.TestSupport.startService;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.gallalio.android.FloatWindow.FloatingLayout;
import com.gallalio.android.USBVideo.VirtualUsbCamera;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The floating preview window: leaving the main screen with the exit dialog's "keep running"
 * choice keeps the service and shows R.layout.floating_window in the WindowManager; the window
 * binds the service, follows its status broadcasts and its close button removes it and opens the
 * main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<USBCameraService> service;

    @Before
    public void setUp() {
        // Passing null makes ConnectivityManager report no active network for the whole test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Drawing over other apps needs this permission on Android, so it is reported as granted
        // before the window is added.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // The controller is null when the test failed before startService returned.
        if (service != null) service.destroy();
    }

    @Test
    public void keepRunningOnExitShowsTheWindowThatFollowsTheServiceAndClosesToMain() throws Exception {
        service = startService();
        final USBCameraService running = service.get();
        VirtualUsbCamera.attach();
        // The service opens the attached camera by itself, before any screen exists.
        runUntil(running::isCameraOpened);
        final ActivityController<MainActivity> activity = mainScreen();

        // Back on the main screen asks; "keep running" leaves it without stopping the service.
        activity.get().onBackPressed();
        // onBackPressed shows a dialog instead of finishing, so the latest dialog is the exit
        // dialog.
        final AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The click's work is posted to the main looper, so it must run before finishing can be
        // seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.get().isFinishing());
        activity.pause().stop().destroy();
        // No stopService call was recorded, which shows the service outlived the screen.
        assertNull(shadowOf(app).getNextStoppedService());
        // The window appears some time after the activity goes, so poll until it is both created
        // and attached.
        runUntil(() -> running.previewWindow != null && running.previewWindow.isAttachedToWindow());

        final FloatingLayout window = running.previewWindow;
        // The shadow records every view added through this WindowManager, which lets the test look
        // the window up.
        final ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        assertTrue(windowManager.getViews().contains(window));
        assertTrue(window.isAttachedToWindow());
        // Binding completes asynchronously, and cameraService stays null until the connection is
        // delivered.
        runUntil(() -> window.cameraService != null);
        assertSame(running, window.cameraService);

        // Status 0 (recording started) shows the REC label.
        assertEquals(View.GONE, window.findViewById(R.id.textViewRecording).getVisibility());
        // The broadcast reaches the window only after the main looper runs, hence the idle on the
        // next line.
        running.sendStatusBroadcast(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, window.findViewById(R.id.textViewRecording).getVisibility());

        window.findViewById(R.id.viewClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(windowManager.getViews().contains(window));
        assertFalse(window.isAttachedToWindow());
        // getNextStartedActivity pops the oldest recorded start, which here is the one made by the
        // close button.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
