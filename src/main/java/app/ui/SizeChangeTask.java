package app.ui;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.usbcamera.USBCameraService;

import java.util.List;

/**
 * Posted to the service's camera thread by the video-size and audio-format dialogs: restarts the
 * USB camera's preview at width x height of the given format type and frame interval (100 ns
 * units, 0 = the size's default), keeping the service's preview fields in step. type is the
 * chosen Size's type (its still capture method), so the format is the one of the camera's sizes
 * with these values: the current format when it has them, else the first in sort order.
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
        int format = -1;
        for (Size size : sizes) {
            if (size.width == width && size.height == height && size.type == type
                    && (frameInterval == 0 || size.frameInterval == frameInterval || contains(size.frameIntervals, frameInterval))) {
                if (format == -1 || size.format == service.previewFormat) {
                    format = size.format;
                }
            }
        }
        if (format == -1) {
            return;
        }
        service.setFrameSize(format, width, height, frameInterval);
        service.sendStatusBroadcast(20);
    }
}
