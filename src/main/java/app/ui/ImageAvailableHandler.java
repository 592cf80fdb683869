/*
 * Takes frames from a camera ImageReader and passes them on only while the service is live pushing
 * or its camera server is running. Mode 0 copies each frame into the PipOverlay's buffer in I420
 * layout while holding the overlay's lock. Any other mode hands the frame to the service's
 * imageFrame. Only the newest image is taken, and it is closed after use.
 */
package app.ui;

import android.media.Image;
import android.media.ImageReader;

import app.http.PipOverlay;

import com.gallalio.android.usbcamera.USBCameraService;

import java.util.concurrent.locks.ReentrantLock;

public final class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {

    public final int mode;
    public final USBCameraService service;

    public ImageAvailableHandler(USBCameraService instance, int mode) {
        this.mode = mode;
        this.service = instance;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        switch (mode)
        {
            case 0:
            {
                ReentrantLock lock;
                // Keeps two deliveries to this listener from handling images at the same time.
                synchronized (this) {
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        if (service.isLivePushing() || service.cameraServer.running) {
                            PipOverlay overlay = service.pipOverlay;
                            lock = overlay.lock;
                            // Skip the frame if the overlay is busy
                            if (lock.tryLock()) {
                                try {
                                    int width = image.getWidth();
                                    int height = image.getHeight();
                                    // Rotation 1 or 3 asks ensureBuffer for a flipped buffer, and
                                    // 0 or 2 for an unflipped one. The buffer is sized from the
                                    // image's width and height.
                                    boolean flip = overlay.rotation == 1 || overlay.rotation == 3;
                                    PipOverlay.copyImageToI420(image, overlay.ensureBuffer(width, height, flip), overlay.rotation);
                                } finally {
                                    lock.unlock();
                                }
                            }
                        }
                        // Closed even when nothing was copied, which frees a slot in the reader
                        // for the next frame.
                        image.close();
                    }
                }
            }
            break;
            default:
            {
                synchronized (this) {
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        if (service.isLivePushing() || service.cameraServer.running) {
                            service.imageFrame.updateFromImage(image);
                        }
                        image.close();
                    }
                }
            }
            break;
        }
    }

}
