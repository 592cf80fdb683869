/*
 * Sends a test mail with the SMTP settings stored in the default SharedPreferences and shows the
 * outcome in a dialog. The constructor shows a progress dialog and so must run on the UI thread.
 * doInBackground returns null on success, or text describing the error. onPostExecute closes the
 * progress dialog and shows the result. The Context is held weakly and re-read in each step.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.ui.CameraUtils;

import com.gallalio.android.usbcamerapro.R;

import java.lang.ref.WeakReference;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.Message;

public final class SmtpVerifyTask extends AsyncTask<Void, Void, String>
{
    public final WeakReference<Context> contextRef;
    public final ProgressDialog progressDialog;

    public SmtpVerifyTask(Context context)
    {
        contextRef = new WeakReference<>(context);
        progressDialog = ProgressDialog.show(context, getResourceString(R.string.app_name), getResourceString(R.string.verify_smtp_settings), true);
    }

    /**
     * Returns an empty string once the Context has been collected.
     */
    public final String getResourceString(int resId) {
        Context context = (Context) CameraUtils.getReferent(contextRef);
        if(context != null) return context.getString(resId);
        else return "";
    }
    @Override
    public final String doInBackground(Void... voids) {

        Context context = (Context) CameraUtils.getReferent(contextRef);
        // With no Context no mail is sent; onPostExecute also skips its dialog when the Context is
        // still gone.
        if(context == null) return null;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String recipientAddress = sharedPref.getString("mail_address", "");
        String smtpServer = sharedPref.getString("mail_smtp_server", "");
        // The port stays a string, passed unchanged to the mail properties.
        String smtpPort = sharedPref.getString("mail_smtp_server_port", "25");
        String smtpUser = sharedPref.getString("mail_smtp_user", "");
        String smtpPassword = sharedPref.getString("mail_smtp_password", "");

        // The port is not checked here because it always has the default 25.
        if(TextUtils.isEmpty(recipientAddress) ||
                TextUtils.isEmpty(smtpServer) ||
                TextUtils.isEmpty(smtpUser) ||
                TextUtils.isEmpty(smtpPassword))
        {
            return getResourceString(R.string.mail_settings_error);
        }

        Properties prop = new Properties();
        prop.put("mail.smtp.auth", "true");
        prop.put("mail.transport.protocol", "smtp");
        // The same TLS switch turns on STARTTLS and also the SSL socket factory settings below.
        prop.put("mail.smtp.starttls.enable", sharedPref.getBoolean("mail_smtp_enable_tls", false) ? "true" : "false");
        prop.put("mail.smtp.host", smtpServer);
        prop.put("mail.smtp.port",smtpPort);

        if(sharedPref.getBoolean("mail_smtp_enable_tls", false)) {
            prop.put("mail.smtp.socketFactory.port", smtpPort);
            prop.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            prop.put("mail.smtp.socketFactory.fallback", "false");
        }

        try {
            Session session = Session.getInstance(prop, null);

            String model = Build.MODEL;
            String title = sharedPref.getString("PageTitle", "");
            // A non-empty PageTitle replaces the device model in the subject line.
            if(!TextUtils.isEmpty(title)) model = title;

            MimeMessage message = new MimeMessage(session);
            // The SMTP user name is also the sender address, so it must parse as an address;
            // otherwise the exception text becomes the result.
            message.setFrom(new InternetAddress(smtpUser));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipientAddress));
            message.setSubject(getResourceString(R.string.mail_notify_title) + " " + model);
            message.setText(getResourceString(R.string.mail_settings_ok));

            Transport transport = session.getTransport();
            // Host and port come from the Session properties; only the credentials are given here.
            transport.connect(smtpUser, smtpPassword);
            // Delivers only to recipientAddress, passed explicitly here.
            try {
                transport.sendMessage(message, new InternetAddress[] { new InternetAddress(recipientAddress) });
            } finally {
                // Closes the connection even when sending throws; that exception still reaches the
                // outer catch.
                transport.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception text goes back to onPostExecute, which shows it below the error
            // string.
            return e.getMessage();
        }

        return null;
    }

    @Override
    public final void onPostExecute(String result) {
        if(progressDialog != null) progressDialog.dismiss();
        Context context = (Context) CameraUtils.getReferent(contextRef);
        if(context == null) return;
        new AlertDialog.Builder(context)
                .setTitle(R.string.verify_smtp_settings)
                .setMessage(result == null ? (getResourceString(R.string.mail_sending_ok)) : (getResourceString(R.string.mail_sending_error) + "\n" + result))
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }
}
