/*
 * Saves one JPEG snapshot. The constructor picks a destination, records a path for display and
 * opens an output stream on it. The destination is a chosen document tree, the DCIM/USBCamera
 * MediaStore collection, or a file in the save directory. writeFrame then writes the bytes, closes
 * the stream, adds location metadata, scans the media and reports the path, and may start an FTP
 * upload. It ends by broadcasting status 26 and nulling the stream, so a second call returns
 * false.
 */
package app.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.documentfile.provider.DocumentFile;
import androidx.documentfile.provider.RawDocumentFile;
import androidx.documentfile.provider.TreeDocumentFile;

import app.http.UriImageSource;
import com.gallalio.android.usbcamera.SettingsActivity;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

public final class PhotoSaver {
    /**
     * Null when no destination URI was created or opening failed; writeFrame then throws inside
     * its try and returns false.
     */
    public OutputStream outputStream;
    public final USBCameraService service;
    public final Uri uri;
    /**
     * Text shown in the saved message. In the MediaStore and tree cases it is a readable location,
     * not a path that can be opened.
     */
    public final String displayPath;
    public final String fileName;
    public final boolean scanMedia;

    public PhotoSaver(USBCameraService service, String fileName, boolean scanMedia) {
        this.service = service;

        this.scanMedia = scanMedia;
        SparseIntArray events = USBCameraService.deviceSelections;
        if (!service.useDocumentTree()) {
            // A fileName of abc gives IPC_abc.jpg, used both as the MediaStore display name and as
            // the file name.
            String mediaName = "IPC_" + fileName + ".jpg";
            this.fileName = mediaName;
            Uri newImageUri = null;
            if (CameraUtils.useMediaStore(service)) {
                try {
                    ContentResolver contentResolver = service.getApplicationContext().getContentResolver();
                    Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + "USBCamera");
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, mediaName);
                    // If insert returns null or throws, uri stays null and no stream is opened.
                    newImageUri = contentResolver.insert(collection, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                uri = newImageUri;
                this.displayPath = "DCIM/USBCamera/" + this.fileName;
            } else {
                this.displayPath = SettingsActivity.ensureSaveDir() + "/" + mediaName;
                uri = Uri.fromFile(new File(this.displayPath));
            }
        } else {
            // The tree branch passes the name without .jpg and gives the MIME type separately,
            // while fileName still keeps the .jpg form for display and upload.
            String mediaName = "IPC_" + fileName;
            this.fileName = mediaName + ".jpg";
            DocumentFile parent = DocumentFile.fromTreeUri(service,
                    service.saveTreeUri);
            DocumentFile documentFile = parent.createFile("image/jpeg", mediaName);
            // If createFile fails, uri stays null and the save later returns false.
            uri = documentFile != null ? ((TreeDocumentFile) documentFile).uri : null;

            String treeRelPath = content.ContentUtils.getDisplayPath(service, service.saveTreeUri);
            this.displayPath = treeRelPath + "/" + this.fileName;
        }

        if (uri != null) {
            try {
                // A failure here is ignored and leaves outputStream null.
                outputStream = service.getContentResolver().openOutputStream(uri, "rw");
            } catch (Exception ignored) {
            }
        }
    }

    public final boolean writeFrame(ByteBuffer buffer, int length) {
        try {
            WritableByteChannel channel = Channels.newChannel(outputStream);
            ((Buffer) buffer).position(0);
            ((Buffer) buffer).limit(length);
            channel.write(buffer);
            outputStream.flush();
            outputStream.close();
            Uri file = uri;
            USBCameraService svc = service;
            if (file != null) {
                CameraUtils.writeImageMetadata(svc, file, svc.locationListener.lastLocation, svc.exifLocationEnabled);
            }
            final UriImageSource[] imageSources;
            // The media scan task runs only when scanMedia was requested, but the scanner
            // broadcast below goes out for any saved URI.
            if (scanMedia && file != null) {
                imageSources = new UriImageSource[1];
                Context appContext = svc.getApplicationContext();
                Uri source = file;
                String name = fileName;
                imageSources[0] = new UriImageSource(appContext, source, name);
                new app.media.MediaScanTask(svc).execute(imageSources);
            }

            if (file != null) {
                svc.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", file));
            }

            svc.showMessage(
                    0,
                    svc,
                    svc.getString(R.string.save) + '"' + this.displayPath + '"');

            // With an FTP server set ("ftp_url" with a host) the photo is uploaded, as recordings are.
            final String url = svc.preferences.getString("ftp_url", "ftp://");
            if (file != null && !TextUtils.isEmpty(Uri.parse(url).getHost())) {
                final InputStream stream = svc.getContentResolver().openInputStream(file);
                // file-scheme URIs, from the save-directory case, are wrapped as a raw File;
                // MediaStore and tree URIs use the tree wrapper.
                final DocumentFile saved = "file".equals(file.getScheme()) ? new RawDocumentFile(null, new File(file.getPath())) : new TreeDocumentFile(null, svc, file);
                new Thread(new FtpUploadTask(true, url, svc.preferences.getString("ftp_user", ""), svc.preferences.getString("ftp_password", ""),
                        false, fileName, stream, new UploadCompletion(stream, false, saved, svc)), "FtpUpload").start();
            }
            return true;
        } catch (Exception ignored) {
            // Any failure, a null stream included, ends here. The second close may throw on its
            // own, and that is swallowed too.
            try {
                outputStream.close();
            } catch (Exception closeFailed) {
            }
            return false;
        } finally {
            // Cleared on success and failure alike, so the closed stream is never reused.
            outputStream = null;
            // The snapshot has ended: a status the receivers do not handle only refreshes the
            // controls, so the main screen's snapshot button is enabled again.
            service.sendStatusBroadcast(26);
        }

    }
}
