/*
 * Starts the camera service with its HTTP server on a free loopback port, plugs in the virtual
 * camera and waits until the server runs. It then compares two /snapshot.jpg frames taken before
 * and after the overlay settings are committed. First the text and watermark spots must not be red
 * or blue, then red and blue respectively. Each HTTP request runs on a worker thread while
 * runUntil drives the main looper, so the service can answer.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gallalio.android.usbcamera.TestSupport.runUntil;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.gallalio.android.USBVideo.VirtualUsbCamera;
import com.gallalio.android.usbcamera.PrefFragment.PicturePickerPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

/**
 * The video overlay set in the settings (custom text on an opaque background at the top left, a
 * watermark image at the bottom right) is drawn into the frames the service serves: the HTTP
 * snapshot shows it where the camera's test pattern showed before.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoOverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Single worker for the blocking HTTP reads; stopService shuts it down so a hung request does
     * not outlive the test.
     */
    private final ExecutorService client = Executors.newSingleThreadExecutor();
    private ServiceController<USBCameraService> controller;

    @After
    public void stopService() {
        if (controller != null) controller.destroy();
        client.shutdownNow();
    }

    /**
     * Fetches with fixed Basic credentials on the worker, polls with runUntil until the future is
     * done, then decodes the JPEG bytes with ImageIO.
     */
    private BufferedImage snapshot(int port) throws Exception {
        final Future<byte[]> jpeg = client.submit(() -> {
            final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/snapshot.jpg").openConnection();
            c.setRequestProperty("Authorization", "Basic YWRtaW46YWRtaW4=");
            c.setReadTimeout(60000);
            return c.getInputStream().readAllBytes();
        });
        runUntil(jpeg::isDone);
        return ImageIO.read(new ByteArrayInputStream(jpeg.get()));
    }

    /**
     * True when the channel at shift (16 red, 8 green, 0 blue) exceeds both others by more than
     * 80; shifts wrap mod 24, so alpha is never read. Example: 0xFFFF2010 at shift 16 gives 255-16
     * and 255-32, both over 80, so true.
     */
    private static boolean dominates(int rgb, int shift) {
        final int c = rgb >> shift & 0xFF;
        return c - (rgb >> ((shift + 8) % 24) & 0xFF) > 80 && c - (rgb >> ((shift + 16) % 24) & 0xFF) > 80;
    }

    @Test
    public void overlaySetInTheSettingsIsDrawnIntoTheServedFrames() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final int port;
        // Binds port 0 to get a free port number, then closes it so the service can bind that
        // number.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_server_after_connected", true)
                .putString("Port", Integer.toString(port)).commit();
        controller = Robolectric.buildService(USBCameraService.class, new Intent(app, USBCameraService.class)).create().startCommand(0, 1);
        VirtualUsbCamera.attach();
        // The server starts only once the camera is attached, because of
        // auto_server_after_connected.
        runUntil(() -> controller.get().cameraServer.running);

        final BufferedImage before = snapshot(port);
        final int w = before.getWidth(), h = before.getHeight();
        // inside the text box's left padding, and the middle of the 64 x 64 watermark
        final int textX = h / 48 + 3, textY = h / 48 + 12, markX = w - h / 48 - 32, markY = h - h / 48 - 32;
        // Baseline: the test pattern alone must fail both checks, so a pass later can only come
        // from the overlay.
        assertFalse(dominates(before.getRGB(textX, textY), 16));
        assertFalse(dominates(before.getRGB(markX, markY), 0));

        final Bitmap mark = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.BLUE);
        // The watermark file is written before the prefs commit, so the image exists when the
        // settings change is seen.
        try (OutputStream out = new FileOutputStream(PicturePickerPreference.getWatermarkFile(app))) {
            mark.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("text_custom", "OSD")
                .putInt("background_color", Color.RED).putString("watermark_position", "3").commit();
        assertTrue(controller.get().indicatorEnabled);

        // Fresh frame taken after the settings change; the hex colour is the failure message.
        final BufferedImage after = snapshot(port);
        assertTrue(Integer.toHexString(after.getRGB(textX, textY)), dominates(after.getRGB(textX, textY), 16));
        assertTrue(Integer.toHexString(after.getRGB(markX, markY)), dominates(after.getRGB(markX, markY), 0));
    }
}
