package app.ui;

import android.text.TextUtils;
import android.util.Log;

import app.support.ContentUtils;
import o5.d_2;

import java.io.InputStream;
import java.net.URL;

/**
 * Uploads one stream to the FTP URL and reports the outcome through the callback.
 */
public final class FtpUploadTask implements Runnable {
    public final UploadCompletion callback;
    public final boolean ftpEnabled;
    public final String password;
    public final boolean motionDetection;
    public final String remoteName;
    public final InputStream stream;
    public final String url;
    public final String user;

    public FtpUploadTask(boolean ftpEnabled, String url, String user, String password, boolean motionDetection, String remoteName, InputStream inputStream, UploadCompletion uploadCompletion) {
        this.ftpEnabled = ftpEnabled;
        this.url = url;
        this.user = user;
        this.password = password;
        this.motionDetection = motionDetection;
        this.remoteName = remoteName;
        this.stream = inputStream;
        this.callback = uploadCompletion;
    }

    @Override
    public final void run() {
        UploadCompletion uploadCompletion = this.callback;
        boolean ftpEnabled = this.ftpEnabled;
        if (ftpEnabled) {
            String url = this.url;
            if (!TextUtils.isEmpty(url)) {
                d_2 ftpClient = new d_2();
                try {
                    URL ftpUrl = new URL(url);
                    // The scheme check ignores case; any other scheme skips the upload and reports
                    // failure below.
                    if (ftpUrl.getProtocol().equalsIgnoreCase("ftp")) {
                        String host = ftpUrl.getHost();
                        // Port 21 is used when the URL gives none.
                        ftpClient.a(ftpUrl.getPort() == -1 ? 21 : ftpUrl.getPort(), host);
                        String user = this.user;
                        String password = this.password;
                        ftpClient.h(user, password);
                        if (ContentUtils.isPositiveReply(ftpClient.h)) {
                            String ftpPath = ftpUrl.getPath();
                            // An empty URL path uploads under the server root.
                            if (TextUtils.isEmpty(ftpPath)) {
                                ftpPath = "/";
                            }
                            // MKD replies are not checked, so an existing directory does not stop
                            // the upload. CWD then moves into it.
                            ftpClient.e("MKD", ftpPath);
                            ftpClient.e("CWD", ftpPath);
                            if (this.motionDetection) {
                                ftpClient.e("MKD", "USBCamera/MD");
                                ftpClient.e("CWD", "USBCamera/MD");
                            } else {
                                ftpClient.e("MKD", "USBCamera");
                                ftpClient.e("CWD", "USBCamera");
                            }
                            // transfer settings; binary mode once the server accepts TYPE I
                            ftpClient.x = 1024;
                            ftpClient.k = "UTF-8";
                            ftpClient.q = 2;
                            ftpClient.t = null;
                            ftpClient.s = -1;
                            if (ContentUtils.isPositiveReply(ftpClient.e("TYPE", "I"))) {
                                ftpClient.u = 2;
                            }
                            ftpClient.j(this.stream, this.remoteName);
                            uploadCompletion.complete(true);
                            Log.d("FTP", "upload successed");
                        }
                        ftpClient.i();
                        ftpClient.f();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The two calls from the success path are repeated here, each with errors
                    // ignored, so they also run after an exception.
                    try {
                        ftpClient.i();
                    } catch (Exception e2) {
                    }
                    try {
                        ftpClient.f();
                    } catch (Exception e3) {
                    }
                }
            }
        }
        // Reached when FTP is disabled, the URL is empty, the scheme is not ftp, or an exception
        // was thrown.
        uploadCompletion.complete(false);
    }
}
