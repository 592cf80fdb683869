package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallalio.android.usbcamerapro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The program start: MainActivity with the service it starts, and the licence check it runs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The service already running (as after a USB attach or boot), its binder offered to bindService. */
    private USBCameraService runningService() {
        final Intent intent = new Intent(app, USBCameraService.class);
        final USBCameraService service = Robolectric.buildService(USBCameraService.class, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        return service;
    }

    @Test
    public void refusedLicenceToastsThePolicyCodeAndFinishes() {
        runningService();
        // visible() runs the main looper, which delivers the licence result.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.licensing_error) + " P:"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serviceStatusReachesTheBoundActivityBeforeTheRefusal() {
        final USBCameraService service = runningService();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // Task by task until the connection arrives; the refusal, posted behind it, is still pending.
        for (int i = 0; i < 20 && activity.cameraService == null; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertSame(service, activity.cameraService);
        assertFalse(activity.isFinishing());

        service.sendStatusBroadcast(15);
        LocalBroadcastManager.getInstance(app).executePendingBroadcasts();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewMotionDetection).getVisibility());
    }
}
