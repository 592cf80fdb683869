package androidx.activity;

import app.ui.CameraCallbacks;
import app.ui.CameraTask;

import com.gallalio.android.usbcamera.USBCameraService;

/**
 * App task: a capture error reported by a CameraCallbacks, handled on the main thread. kind 4 =
 * EasyCap error, 5 = UVC error: report it
 * (status 32 with the text), close the failed camera and reopen when the device is still attached
 * (EasyCap: CameraTask's default case; UVC: ActionRunnable kind 26 on the service's USB listener).
 */
public final class CameraErrorTask implements Runnable {
    public final CameraCallbacks callbacks;
    public final int error;
    public final String info;
    public final int kind;

    public CameraErrorTask(CameraCallbacks callbacks, int error, String info, int kind) {
        this.callbacks = callbacks;
        this.error = error;
        this.info = info;
        this.kind = kind;
    }

    @Override
    public final void run() {
        final USBCameraService service = callbacks.service;
        // Same wording as a failed UVCCamera.connect: "E:" + code + "/" + text.
        final String message = "E:" + error + "/" + info;
        service.reportError(message, null);
        if (!service.suppressMessages) {
            USBCameraService.showMessage(1, service, message);
        }
        if (kind == 4) {
            service.postCameraTask(new CameraTask(service, 15));
        } else if (service.usbMonitor != null) {
            service.postCameraTask(new ActionRunnable(26, service.usbMonitor.listener));
        }
    }
}
