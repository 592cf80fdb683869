/*
 * Starts the service under Robolectric, plugs in the virtual camera and runs the main looper until
 * the server job chosen in the preferences is up. Client calls block, so they run on a one-thread
 * executor while the test thread keeps the main looper going through runUntil. The tests check the
 * HTTP login, page and snapshot; the archive Range replies, by calling CameraServer.serveFileRange
 * directly; the motion toggle over HTTP; RTSP DESCRIBE; and the RTMP push to a LocalIngestServer,
 * including its reconnect.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gallalio.android.usbcamera.TestSupport.freePort;
import static com.gallalio.android.usbcamera.TestSupport.runUntil;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.gallalio.android.PlatformEncoders;
import com.gallalio.android.RTMPPublisher.LocalIngestServer;
import com.gallalio.android.USBVideo.VirtualUsbCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import app.http.RequestReader;
import app.ui.CameraServer;

/**
 * The server jobs as the service runs them once the virtual camera is connected (the
 * auto_*_after_connected settings): the HTTP server, RTSP and the RTMP live push.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerStreamingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Runs the blocking HTTP, RTSP and socket calls, so that the test thread is free to idle the
     * main looper where the service does its work.
     */
    private final ExecutorService client = Executors.newSingleThreadExecutor();
    /**
     * Set by startWithCamera; it stays null in a test that never starts the service, such as
     * archiveRangesEndAtTheLastByte.
     */
    private ServiceController<USBCameraService> controller;

    @Before
    public void noNetwork() {
        // Offline: no UPnP search or mDNS announcement leaves the machine; 127.0.0.1 still serves.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @After
    public void stopService() {
        // Runs the service's onDestroy, so the next test builds a fresh service from the same
        // starting point.
        if (controller != null) controller.destroy();
        // Interrupts a client call that is still running when a test stops early.
        client.shutdownNow();
    }

    /** The service started, the camera plugged in, the main looper run until done holds. */
    private USBCameraService startWithCamera(BooleanSupplier done) throws Exception {
        // Created, then started as the system starts it, with flags 0 and start id 1.
        controller = Robolectric.buildService(USBCameraService.class, new Intent(app, USBCameraService.class)).create().startCommand(0, 1);
        // The service reacts to the attached camera on the main looper, which only advances inside
        // runUntil.
        VirtualUsbCamera.attach();
        // The condition is polled between looper runs and fails with "timed out" after two
        // minutes.
        runUntil(done);
        return controller.get();
    }

    /** Runs the request on another thread while the main looper keeps running. */
    private <T> T request(Callable<T> call) throws Exception {
        final Future<T> result = client.submit(call);
        // Polling isDone while the looper advances lets the service answer the request; a plain
        // get() here would block the thread the service needs.
        runUntil(result::isDone);
        // An assertion that failed inside the call comes back wrapped in an ExecutionException and
        // fails the test.
        return result.get();
    }

    private static String basic(String user, String password) {
        // Base64 of "user:password" after the "Basic " prefix; for example, user "a" and password
        // "b" give "a:b" and "Basic YTpi".
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }

    private static HttpURLConnection get(int port, String path, String authorization) throws Exception {
        // Only prepares the request; it connects at the first getResponseCode or getInputStream,
        // which happens inside the executor.
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestProperty("Authorization", authorization);
        connection.setRequestProperty("Accept", "text/html");
        // Sixty seconds is below runUntil's two-minute limit, so a server that stays silent fails
        // the call first.
        connection.setReadTimeout(60000);
        return connection;
    }

    @Test
    public void httpServerChecksThePasswordAndServesThePageAndSnapshots() throws Exception {
        // The probe socket is closed by the time this returns, so the service can bind the port.
        final int port = freePort();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_server_after_connected", true)
                .putString("Port", Integer.toString(port)).putString("User", "viewer").putString("Password", "s3cret").commit();
        // Waits for the HTTP server's running flag, not just for the camera.
        final USBCameraService service = startWithCamera(() -> controller.get().cameraServer.running);

        final String page = request(() -> {
            final HttpURLConnection c = get(port, "/", basic("viewer", "s3cret"));
            // Checked before reading the body, because getInputStream throws on an error status.
            assertEquals(200, c.getResponseCode());
            return new String(c.getInputStream().readAllBytes(), "UTF-8");
        });
        assertTrue(page.contains("<title>" + service.cameraServer.pageTitle + "</title>"));
        // No "%%" sequence may remain anywhere in the served page.
        assertFalse(page, page.contains("%%"));

        // getResponseCode reports 401 without throwing, unlike getInputStream.
        final int refused = request(() -> get(port, "/", basic("viewer", "wrong")).getResponseCode());
        assertEquals(401, refused);
        // Base64 is case sensitive: the right credentials in the wrong case are refused too.
        assertEquals(401, (int) request(() -> get(port, "/", basic("viewer", "s3cret").toUpperCase()).getResponseCode()));

        // The player page of a recording shows its name as text, not as markup.
        final String player = request(() -> new String(get(port, "/media/ips_%3Cb%3Eone%3C%2Fb%3E.mp4", basic("viewer", "s3cret"))
                .getInputStream().readAllBytes(), "UTF-8"));
        // The path's %3C and %3E decode to "<" and ">", which must come back as "&lt;" and "&gt;".
        assertTrue(player, player.contains("<h2>ips_&lt;b&gt;one&lt;/b&gt;.mp4</h2>"));

        final byte[] jpeg = request(() -> {
            final HttpURLConnection c = get(port, "/snapshot.jpg", basic("viewer", "s3cret"));
            assertEquals("image/jpeg", c.getContentType());
            return c.getInputStream().readAllBytes();
        });
        // Masking turns each signed byte into 0–255 before the shift; the bytes 0xFF and 0xD8 give
        // 0xFF << 8 | 0xD8 = 0xFFD8, the JPEG start marker.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | (jpeg[1] & 0xFF));
        // The last two bytes must be the JPEG end marker, so the image was sent whole.
        assertEquals(0xFFD9, (jpeg[jpeg.length - 2] & 0xFF) << 8 | (jpeg[jpeg.length - 1] & 0xFF));
    }

    /** An archive file's bytes as the server sends them for the request's Range header. */
    private static String range(String header) throws Exception {
        // readRequest parses the raw request text, so serveFileRange can read the Range header
        // from the reader.
        final RequestReader reader = new RequestReader(new ByteArrayInputStream(("GET /get/ips_1.mp4 HTTP/1.1\r\nRange: " + header + "\r\n\r\n").getBytes()));
        reader.readRequest();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The archive file stands as ten bytes, offsets 0 to 9, with the length passed as 10.
        CameraServer.serveFileRange(new BufferedInputStream(new ByteArrayInputStream("0123456789".getBytes())), 10, out, "video/mp4", reader);
        // ISO-8859-1 maps each byte to one character, so the headers and the body compare as text.
        return out.toString("ISO-8859-1");
    }

    @Test
    public void archiveRangesEndAtTheLastByte() throws Exception {
        // The last 4 bytes.
        final String suffix = range("bytes=-4");
        // For a suffix of 4 bytes: start = 10 − 4 = 6, end = 9, length = 9 − 6 + 1 = 4.
        assertTrue(suffix, suffix.contains("Content-Range:bytes 6-9/10\r\nContent-Length: 4\r\n"));
        assertTrue(suffix, suffix.endsWith("\r\n\r\n6789"));
        // An end past the file, as players ask, stops at the file's end.
        final String past = range("bytes=8-99");
        // The requested end of 99 is cut to 9, so the length is 9 − 8 + 1 = 2.
        assertTrue(past, past.contains("Content-Range:bytes 8-9/10\r\nContent-Length: 2\r\n"));
        assertTrue(past, past.endsWith("\r\n\r\n89"));
    }

    @Test
    public void toggleMotionStartsDetectionAndItsStopEndsTheMotionClip() throws Exception {
        // The clip goes into the storage folder, encoded by the device's encoders.
        PlatformEncoders.install();
        // The same storage setup as the recording tests, so the motion clip can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final int port = freePort();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_server_after_connected", true)
                .putString("Port", Integer.toString(port)).commit();
        // The toggle request is sent only once both the server is running and the camera is open.
        final USBCameraService service = startWithCamera(() -> controller.get().cameraServer.running && controller.get().isCameraOpened());
        // No User or Password is stored in this test, and the server accepts admin/admin here.
        final Callable<Integer> toggle = () -> get(port, "/toggle_motion", basic("admin", "admin")).getResponseCode();

        assertEquals(200, (int) request(toggle));
        // Armed 3 s later; the virtual camera's moving pattern is motion, which records a clip.
        runUntil(() -> service.getMotionStatus() == 2 && service.isRecording());
        // The second toggle stops detection, and with it the clip that is recording.
        assertEquals(200, (int) request(toggle));
        runUntil(() -> !service.isRecording());
        assertEquals(0, service.getMotionStatus());
    }

    @Test
    public void rtspDescribeAnswersWithTheStreamsSdp() throws Exception {
        // The RTSP port; the HTTP server gets its own free port from the next call.
        final int port = freePort();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_server_after_connected", true)
                .putBoolean("auto_rtsp_after_connected", true).putString("Port", Integer.toString(freePort()))
                .putString("RtspPort", Integer.toString(port)).commit();
        startWithCamera(() -> controller.get().isRtspServerRunning());

        final Callable<String> describe = () -> {
            // RTSP requests are text over TCP, written by hand here with CSeq 2 and the same Basic
            // login.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(60000);
                socket.getOutputStream().write(("DESCRIBE rtsp://127.0.0.1:" + port + "/live RTSP/1.0\r\nCSeq: 2\r\nAccept: application/sdp\r\n"
                        + "Authorization: " + basic("admin", "admin") + "\r\n\r\n").getBytes());
                // The server closes the connection once it has answered a client that sends no more.
                socket.shutdownOutput();
                // readAllBytes returns only when the server closes its side.
                return new String(socket.getInputStream().readAllBytes(), "ISO-8859-1");
            }
        };
        // 503 while the stream has no key frame yet: the first DESCRIBE is what starts the feed.
        String answer = request(describe);
        // Up to three retries, so at most four DESCRIBE requests; the looper runs between them
        // inside request.
        for (int i = 0; i < 3 && answer.startsWith("RTSP/1.0 503"); i++)
            answer = request(describe);
        assertTrue(answer, answer.startsWith("RTSP/1.0 200"));
        // The SDP answer must list a video media line carrying H.264.
        assertTrue(answer, answer.contains("m=video"));
        assertTrue(answer, answer.contains("H264"));
    }

    @Test
    public void livePushReachesTheIngestServerAndReconnectsAfterADrop() throws Exception {
        // Port 0 lets the ingest server pick a free port, which getPort then reports.
        LocalIngestServer ingest = new LocalIngestServer(0);
        final int port = ingest.getPort();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_rtmp_after_connected", true)
                .putStringSet("live_push_urls", Collections.singleton("rtmp://127.0.0.1:" + port + "/live/key")).commit();
        try {
            // A final copy for the lambdas, because ingest is reassigned after the drop.
            final LocalIngestServer first = ingest;
            final USBCameraService service = startWithCamera(() -> first.keyFrames.get() > 0);
            // Exactly one publisher connected to the first ingest server.
            assertEquals(1, first.publishers.get());
            assertTrue(first.sequenceHeaders.get() > 0);
            assertTrue(service.isLivePushing());

            // The ingest server goes away and comes back on the same port: the push reconnects.
            first.close();
            // The stored list holds one URL, so index 0 is its publisher; its reconnecting flag
            // shows that the drop was seen.
            runUntil(() -> service.cameraServer.rtmpPublishers.get(0).reconnecting);
            // Reopened on the same port number, so the stored URL reaches it again.
            ingest = new LocalIngestServer(port);
            final LocalIngestServer second = ingest;
            runUntil(() -> second.keyFrames.get() > 0);
            assertTrue(service.isLivePushing());
        } finally {
            // Closes whichever ingest server ingest refers to at this point: the second one if it
            // was created, otherwise the first.
            ingest.close();
        }
    }
}
