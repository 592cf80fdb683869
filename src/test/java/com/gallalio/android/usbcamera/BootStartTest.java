/*
 * Drives the boot broadcast through the app under Robolectric. It first boots with the default
 * preferences and checks that nothing is scheduled or started. It then boots with the switch on
 * and a one-second delay, runs the scheduled BootDelayService job by hand, and checks that
 * USBCameraService starts only after that service is destroyed.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gallalio.android.usbcamera.TestSupport.runUntil;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The device's boot: with "start service on boot" on, the camera service starts after the start-up delay. */
@RunWith(RobolectricTestRunner.class)
public class BootStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);

    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the app's receiver before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsTheServiceAfterTheDelayOnlyWithTheSwitchOn() throws InterruptedException {
        // With default preferences the switch is off, so no job is pending and no service is
        // started.
        boot();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());

        // commit writes the preferences synchronously, so the next boot already sees them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_service_on_boot", true).putString("startup_delay", "1").commit();
        boot();
        // The job scheduled by the second boot must target BootDelayService.
        final JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(BootDelayService.class.getName(), job.getService().getClassName());
        // The system runs the job, and destroys the service once it reports the job finished.
        final ServiceController<BootDelayService> controller = Robolectric.buildService(BootDelayService.class).create();
        final long start = System.nanoTime();
        // The job parameters are passed as null, so the service must not depend on them.
        controller.get().onStartJob(null);
        runUntil(() -> shadowOf(controller.get()).getIsJobFinished());
        // 1_000_000_000 ns is one second, which matches the "1" stored as startup_delay.
        assertTrue(System.nanoTime() - start >= 1_000_000_000L);
        // The camera service has not started by the time the job reports finished.
        assertNull(shadowOf(app).getNextStartedService());
        controller.destroy();
        // The start is triggered by the destroy and is posted to the main looper, so the looper
        // must run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(USBCameraService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
