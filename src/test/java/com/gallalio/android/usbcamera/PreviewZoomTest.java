package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.gallalio.android.usbcamera.TestSupport.runUntil;
import static com.gallalio.android.usbcamera.TestSupport.startService;
import static com.gallalio.android.usbcamera.TestSupport.mainScreen;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.USBVideo.VirtualUsbCamera;
import com.gallalio.android.usbcamerapro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The preview of the open camera on the main screen: a pinch on the full-screen touch layer zooms
 *  the ZoomableTextureView (PreviewTouchListener mode 1, ZoomGestureListener kind 2), and a tap
 *  hides the controls (MainActivity.toggleControls; the panels fade out, then go). */
@RunWith(RobolectricTestRunner.class)
public class PreviewZoomTest {
    private ServiceController<USBCameraService> service;
    private ActivityController<MainActivity> activity;

    @After
    public void tearDown() {
        if (activity != null) activity.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    /** A touch screen event of one or two fingers at (x, y) pairs, at Robolectric's clock. */
    private static MotionEvent touch(long downTime, int action, float... xy) {
        final MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = coords[i].size = 1;
        }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers.length, pointers, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void pinchZoomsThePreviewAndATapHidesTheControls() throws Exception {
        service = startService();
        VirtualUsbCamera.attach();
        runUntil(() -> service.get().isCameraOpened());

        activity = mainScreen();
        final MainActivity main = activity.get();

        // Two fingers 200 px apart spread to 600 px on the touch layer over the preview.
        final View layer = main.volumeView;
        final ZoomableTextureView preview = main.zoomTextureView;
        final int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final long pinch = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(touch(pinch, MotionEvent.ACTION_DOWN, 200, 400));
        layer.dispatchTouchEvent(touch(pinch, MotionEvent.ACTION_POINTER_DOWN | second, 200, 400, 400, 400));
        for (int d = 50; d <= 200; d += 50)
            layer.dispatchTouchEvent(touch(pinch, MotionEvent.ACTION_MOVE, 200 - d, 400, 400 + d, 400));
        layer.dispatchTouchEvent(touch(pinch, MotionEvent.ACTION_POINTER_UP | second, 0, 400, 600, 400));
        layer.dispatchTouchEvent(touch(pinch, MotionEvent.ACTION_UP, 0, 400));
        // The scale gesture begins at 300 px, past the span slop: the zoom follows the fingers to 600 px.
        assertEquals(2f, preview.zoom, 1e-3);
        assertEquals(preview.zoom, preview.scale, 1e-6);

        // Zoomed in, two fingers down, the first lifts and the other drags 10 px: the view pans 10 px.
        final float panned = preview.translateX;
        final long pan = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(touch(pan, MotionEvent.ACTION_DOWN, 100, 400));
        layer.dispatchTouchEvent(touch(pan, MotionEvent.ACTION_POINTER_DOWN | second, 100, 400, 500, 400));
        layer.dispatchTouchEvent(touch(pan, MotionEvent.ACTION_POINTER_UP, 100, 400, 500, 400));
        layer.dispatchTouchEvent(touch(pan, MotionEvent.ACTION_MOVE, 510, 400));
        layer.dispatchTouchEvent(touch(pan, MotionEvent.ACTION_UP, 510, 400));
        assertEquals(panned + 10, preview.translateX, 1e-3);

        assertEquals(View.VISIBLE, main.findViewById(R.id.statusBar).getVisibility());
        final long tap = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(touch(tap, MotionEvent.ACTION_DOWN, 300, 500));
        layer.dispatchTouchEvent(touch(tap, MotionEvent.ACTION_UP, 300, 500));
        assertTrue(main.controlsHidden);
        assertFalse(main.isFinishing());

        // The fades start once the window is attached: it is shown and the looper runs, so the
        // licence refusal comes now as well; the panels are gone when the fades end.
        activity.visible();
        assertTrue(main.isFinishing());
        assertEquals(View.GONE, main.findViewById(R.id.statusBar).getVisibility());
        assertEquals(View.GONE, main.actionMenu.getVisibility());
    }
}
