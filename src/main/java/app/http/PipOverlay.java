package app.http;

import android.media.Image;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Picture-in-picture settings of the internal (camera2) or secondary camera drawn over the USB
 * picture, and the I420 buffer holding its latest frame. The settings come from
 * InternalCameraOptionsView.fillSettings: positionMode (corner, cycled by a tap), quality, rotation
 * (quarter turns 0..3), sizePercent (PiP width as percent of the picture), marginPercent,
 * uiOpacity, keepOnBackground. lock guards buffer while a frame is copied in or blended out.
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

    /** Returns a direct I420 buffer for a width x height frame (width and height swapped when
     *  swap is set), reallocated only when the size grows. */
    public ByteBuffer ensureBuffer(int width, int height, boolean swap) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Converts a YUV_420_888 image into tightly packed I420 in out, rotated by rotation quarter
     *  turns. */
    public static void copyImageToI420(Image image, ByteBuffer out, int rotation) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Copies a camera2 frame into this overlay's buffer under lock (skips the frame when the lock
     *  is busy): ensureBuffer + copyImageToI420 with this overlay's rotation. */
    public void updateFromImage(Image image) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
