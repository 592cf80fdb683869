package app.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.provider.MediaStore;

import app.http.UriImageSource;

import com.gallalio.android.usbcamera.USBCameraService;

/**
 * Makes saved snapshots and recordings visible in the gallery: in the background, scans each
 * UriImageSource (MediaScannerConnection.scanFile for file paths; a MediaStore item is published
 * by clearing its IS_PENDING flag). Documents of a SAF tree are the provider's own and need
 * neither.
 */
public final class MediaScanTask extends AsyncTask<UriImageSource, Void, Void> {
    public final USBCameraService service;

    public MediaScanTask(USBCameraService service) {
        this.service = service;
    }

    @Override
    protected Void doInBackground(UriImageSource... sources) {
        for (UriImageSource source : sources) {
            if (ContentResolver.SCHEME_FILE.equals(source.uri.getScheme())) {
                MediaScannerConnection.scanFile(source.context, new String[]{source.uri.getPath()}, null, null);
            } else if (MediaStore.AUTHORITY.equals(source.uri.getAuthority())) {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                source.context.getContentResolver().update(source.uri, values, null, null);
            }
        }
        return null;
    }
}
