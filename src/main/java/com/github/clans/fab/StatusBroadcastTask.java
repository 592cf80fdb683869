package com.github.clans.fab;

import com.gallalio.android.usbcamera.USBCameraService;

import app.ui.CameraServer;
import app.ui.CameraUtils;

/**
 * App runnables (kind, target, flag): 1 on the main thread, refresh
 * the server status shown to the UI (target = CameraServer, flag = needsUpdate); 2 tell the
 * service whether the RTSP server is prepared (target = USBCameraService, flag = prepared:
 * status 12 / 13 and the notification).
 */
public final class StatusBroadcastTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public StatusBroadcastTask(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                // UPnP result (status 5: WAN url or "unavailable"); a new mapping also changes
                // the addresses the notification shows.
                final USBCameraService service = (USBCameraService) CameraUtils.getReferent(((CameraServer) target).serviceRef);
                if (service == null) return;
                service.sendStatusBroadcast(5);
                if (flag) service.updateNotification();
                return;
            }
            case 2: {
                final USBCameraService service = (USBCameraService) target;
                service.sendStatusBroadcast(flag ? 12 : 13);
                service.updateNotification();
                return;
            }
        }
    }
}
