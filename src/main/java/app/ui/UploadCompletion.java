package app.ui;

import android.content.Context;

import com.gallalio.android.usbcamera.USBCameraService;
import v0.a_2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Run when an upload ends. The source is always closed; the file is deleted only after a
 * successful upload with deleteAfterUpload set.
 */
public final class UploadCompletion {
    public final Context context;
    public final boolean deleteAfterUpload;
    public final Object source;
    public final a_2 target;

    public UploadCompletion(USBCameraService service, boolean deleteAfterUpload, a_2 file, String source) {
        this.context = service;
        this.deleteAfterUpload = deleteAfterUpload;
        this.target = file;
        this.source = source;
    }

    public UploadCompletion(InputStream inputStream, boolean deleteAfterUpload, a_2 file, Context context) {
        this.source = inputStream;
        this.deleteAfterUpload = deleteAfterUpload;
        this.target = file;
        this.context = context;
    }

    public void complete(boolean uploaded) {
        a_2 file = this.target;
        // A failed close is ignored so the deletion steps still run. A source given as a path
        // has no stream to close: the uploader opened its own.
        try {
            if (this.source instanceof InputStream) ((InputStream) this.source).close();
        } catch (IOException e) {
        }
        if (uploaded && this.deleteAfterUpload) {
            // Each deletion step is tried on its own. A failure in the first does not prevent the
            // content resolver delete.
            try {
                file.c();
            } catch (Exception e2) {
            }
            try {
                this.context.getContentResolver().delete(file.h(), null, null);
            } catch (Exception e3) {
            }
        }
    }
}
