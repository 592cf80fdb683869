package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gallalio.android.usbcamera.TestSupport.runUntil;
import static com.gallalio.android.usbcamera.TestSupport.startService;
import static com.gallalio.android.usbcamera.TestSupport.mainScreen;
import static com.gallalio.android.usbcamera.TestSupport.menuItem;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallalio.android.USBVideo.VirtualUsbCamera;
import com.gallalio.android.usbcamerapro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The main screen's device picker (options item "select": UsbDeviceDialog, UsbDeviceAdapter,
 *  DeviceDialogClickListener) lists the attached camera, and picking it has the service close the
 *  open camera and open the picked one. The service opens an attached camera by itself, so the
 *  pick is seen by its close (status 19) and the new open (18). */
@RunWith(RobolectricTestRunner.class)
public class DevicePickerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            statuses.add(intent.getIntExtra("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status", -1));
        }
    };
    private ServiceController<USBCameraService> service;
    private ActivityController<MainActivity> activity;

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(statusReceiver);
        if (activity != null) activity.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    @Test
    public void pickedCameraIsOpened() throws Exception {
        LocalBroadcastManager.getInstance(app).registerReceiver(statusReceiver, new IntentFilter(app.getPackageName()));
        service = startService();
        // The binding is delivered within bindService, so the picker's fragment transaction is
        // queued ahead of the licence refusal (posted by the first task run) and shows in time.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        final UsbDevice camera = VirtualUsbCamera.attach();
        runUntil(() -> statuses.contains(18));

        activity = mainScreen();
        final MainActivity main = activity.get();
        final MenuItem select = menuItem(main, R.string.select);
        assertTrue(select.isEnabled());
        assertTrue(main.onOptionsItemSelected(select));
        for (int i = 0; i < 20 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        final AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.select), shadowOf(picker).getTitle().toString());
        final ListAdapter rows = picker.getListView().getAdapter();
        assertEquals(1, rows.getCount());
        assertEquals(camera, rows.getItem(0));

        statuses.clear();
        shadowOf(picker).clickOnItem(0);
        assertFalse(picker.isShowing());
        // Closed (19), then opened again (18) on the picked device.
        runUntil(() -> statuses.contains(19) && statuses.lastIndexOf(18) > statuses.indexOf(19));
        assertTrue(service.get().isCameraOpened());
        assertEquals(camera, service.get().uvcCamera.getUsbDevice());
    }
}
