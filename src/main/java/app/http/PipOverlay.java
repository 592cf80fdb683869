package app.http;

import android.media.Image;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Picture-in-picture settings of the internal (camera2) or secondary camera drawn over the USB
 * picture, and the I420 buffer holding its latest frame. The settings come from
 * InternalCameraOptionsView.fillSettings: positionMode (corner, cycled by a tap), quality, rotation
 * (quarter turns 0..3), sizePercent (PiP width as percent of the picture), marginPercent,
 * uiOpacity, keepOnBackground. lock guards buffer while a frame is copied in or blended out;
 * width x height is the size of the frame in buffer (after rotation).
 */
public final class PipOverlay {
    public final ReentrantLock lock = new ReentrantLock();
    public int positionMode;
    public int quality;
    public int rotation;
    public int sizePercent;
    public int marginPercent;
    public int uiOpacity;
    public boolean keepOnBackground;
    public ByteBuffer buffer;
    public int width;
    public int height;

    /** Returns a direct I420 buffer for a width x height frame (width and height swapped when
     *  swap is set), reallocated only when the size grows. */
    public ByteBuffer ensureBuffer(int width, int height, boolean swap) {
        this.width = swap ? height : width;
        this.height = swap ? width : height;
        final int size = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
        if (buffer == null || buffer.capacity() < size) {
            buffer = ByteBuffer.allocateDirect(size);
        }
        buffer.clear();
        buffer.limit(size);
        return buffer;
    }

    /** Converts a YUV_420_888 image into tightly packed I420 in out, rotated by rotation quarter
     *  turns (clockwise). */
    public static void copyImageToI420(Image image, ByteBuffer out, int rotation) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        final int chromaWidth = (width + 1) / 2;
        final int chromaHeight = (height + 1) / 2;
        copyPlane(planes[0], width, height, out, 0, rotation);
        copyPlane(planes[1], chromaWidth, chromaHeight, out, width * height, rotation);
        copyPlane(planes[2], chromaWidth, chromaHeight, out, width * height + chromaWidth * chromaHeight, rotation);
    }

    /** One plane of width x height samples into out at offset, rotated clockwise. */
    private static void copyPlane(Image.Plane plane, int width, int height, ByteBuffer out, int offset, int rotation) {
        final ByteBuffer src = plane.getBuffer();
        final int rowStride = plane.getRowStride();
        final int pixelStride = plane.getPixelStride();
        final int outWidth = (rotation & 1) != 0 ? height : width;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int dx, dy;
                switch (rotation & 3) {
                    case 1:
                        dx = height - 1 - y;
                        dy = x;
                        break;
                    case 2:
                        dx = width - 1 - x;
                        dy = height - 1 - y;
                        break;
                    case 3:
                        dx = y;
                        dy = width - 1 - x;
                        break;
                    default:
                        dx = x;
                        dy = y;
                        break;
                }
                out.put(offset + dy * outWidth + dx, src.get(y * rowStride + x * pixelStride));
            }
        }
    }

    /** Copies a camera2 frame into this overlay's buffer under lock (skips the frame when the lock
     *  is busy): ensureBuffer + copyImageToI420 with this overlay's rotation. */
    public void updateFromImage(Image image) {
        if (lock.tryLock()) {
            try {
                copyImageToI420(image, ensureBuffer(image.getWidth(), image.getHeight(), (rotation & 1) != 0), rotation);
            } finally {
                lock.unlock();
            }
        }
    }
}
