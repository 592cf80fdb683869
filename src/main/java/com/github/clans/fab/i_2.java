package com.github.clans.fab;

/**
 * App runnables R8 placed under this package (kind, target, flag): 1 on the main thread, refresh
 * the server status shown to the UI (target = CameraServer, flag = needsUpdate); 2 tell the
 * service whether the RTSP server is prepared (target = USBCameraService, flag = prepared:
 * status 12 / 13 and the notification).
 */
public final class i_2 implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public i_2(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
