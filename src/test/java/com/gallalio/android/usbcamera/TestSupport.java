package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests do as the user and the system do: wait while the app works, tap a setting. */
final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper, its clock following the wall clock, until done holds (up to two
     *  minutes; the work runs on other threads too). */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        final long end = System.nanoTime() + Duration.ofMinutes(2).toNanos();
        long last = System.nanoTime();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
            final long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }

    /** A TCP port free on this machine, for a server the test starts. */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** The service started as the app starts it, its binder offered to the app's bindService. */
    static ServiceController<USBCameraService> startService() {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(app, USBCameraService.class);
        final ServiceController<USBCameraService> service = Robolectric.buildService(USBCameraService.class, intent).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
        return service;
    }

    /** Taps the row of key in the fragment's preference list, as the user does. */
    static void tap(PreferenceFragmentCompat fragment, String key) {
        final ListView list = fragment.mList;
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps the verify row key and returns the message of the result alert that follows the
     *  progress dialog. */
    static String verify(PreferenceFragmentCompat fragment, String key) throws InterruptedException {
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(fragment, key);
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The options menu as the activity builds and prepares it: its item titled title, as shown. */
    static MenuItem menuItem(MainActivity main, int title) {
        final Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (main.getString(title).contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        throw new AssertionError("no menu item " + main.getString(title));
    }

    /** The main screen on the service, task by task until it is connected; the licence refusal
     *  is still pending. */
    static ActivityController<MainActivity> mainScreen() {
        final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        for (int i = 0; i < 20 && activity.get().cameraService == null; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(activity.get().isFinishing());
        return activity;
    }

    static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
