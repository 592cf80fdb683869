package app.ui;

import com.gallalio.android.usbcamera.USBCameraService;

/**
 * Posted to the service's camera thread by the video-size and audio-format dialogs: restarts the
 * USB camera's preview at width x height of the given format type and frame interval (100 ns
 * units, 0 = the size's default), keeping the service's preview fields in step.
 */
public final class SizeChangeTask implements Runnable {
    public final USBCameraService service;
    public final int width;
    public final int height;
    public final int type;
    public final long frameInterval;

    public SizeChangeTask(USBCameraService service, int width, int height, int type, long frameInterval) {
        this.service = service;
        this.width = width;
        this.height = height;
        this.type = type;
        this.frameInterval = frameInterval;
    }

    @Override
    public final void run() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
