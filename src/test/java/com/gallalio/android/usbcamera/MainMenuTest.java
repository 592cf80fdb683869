/*
 * Checks two items of the main screen's camera menu against the live virtual camera. openCamera
 * starts the service, attaches the virtual USB camera, polls until the camera is open and has a
 * current size, and only then builds the main screen, so the menu acts on a running stream. The
 * format test chooses the YUY2 1280-wide entry in the dialog's size list, confirms, and waits for
 * the camera to reopen at 1280x720 in YUY2, where it started in MJPEG. The safe-removal test
 * confirms the warning and waits until the camera is closed.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gallalio.android.usbcamera.TestSupport.mainScreen;
import static com.gallalio.android.usbcamera.TestSupport.menuItem;
import static com.gallalio.android.usbcamera.TestSupport.runUntil;
import static com.gallalio.android.usbcamera.TestSupport.startService;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.USBVideo.VirtualUsbCamera;
import com.gallalio.android.usbcamerapro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's camera menu: the video format dialog and safely remove, on the open virtual
 *  camera, picked as the user picks them. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Held in fields so that tearDown can end whatever a test started; they stay null if the test
     * failed before creating them.
     */
    private ServiceController<USBCameraService> service;
    private ActivityController<MainActivity> activity;

    @After
    public void tearDown() {
        // The activity is ended before the service it is connected to.
        if (activity != null) activity.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    private MainActivity openCamera() throws Exception {
        service = startService();
        VirtualUsbCamera.attach();
        // The size check is part of the wait because the format test reads the current size right
        // after this returns.
        runUntil(() -> service.get().isCameraOpened() && service.get().uvcCamera.getCurrentSize() != null);
        activity = mainScreen();
        return activity.get();
    }

    @Test
    public void formatDialogReopensTheCameraAtThePickedFormatAndSize() throws Exception {
        final MainActivity main = openCamera();
        final Size before = service.get().uvcCamera.getCurrentSize();
        // onOptionsItemSelected returns true only when the activity handled the item, and it opens
        // the format dialog.
        assertTrue(main.onOptionsItemSelected(menuItem(main, R.string.video_format)));
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        final VideoFormatView view = (VideoFormatView) shadowOf(dialog).getView();
        // Stays -1 if no entry matches; when several entries match, the last one wins.
        int picked = -1;
        for (int i = 0; i < view.sizes.size(); i++)
            if (view.sizes.get(i).format == UVCCamera.yuy2Format && view.sizes.get(i).width == 1280) picked = i;
        view.sizeSpinner.setSelection(picked);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The null check covers the moment between closing and reopening; both the camera's
        // current size and the service's video width have to reach 1280.
        runUntil(() -> service.get().uvcCamera != null && service.get().uvcCamera.getCurrentSize().width == 1280
                && service.get().getVideoWidth() == 1280);
        assertEquals(720, service.get().uvcCamera.getCurrentSize().height);
        // Picked over the camera's MJPEG format, which has this size too.
        assertEquals(UVCCamera.mjpegFormat, before.format);
        assertEquals(UVCCamera.yuy2Format, service.get().uvcCamera.getCurrentSize().format);
    }

    @Test
    public void safelyRemoveClosesTheCamera() throws Exception {
        final MainActivity main = openCamera();
        assertTrue(main.onOptionsItemSelected(menuItem(main, R.string.safely_remove)));
        final AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        // Confirming the warning starts the removal; the camera closes asynchronously, hence the
        // wait below.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        runUntil(() -> !service.get().isCameraOpened());
        // Confirming the warning leaves the remove_device_warning_shown flag false.
        assertFalse(main.preferences.getBoolean("remove_device_warning_shown", false));
    }
}
