/*
 * Uploads one stream to an FTP server named by a URL. It connects, logs in, makes and enters the
 * URL path and then a USBCamera folder, stores the stream in binary passive mode under remoteName,
 * and passes whether storing worked to the UploadCompletion. Every path that does not reach the
 * store reports false instead.
 */
package app.ui;

import android.text.TextUtils;
import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.InputStream;
import java.net.URL;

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
                FTPClient ftpClient = new FTPClient();
                try {
                    URL ftpUrl = new URL(url);
                    if (ftpUrl.getProtocol().equalsIgnoreCase("ftp")) {
                        String host = ftpUrl.getHost();
                        ftpClient.connect(host, ftpUrl.getPort() == -1 ? 21 : ftpUrl.getPort());
                        String user = this.user;
                        String password = this.password;
                        ftpClient.login(user, password);
                        // The boolean that login returns is not used. The reply code of the last
                        // command decides, and a refused login goes to logout and a false result.
                        if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                            String ftpPath = ftpUrl.getPath();
                            if (TextUtils.isEmpty(ftpPath)) {
                                ftpPath = "/";
                            }
                            // MKD replies are not checked, so a directory that already exists does
                            // not stop the upload; CWD then enters it.
                            ftpClient.sendCommand("MKD", ftpPath);
                            ftpClient.sendCommand("CWD", ftpPath);
                            // Motion-detection uploads go to USBCamera/MD under the URL path, and
                            // all others to USBCamera.
                            if (this.motionDetection) {
                                ftpClient.sendCommand("MKD", "USBCamera/MD");
                                ftpClient.sendCommand("CWD", "USBCamera/MD");
                            } else {
                                ftpClient.sendCommand("MKD", "USBCamera");
                                ftpClient.sendCommand("CWD", "USBCamera");
                            }
                            // transfer settings; binary mode once the server accepts TYPE I
                            ftpClient.setBufferSize(1024);
                            ftpClient.setControlEncoding("UTF-8");
                            ftpClient.enterLocalPassiveMode();
                            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                            // storeFile writes the whole stream under remoteName in the current
                            // directory and returns whether the server accepted it.
                            final boolean stored = ftpClient.storeFile(this.remoteName, this.stream);
                            uploadCompletion.complete(stored);
                            Log.d("FTP", stored ? "upload successed" : "upload failed");
                            // This return skips the final false report; the finally block still
                            // logs out and disconnects.
                            return;
                        }
                        // Reached only when the login reply is not positive. finally then repeats
                        // logout and disconnect with errors ignored, and the result is reported as
                        // false.
                        ftpClient.logout();
                        ftpClient.disconnect();
                    }
                } catch (Exception e) {
                    // An exception is only printed; the result is then reported as false below.
                    e.printStackTrace();
                } finally {
                    // Logout and disconnect, each with errors ignored, also end an upload and run
                    // after an exception.
                    try {
                        ftpClient.logout();
                    } catch (Exception ignored) {
                    }
                    try {
                        ftpClient.disconnect();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Reached when FTP is disabled, the URL is empty, the scheme is not ftp, the login is
        // refused, or an exception was thrown.
        uploadCompletion.complete(false);
    }
}
