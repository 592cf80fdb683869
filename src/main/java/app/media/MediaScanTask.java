package app.media;

import android.os.AsyncTask;

import app.http.UriImageSource;

import com.gallalio.android.usbcamera.USBCameraService;

/**
 * Makes saved snapshots visible in the gallery: in the background, scans each UriImageSource
 * (MediaScannerConnection.scanFile for file paths, a MediaStore update for content uris).
 */
public final class MediaScanTask extends AsyncTask<UriImageSource, Void, Void> {
    public final USBCameraService service;

    public MediaScanTask(USBCameraService service) {
        this.service = service;
    }

    @Override
    protected Void doInBackground(UriImageSource... sources) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
