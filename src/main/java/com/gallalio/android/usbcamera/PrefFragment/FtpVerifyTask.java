/*
 * Checks an FTP URL and login off the main thread and reports the outcome in a dialog. The
 * constructor, which must run on the UI thread, shows a progress dialog. doInBackground takes the
 * URL, user name and password in that order, connects, logs in and then tries to create the target
 * folder and a USBCamera subfolder. onPostExecute closes the progress dialog and shows success, or
 * failure with the last reply code. The Context is held weakly, so when it is gone no dialog is
 * shown.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.ui.CameraUtils;

import com.gallalio.android.usbcamerapro.R;

import org.apache.commons.net.ftp.FTPReply;

import org.apache.commons.net.ftp.FTPClient;

import java.lang.ref.WeakReference;
import java.net.URL;

public final class FtpVerifyTask extends AsyncTask<String, Void, Boolean> {
    public final WeakReference<Context> contextRef;
    /**
     * Stays 0 when the task fails before login, for example on a malformed URL or a refused
     * connection.
     */
    public int replyCode = 0;
    public final ProgressDialog progressDialog;

    public FtpVerifyTask(Context context)
    {
        contextRef = new WeakReference<>(context);
        progressDialog = ProgressDialog.show(context, getResourceString(R.string.app_name), getResourceString(R.string.verifying_ftp_server), true);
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
    public final Boolean doInBackground(String... args) {
        // Needs at least three arguments; these reads are outside the try, so fewer throws instead
        // of returning false.
        String urlStr = args[0];
        String username = args[1];
        String password = args[2];
        FTPClient ftpClient = new FTPClient();
        if(TextUtils.isEmpty(username)) username = "anonymous";
        try {
            URL url = new URL(urlStr);
            if(!url.getProtocol().equalsIgnoreCase("ftp")) return false;
            final String host = url.getHost();
            ftpClient.connect(host, url.getPort() == -1 ? 21 : url.getPort());

            ftpClient.login(username, password);
            replyCode = ftpClient.getReplyCode();
            if(!FTPReply.isPositiveCompletion(replyCode)) return false;

            String targetPath = url.getPath();
            if(TextUtils.isEmpty(targetPath)) targetPath = "/";
            // Replies to these commands are not checked, so an existing folder does not count as
            // failure.
            ftpClient.sendCommand("MKD", targetPath);
            ftpClient.sendCommand("CWD", targetPath);
            ftpClient.sendCommand("MKD", "USBCamera");
            
            return true;

        } catch (Exception e) {
            return false;
        } finally  {
            try {
                ftpClient.logout();
            } catch (Exception ignored) {}
            try {
                ftpClient.disconnect();
            } catch (Exception ignored) {}
        }
    }

    @Override
    public final void onPostExecute(Boolean success) {
        if(progressDialog != null) progressDialog.dismiss();
        Context context = (Context) CameraUtils.getReferent(contextRef);
        if(context == null) return;
        new AlertDialog.Builder(context)
                .setTitle(R.string.verify_ftp_server)
                .setMessage(success ? getResourceString(R.string.ftp_server_ok) : getResourceString(R.string.ftp_server_error) + " " + replyCode)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }
}
