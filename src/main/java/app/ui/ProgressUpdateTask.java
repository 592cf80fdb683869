/*
 * Runnable that passes the service's current video width and height, with the stored timestamp
 * divided by the service's timeBase, to updateProgress.
 */
package app.ui;

import com.gallalio.android.usbcamera.USBCameraService;

public final class ProgressUpdateTask implements Runnable {
    public final USBCameraService service;
    /**
     * Raw timestamp in timeBase units, fixed at construction.
     */
    public final long timestamp;

    public ProgressUpdateTask(USBCameraService service, long timestamp) {
        this.service = service;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        USBCameraService service = this.service;
        // Width and height are read when run executes, not when the task is built.
        int width = service.getVideoWidth();
        int height = service.getVideoHeight();
        // Timestamp is scaled by timeBase as a float; for example 45000 with timeBase 90000 gives
        // 0.5.
        service.updateProgress(width, (this.timestamp * 1.0f) / service.timeBase, height);
    }
}
