/*
 * Runs the mail settings' verify entry against a real SMTP exchange. Before each test a GreenMail
 * SMTP server starts on a free loopback port, and it stops after the test, so every test gets a
 * new, empty mailbox. The test writes the mail preferences so they point at that server, opens the
 * settings screen, taps into the mail fragment and runs the verify entry, which reports the text
 * it shows. The first run must deliver exactly one message; then the port is retyped to one with
 * no listener, and the second run must report the connection error without delivering anything.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gallalio.android.usbcamera.TestSupport.findEditText;
import static com.gallalio.android.usbcamera.TestSupport.tap;
import static com.gallalio.android.usbcamera.TestSupport.verify;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.preference.PreferenceFragmentCompat;

import com.gallalio.android.usbcamera.PrefFragment.MailFragment;
import com.gallalio.android.usbcamerapro.R;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

/** The mail settings' "verify SMTP settings" entry against an SMTP server (GreenMail) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MailVerifyTest {
    /**
     * Robolectric's application, used both for the default shared preferences and for the string
     * resources the assertions compare against.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private GreenMail mail;

    @Before
    public void startServer() {
        // Port 0 with dynamicPort lets GreenMail choose a free port, which is read back through
        // getSmtp().getPort() when the preferences are written; the user name and password written
        // there match this configured user, so the verify logs in as it.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withUser("camera@127.0.0.1", "camera", "s3cret"));
        mail.start();
    }

    @After
    public void stopServer() {
        // Each test builds a new server in startServer, so received messages never carry over from
        // one test to the next.
        mail.stop();
    }

    @Test
    public void verifySendsTheTestMailAndAWrongPortShowsTheError() throws Exception {
        // commit writes the values synchronously, so they are in place before the activity is
        // built; the port is stored as a string, as an edit-text preference holds it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mail_address", "owner@example.com")
                .putString("mail_smtp_server", "127.0.0.1").putString("mail_smtp_server_port", Integer.toString(mail.getSmtp().getPort()))
                .putString("mail_smtp_user", "camera").putString("mail_smtp_password", "s3cret").putString("PageTitle", "Garage").commit();
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Lets the fragment transactions posted during setup run, so that findFragmentById finds
        // the root preference fragment.
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the pref_mail entry replaces the content fragment, and the next lines check that
        // the replacement is a MailFragment.
        tap((PreferenceFragmentCompat) activity.getFragmentManager().findFragmentById(com.serenegiant.common.R.id.content), "pref_mail");
        final Fragment shown = activity.getFragmentManager().findFragmentById(com.serenegiant.common.R.id.content);
        assertTrue(shown instanceof MailFragment);
        final MailFragment mailFragment = (MailFragment) shown;

        assertEquals(app.getString(R.string.mail_sending_ok), verify(mailFragment, "verify_smtp_settings"));
        final MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("owner@example.com", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
        // The subject is the notify title, a space, then the PageTitle preference: here the title
        // followed by " Garage".
        assertEquals(app.getString(R.string.mail_notify_title) + " Garage", received[0].getSubject());

        // A port typed anew where no server listens: the alert carries the connection error.
        final int closed;
        // Binds an ephemeral loopback port and reads its number while it is held; closing the
        // socket at the end of the block leaves no listener there when verify connects.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        tap(mailFragment, "mail_smtp_server_port");
        final AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // The port is typed into the preference's edit dialog as a user would; the positive button
        // stores it, and the idle lets the change land before verify runs.
        findEditText(edit.getWindow().getDecorView()).setText(Integer.toString(closed));
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final String error = verify(mailFragment, "verify_smtp_settings");
        // The error text is the sending-error string, a newline, then detail that has to mention
        // the closed port number.
        assertTrue(error, error.startsWith(app.getString(R.string.mail_sending_error) + "\n"));
        assertTrue(error, error.contains(Integer.toString(closed)));
        // Still one message: the failed attempt delivered nothing.
        assertEquals(1, mail.getReceivedMessages().length);
    }
}
