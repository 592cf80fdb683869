package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gallalio.android.usbcamera.TestSupport.startService;
import static com.gallalio.android.usbcamera.TestSupport.mainScreen;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallalio.android.usbcamerapro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The program start: the launcher's activity with the service it starts, and the licence check it runs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<USBCameraService> service;
    private ActivityController<MainActivity> activity;

    /** The service already running (as after a USB attach or boot), its binder offered to bindService. */
    private USBCameraService runningService() {
        service = startService();
        return service.get();
    }

    /** The activity and the service end here, so none of their receivers or threads reach the next test. */
    @After
    public void tearDown() {
        if (activity != null) activity.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    @Test
    public void launcherActivityRefusedByTheLicenceToastsThePolicyCodeAndFinishes() {
        runningService();
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // The licence result comes on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.licensing_error) + " P:"));
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void serviceStatusReachesTheBoundActivityBeforeTheRefusal() {
        final USBCameraService running = runningService();
        activity = mainScreen();
        final MainActivity main = activity.get();
        assertSame(running, main.cameraService);

        running.sendStatusBroadcast(15);
        LocalBroadcastManager.getInstance(app).executePendingBroadcasts();
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewMotionDetection).getVisibility());
    }
}
