package app.codec;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;
import androidx.documentfile.provider.RawDocumentFile;
import androidx.documentfile.provider.TreeDocumentFile;

import app.http.UriImageSource;
import app.media.MediaScanTask;
import app.ui.CameraUtils;
import app.ui.FtpUploadTask;
import app.ui.UploadCompletion;

import com.gallalio.android.usbcamera.SettingsActivity;
import com.gallalio.android.usbcamera.USBCameraService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The recording file being written: mediaItem is its DocumentFile (SAF tree or file; null before a
 * file exists), fileDescriptor the open descriptor the muxer writes to (its stat size is the bytes
 * written), outputPath its display path; videoEncoder and previewEncoder are the recorders of the
 * main and the preview/secondary stream (either may be null). A split creates a new session for
 * the next file while the old one finishes: stop closes the file and then runs completion (upload /
 * delete / media scan).
 * start creates the file "IPS_yyyyMMdd_HHmmss.mp4" (motion clips in the "MD" folder) where the
 * snapshots go: the SAF tree (service.useDocumentTree), else MediaStore DCIM/USBCamera
 * (CameraUtils.useMediaStore), else the storage folder (SettingsActivity.getStorageFolder).
 */
public final class RecordingSession {
    public final USBCameraService service;
    public DocumentFile mediaItem;
    public ParcelFileDescriptor fileDescriptor;
    public String outputPath;
    public VideoRecorder videoEncoder;
    public VideoRecorder previewEncoder;
    /** The file is a motion clip (uploaded to USBCamera/MD). */
    public boolean motion;

    public RecordingSession(USBCameraService service) {
        this.service = service;
    }

    /**
     * Creates the next file and starts its recorder (the session's previewEncoder when secondary,
     * else its videoEncoder) for width x height I420 frames at frameRate / bitRate, with AAC audio
     * of sampleRate / channels (sampleRate 0 = none). Returns the recorder, or null when no file
     * could be created.
     */
    public VideoRecorder start(boolean secondary, boolean motion, int width, int height, int frameRate, int bitRate,
                               int sampleRate, int channels) throws IOException {
        this.motion = motion;
        final String name = "IPS_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        if (!service.useDocumentTree() && CameraUtils.useMediaStore(service)) {
            final String relativePath = Environment.DIRECTORY_DCIM + "/USBCamera" + (motion ? "/MD" : "");
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, name + ".mp4");
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            // Hidden from the gallery until MediaScanTask publishes the finished file.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            final Uri uri = service.getContentResolver().insert(
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null) {
                return null;
            }
            mediaItem = new TreeDocumentFile(null, service, uri);
            outputPath = relativePath + "/" + name + ".mp4";
        } else {
            DocumentFile folder = service.useDocumentTree() ? DocumentFile.fromTreeUri(service, service.saveTreeUri)
                    : SettingsActivity.getStorageFolder(service);
            if (folder == null) {
                return null;
            }
            if (motion) {
                DocumentFile motionFolder = folder.findFile("MD");
                if (motionFolder == null) {
                    final Uri folderUri = folder.getUri();
                    if ("file".equals(folderUri.getScheme())) {
                        final File dir = new File(folderUri.getPath(), "MD");
                        dir.mkdirs();
                        motionFolder = new RawDocumentFile(folder, dir);
                    } else {
                        motionFolder = folder.createFile(DocumentsContract.Document.MIME_TYPE_DIR, "MD");
                    }
                }
                folder = motionFolder;
            }
            mediaItem = folder != null ? folder.createFile("video/mp4", name) : null;
            if (mediaItem == null) {
                return null;
            }
            final Uri uri = mediaItem.getUri();
            outputPath = "file".equals(uri.getScheme()) ? uri.getPath()
                    : content.ContentUtils.getDisplayPath(service, service.saveTreeUri) + (motion ? "/MD/" : "/") + mediaItem.getName();
        }
        fileDescriptor = service.getContentResolver().openFileDescriptor(mediaItem.getUri(), "rw");
        final VideoRecorder recorder = new VideoRecorder();
        recorder.start(fileDescriptor.getFileDescriptor(), width, height, frameRate, bitRate, sampleRate, channels);
        if (secondary) {
            previewEncoder = recorder;
        } else {
            videoEncoder = recorder;
        }
        return recorder;
    }

    /**
     * Stops both encoders, finishes and closes the file, then runs completion: the file is handed
     * to the media scanner and, when an FTP server is set ("ftp_url" with a host), uploaded by an
     * FtpUploadTask that reports to completion.
     */
    public void stop(UploadCompletion completion) {
        if (videoEncoder != null) {
            videoEncoder.stop();
        }
        if (previewEncoder != null) {
            previewEncoder.stop();
        }
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileDescriptor = null;
        }
        if (mediaItem == null) {
            return;
        }
        new MediaScanTask(service).execute(new UriImageSource(service.getApplicationContext(), mediaItem.getUri(), mediaItem.getName()));
        final String url = service.preferences.getString("ftp_url", "ftp://");
        if (!TextUtils.isEmpty(Uri.parse(url).getHost())) {
            try {
                new Thread(new FtpUploadTask(true, url,
                        service.preferences.getString("ftp_user", ""), service.preferences.getString("ftp_password", ""),
                        motion, mediaItem.getName(), service.getContentResolver().openInputStream(mediaItem.getUri()), completion),
                        "FtpUpload").start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
