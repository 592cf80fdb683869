package androidx.activity;

import app.ui.CameraCallbacks;

/**
 * App lambda R8 placed under this package (not androidx code): a capture error reported by a
 * CameraCallbacks, handled on the main thread. kind 4 = EasyCap error, 5 = UVC error: report it
 * (status 32 with the text), close the failed camera and reopen when the device is still attached.
 */
public final class g_2 implements Runnable {
    public final CameraCallbacks callbacks;
    public final int error;
    public final String info;
    public final int kind;

    public g_2(CameraCallbacks callbacks, int error, String info, int kind) {
        this.callbacks = callbacks;
        this.error = error;
        this.info = info;
        this.kind = kind;
    }

    @Override
    public final void run() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
