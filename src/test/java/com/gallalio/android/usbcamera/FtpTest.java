package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gallalio.android.usbcamera.TestSupport.findEditText;
import static com.gallalio.android.usbcamera.TestSupport.runUntil;
import static com.gallalio.android.usbcamera.TestSupport.tap;
import static com.gallalio.android.usbcamera.TestSupport.verify;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.RawDocumentFile;
import androidx.preference.PreferenceFragmentCompat;

import com.gallalio.android.USBVideo.VirtualUsbCamera;
import com.gallalio.android.usbcamera.PrefFragment.FTPFragment;
import com.gallalio.android.usbcamerapro.R;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

import app.codec.RecordingSession;
import app.ui.FtpUploadTask;
import app.ui.UploadCompletion;

/**
 * The FTP settings' "verify FTP server" entry and the upload of a finished recording and of a
 * snapshot, against an FTP server (Apache FtpServer) on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpTest {
    /**
     * TemporaryFolder creates a fresh folder for each test and deletes it afterwards, so the
     * server home, user file and recordings never carry over between tests.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private FtpServer server;
    private int port;
    /**
     * This is the FTP root for both users, and the tests check uploads by reading the files
     * beneath it.
     */
    private File home;
    /**
     * This is set only by the tests that start the service. It stays null in the others.
     */
    private ServiceController<USBCameraService> controller;

    @Before
    public void startServer() throws Exception {
        home = folder.newFolder("home");
        final PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // The user accounts saved below are kept in this properties file inside the temporary
        // folder.
        users.setFile(folder.newFile("users.properties"));
        final BaseUser user = new BaseUser();
        user.setName("camera");
        user.setPassword("s3cret");
        user.setHomeDirectory(home.getPath());
        // The write authority lets this user store files. The second user gets no authority list.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        final FtpServerFactory factory = new FtpServerFactory();
        factory.setUserManager(users.createUserManager());
        factory.getUserManager().save(user);
        // A user who may log in but not write.
        final BaseUser viewer = new BaseUser();
        viewer.setName("viewer");
        viewer.setPassword("look");
        viewer.setHomeDirectory(home.getPath());
        factory.getUserManager().save(viewer);
        final ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick any free port, so the test never depends on a fixed port
        // being open.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        server = factory.createServer();
        server.start();
        // The real port is read only after start, once the listener has been bound to the port the
        // system chose.
        port = factory.getListener("default").getPort();
    }

    @After
    public void stopServer() {
        // Only the upload tests start a service. The server is stopped after every test.
        if (controller != null) controller.destroy();
        server.stop();
    }

    @Test
    public void verifyLogsInAndAWrongPasswordShowsTheReplyCode() throws Exception {
        // Because of the "/cam" path in the URL, the server-side files are expected under
        // home/cam.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ftp_url", "ftp://127.0.0.1:" + port + "/cam")
                .putString("ftp_user", "camera").putString("ftp_password", "s3cret").commit();
        // setup() runs the activity through create, start and resume, and the idle flushes the
        // fragment transaction that shows the settings.
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping "pref_ftp" replaces the content fragment, so the fragment is looked up again on
        // the next line.
        tap((PreferenceFragmentCompat) activity.getFragmentManager().findFragmentById(com.serenegiant.common.R.id.content), "pref_ftp");
        final Fragment shown = activity.getFragmentManager().findFragmentById(com.serenegiant.common.R.id.content);
        assertTrue(shown instanceof FTPFragment);
        final FTPFragment ftp = (FTPFragment) shown;

        // verify returns the text the check shows, and on a successful login that text equals the
        // ftp_server_ok string.
        assertEquals(app.getString(R.string.ftp_server_ok), verify(ftp, "verify_ftp_server"));
        // The check makes the upload folders.
        assertTrue(new File(home, "cam/USBCamera").isDirectory());

        // The password typed anew is the one the next check uses: 530 is the FTP "not logged in".
        tap(ftp, "ftp_password");
        // The tap opens the preference's edit dialog, and findEditText searches its view tree for
        // the text field.
        final AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        findEditText(edit.getWindow().getDecorView()).setText("wrong");
        // The positive button stores the typed text as the new ftp_password value.
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A failed check shows the error string, then a space, then the server's reply code.
        assertEquals(app.getString(R.string.ftp_server_error) + " 530", verify(ftp, "verify_ftp_server"));
    }

    @Test
    public void theUrlDialogAndItsTextOutliveARecreatedScreen() throws Exception {
        // The controller is kept, not just the activity, so that recreate can be called later.
        final ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        tap((PreferenceFragmentCompat) settings.get().getFragmentManager().findFragmentById(com.serenegiant.common.R.id.content), "pref_ftp");
        tap((PreferenceFragmentCompat) settings.get().getFragmentManager().findFragmentById(com.serenegiant.common.R.id.content), "ftp_url");
        final AlertDialog typed = ShadowAlertDialog.getLatestAlertDialog();
        // The text is typed but never confirmed, so it exists only in the dialog's field.
        findEditText(typed.getWindow().getDecorView()).setText("ftp://typed");

        // As on rotation: the new screen shows the dialog again.
        settings.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // recreate builds a new activity, so a different, showing dialog proves that the dialog
        // was restored rather than left over.
        assertNotSame(typed, shown);
        assertTrue(shown.isShowing());
        assertEquals("ftp://typed", findEditText(shown.getWindow().getDecorView()).getText().toString());
    }

    @Test
    public void stoppedRecordingIsUploadedToTheServer() throws Exception {
        // No active network is reported while the service runs.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ftp_url", "ftp://127.0.0.1:" + port + "/cam")
                .putString("ftp_user", "camera").putString("ftp_password", "s3cret").commit();
        // startCommand(0, 1) delivers the start intent with flags 0 and start id 1.
        controller = Robolectric.buildService(USBCameraService.class, new Intent(app, USBCameraService.class)).create().startCommand(0, 1);
        final USBCameraService service = controller.get();
        // A recording whose file is written (as RecordingSession.start leaves it in a plain folder).
        final File file = new File(folder.newFolder("USBCamera"), "IPS_20240101_120000.mp4");
        // The fixed seed 7 gives the same 300,000 bytes on every run, and the file written below
        // is later compared byte for byte.
        final byte[] content = new byte[300_000];
        new java.util.Random(7).nextBytes(content);
        Files.write(file.toPath(), content);
        // The session points at the written file, so stopRecording finds a finished recording to
        // upload without a camera.
        final RecordingSession session = new RecordingSession(service);
        session.mediaItem = new RawDocumentFile(null, file);
        session.outputPath = file.getPath();
        service.recordingSession = session;

        // The upload finishes away from the test thread, so the remote file's length is polled
        // until it matches.
        service.stopRecording(false);
        final File uploaded = new File(home, "cam/USBCamera/" + file.getName());
        // A partly written upload is shorter than the content, so equal length means the transfer
        // is done.
        runUntil(() -> uploaded.length() == content.length);
        assertArrayEquals(content, Files.readAllBytes(uploaded.toPath()));
    }

    @Test
    public void refusedLoginOrUploadReportsFailureAndKeepsTheFile() throws Exception {
        final File file = folder.newFile("IPS_20240101_120000.mp4");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The first pair fails at login (wrong password). The second logs in but has no write
        // authority, so the store is refused.
        for (String[] login : new String[][] {{"camera", "wrong"}, {"viewer", "look"}}) {
            // A one-element array lets the anonymous subclass record the close, because captured
            // locals must be effectively final.
            final boolean[] closed = {false};
            final InputStream stream = new ByteArrayInputStream(new byte[] {1, 2, 3}) {
                @Override
                public void close() {
                    closed[0] = true;
                }
            };
            // As a recording set to be deleted once it is uploaded; the completion closes the stream.
            new FtpUploadTask(true, "ftp://127.0.0.1:" + port + "/cam", login[0], login[1], false, file.getName(), stream,
                    new UploadCompletion(stream, true, new RawDocumentFile(null, file), app)).run();
            // The user name is passed as the assertion message, so a failure shows which case
            // broke.
            assertTrue(login[0], closed[0]);
            // The file must still exist after a failed upload, even though deletion after upload
            // was asked for.
            assertTrue(login[0], file.exists());
        }
    }

    @Test
    public void snapshotIsUploadedToTheServer() throws Exception {
        // No active network is reported while the service runs.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The photo is saved into the storage folder first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Legacy storage together with this permission lets the snapshot be written into
        // SettingsActivity.appDirPath.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ftp_url", "ftp://127.0.0.1:" + port + "/cam")
                .putString("ftp_user", "camera").putString("ftp_password", "s3cret").commit();
        controller = Robolectric.buildService(USBCameraService.class, new Intent(app, USBCameraService.class)).create().startCommand(0, 1);
        final USBCameraService service = controller.get();
        // The service opens the virtual camera by itself once it is attached.
        VirtualUsbCamera.attach();
        // Until the camera streams (the size of its first frame is known).
        runUntil(() -> service.frameWidth > 0);

        // The snapshot menu item's service call.
        service.takeSnapshot();
        final File remote = new File(home, "cam/USBCamera");
        // The check passes only when the remote folder holds exactly one file whose length equals
        // the local copy of that name, meaning the upload is complete.
        runUntil(() -> remote.list() != null && remote.list().length == 1
                && new File(remote, remote.list()[0]).length() == new File(SettingsActivity.appDirPath, remote.list()[0]).length());
        final String name = remote.list()[0];
        // The name must be IPC_, eight digits, an underscore, six digits, an underscore, three
        // digits, and then .jpg.
        assertTrue(name, name.matches("IPC_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        // The uploaded bytes must equal the saved local file's bytes exactly.
        assertArrayEquals(Files.readAllBytes(new File(SettingsActivity.appDirPath, name).toPath()), Files.readAllBytes(new File(remote, name).toPath()));
    }
}
