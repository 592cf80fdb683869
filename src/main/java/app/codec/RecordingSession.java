package app.codec;

import android.os.ParcelFileDescriptor;

import app.ui.UploadCompletion;

import com.gallalio.android.usbcamera.USBCameraService;

/**
 * The recording file being written: mediaItem is its DocumentFile (SAF tree or file; null before a
 * file exists), fileDescriptor the open descriptor the muxer writes to (its stat size is the bytes
 * written), outputPath its display path; videoEncoder and previewEncoder are the recorders of the
 * main and the preview/secondary stream (either may be null). A split creates a new session for
 * the next file while the old one finishes: stop closes the file and then runs completion (upload /
 * delete / media scan).
 */
public final class RecordingSession {
    public final USBCameraService service;
    public v0.a_2 mediaItem;
    public ParcelFileDescriptor fileDescriptor;
    public String outputPath;
    public VideoRecorder videoEncoder;
    public VideoRecorder previewEncoder;

    public RecordingSession(USBCameraService service) {
        this.service = service;
    }

    /** Stops both encoders, finishes and closes the file, then runs completion. */
    public void stop(UploadCompletion completion) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
