/*
 * Finishes an upload: it closes the source when the source is a stream and, if the upload worked
 * and deleteAfterUpload is set, deletes the target file.
 */
package app.ui;

import android.content.Context;

import com.gallalio.android.usbcamera.USBCameraService;
import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.io.InputStream;

public final class UploadCompletion {
    public final Context context;
    public final boolean deleteAfterUpload;
    public final Object source;
    public final DocumentFile target;

    /**
     * The service serves as the context for the resolver delete; the path kept as source is never
     * opened here.
     */
    public UploadCompletion(USBCameraService service, boolean deleteAfterUpload, DocumentFile file, String source) {
        this.context = service;
        this.deleteAfterUpload = deleteAfterUpload;
        this.target = file;
        this.source = source;
    }

    public UploadCompletion(InputStream inputStream, boolean deleteAfterUpload, DocumentFile file, Context context) {
        this.source = inputStream;
        this.deleteAfterUpload = deleteAfterUpload;
        this.target = file;
        this.context = context;
    }

    public void complete(boolean uploaded) {
        DocumentFile file = this.target;
        // A failed close is ignored so the deletion steps still run. A source given as a path
        // has no stream to close: the uploader opened its own.
        try {
            if (this.source instanceof InputStream) ((InputStream) this.source).close();
        } catch (IOException e) {
        }
        // Deletion runs only after a successful upload. DocumentFile.delete and a content resolver
        // delete on the file's Uri are both tried, each with errors ignored, so the second still
        // runs if the first throws.
        if (uploaded && this.deleteAfterUpload) {
            try {
                file.delete();
            } catch (Exception ignored) {
            }
            try {
                this.context.getContentResolver().delete(file.getUri(), null, null);
            } catch (Exception ignored) {
            }
        }
    }
}
