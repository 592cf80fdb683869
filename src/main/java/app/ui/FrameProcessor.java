/*
 * Connects decoded video Images to the camera's YUV drawing input, and is handed to the decoders
 * as their listener. Each processed frame passes its plane buffers, strides and crop offset to
 * drawYuv, then counts toward a periodic camera.requestFrame().
 */
package app.ui;

import android.graphics.Rect;
import android.media.Image;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamera.USBCameraService;

/**
 * Passes decoded frames to the UVC camera's YUV input.
 */
public final class FrameProcessor {
    public final USBCameraService mService;
    /**
     * Counts frames since the last requestFrame call; only throttleCamera changes it.
     */
    public int frameCount = 0;

    public FrameProcessor(USBCameraService service) { mService = service; }

    /** Refreshes the camera once every 50 frames. */
    public final void throttleCamera(UVCCamera camera) {
        // The comparison uses the value before the increment: values 0 to 48 pass, and the call
        // that sees 49 resets the count and requests, so the 50th call triggers.
        if (frameCount++ > 48) { frameCount = 0; camera.requestFrame(); }
    }

    /** Feed an Image (from the decoder) to the native pipeline. */
    public final void processImage(final Image image, final int width, final int height,
                      final long timestamp) {
        // The crop's top and left go to drawYuv as the start offset, so padding rows or columns
        // from the decoder are skipped.
        final Rect crop = image.getCropRect();
        final Image.Plane[] planes = image.getPlanes();
        final int strideY = planes[0].getRowStride();
        final int strideU = planes[1].getRowStride();
        final int strideV = planes[2].getRowStride();
        final int pixelStrideY = planes[0].getPixelStride();
        final int pixelStrideU = planes[1].getPixelStride();
        final int pixelStrideV = planes[2].getPixelStride();
        final UVCCamera camera = mService.uvcCamera;
        // The plane data is read before this check, but nothing is drawn or counted without a
        // camera.
        if (camera == null) return;
        camera.drawYuv(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(),
                strideY, strideU, strideV,
                pixelStrideY, pixelStrideU, pixelStrideV,
                crop.top, crop.left,
                width, height, timestamp);
        // Only frames that were actually drawn count toward the throttle.
        throttleCamera(camera);
    }
}
