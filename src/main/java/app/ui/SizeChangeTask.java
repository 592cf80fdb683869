package app.ui;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.usbcamera.USBCameraService;

import java.util.List;

/**
 * Posted to the service's camera thread by the video-size and audio-format dialogs: restarts the
 * USB camera's preview at width x height of the given format type (the chosen Size's pixel
 * format) and frame interval (100 ns units, 0 = the size's default), keeping the service's
 * preview fields in step, when the camera has that size.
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

    private static boolean contains(long[] intervals, long interval) {
        if (intervals != null) {
            for (long value : intervals) {
                if (value == interval) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void run() {
        final List<Size> sizes = service.supportedSizes;
        if (service.uvcCamera == null || sizes == null) {
            return;
        }
        for (Size size : sizes) {
            if (size.format == type && size.width == width && size.height == height
                    && (frameInterval == 0 || size.frameInterval == frameInterval || contains(size.frameIntervals, frameInterval))) {
                service.setFrameSize(type, width, height, frameInterval);
                service.sendStatusBroadcast(20);
                return;
            }
        }
    }
}
