/*
 * Starts the service with its HTTP server on a free port, attaches the virtual camera, then opens
 * MainActivity and runs the main looper one task at a time until the server panel is visible. It
 * clicks share, picks the first URL in the list and decodes the QR image with ZXing into JSON. It
 * then checks that the JSON URL matches the list item, ends with the port and carries the admin
 * login. tearDown closes the activity before destroying the service.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gallalio.android.usbcamera.TestSupport.runUntil;
import static com.gallalio.android.usbcamera.TestSupport.startService;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.gallalio.android.USBVideo.VirtualUsbCamera;
import com.gallalio.android.usbcamerapro.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

/** Sharing the server's address: the share button's URL list, and the QR code of the picked URL
 *  with the login (ControlButtonListener action 1, DialogClickListener mode 4). The addresses are
 *  the machine's own network interfaces, loopback left out, as on a device. */
@RunWith(RobolectricTestRunner.class)
public class ShareServerAddressTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<USBCameraService> service;
    private ActivityController<MainActivity> activity;

    @After
    public void tearDown() {
        // The activity goes through pause, stop and destroy before the service it was shown on is
        // destroyed.
        if (activity != null) activity.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    @Test
    public void pickedUrlIsSharedAsQrCodeWithTheLogin() throws Exception {
        final int port;
        // The socket closes when the try block ends, so the port is free for the service to bind.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Offline: no UPnP search leaves the machine; the list then shows this machine's addresses.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_server_after_connected", true)
                .putString("Port", Integer.toString(port)).commit();
        // startService also registers the service's binder, so the activity's bindService reaches
        // this service.
        service = startService();
        VirtualUsbCamera.attach();
        // The activity is built only after the server is running, so its panel can show the server
        // right away.
        runUntil(() -> service.get().cameraServer.running);

        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        final MainActivity main = activity.get();
        // Task by task until the connected activity shows the server panel with the share button;
        // the licence refusal, posted behind, is still pending.
        final View panel = main.findViewById(R.id.server_content);
        // At most 20 single tasks; runOneTask, unlike idle, leaves later tasks queued.
        for (int i = 0; i < 20 && panel.getVisibility() != View.VISIBLE; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertFalse(main.isFinishing());

        // performClick returns true only when a click listener ran.
        assertTrue(main.findViewById(R.id.buttonShare).performClick());
        final AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        final CharSequence[] items = shadowOf(list).getItems();
        assertTrue("no address to share", items.length > 0);
        // Picking a row opens a second dialog with the QR code of that row's URL.
        shadowOf(list).clickOnItem(0);

        // The latest dialog is now the QR dialog, not the list.
        final ImageView qr = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imageQR);
        final Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Fills pixels with ARGB values row by row, using the bitmap's width as the stride.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // RGBLuminanceSource turns the ARGB values into brightness, HybridBinarizer into black and
        // white, and QRCodeReader throws if it finds no code.
        final String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        final JSONObject shared = new JSONObject(text);
        // The list row has the form "label: url", so its text after ": " must equal the encoded
        // URL.
        assertTrue(items[0] + " / " + text, items[0].toString().endsWith(": " + shared.getString("url")));
        assertTrue(text, shared.getString("url").endsWith(":" + port));
        // No User or Password was stored, so the shared login is admin for both.
        assertEquals("admin", shared.getString("user"));
        assertEquals("admin", shared.getString("password"));
    }
}
