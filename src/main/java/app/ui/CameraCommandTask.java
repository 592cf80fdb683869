package app.ui;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamera.USBCameraService;

/**
 * Runnable for camera commands; {@code mode} selects which command to execute.
 */
public final class CameraCommandTask implements Runnable {
    /**
     * Mode 0 runs a trigger action given by arg. Any other mode treats arg as an index into
     * supportedSizes.
     */
    private static final int MODE_TRIGGER = 0;

    public final int mode;
    public final int arg; // mode-specific argument
    public final USBCameraService service;

    public CameraCommandTask(USBCameraService service, int arg, int mode) {
        this.mode = mode;
        this.service = service;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (mode) {
            case MODE_TRIGGER:
                // arg 1 toggles recording and arg 2 takes a snapshot, under the same guards as
                // media-button actions; other values do nothing.
                if (arg == 1) {
                    if (!service.busy) {
                        if (!service.motionDetection.isRunning()) {
                            if (service.isCameraOpened()) {
                                if (service.isRecording()) {
                                    service.stopRecording(false);
                                    service.vibrate(1000L);
                                } else if (service.startRecording(false)) {
                                    USBCameraService.vibratePattern(service, new long[]{0, 500, 500, 500});
                                }
                            }
                        }
                    }
                } else if (arg == 2) {
                    service.takeSnapshot();
                }
                break;
            default:
                final UVCCamera ucam = service.uvcCamera;
                // An index outside supportedSizes is ignored.
                if (ucam != null && arg >= 0 && arg < service.supportedSizes.size()) {
                    final Size vsz = ucam.getCurrentSize();
                    if (vsz != null) {
                        final Size ncsz = service.supportedSizes.get(arg);
                        // setFrameSize is called only when width, height or fps differ from the
                        // chosen entry, or the format differs from service.previewFormat.
                        if (vsz.width != ncsz.width || vsz.height != ncsz.height ||
                                vsz.format != service.previewFormat || vsz.frameInterval != ncsz.frameInterval) {
                            service.setFrameSize(service.previewFormat, ncsz.width, ncsz.height, ncsz.frameInterval);
                        }
                    }
                }
                break;
        }
    }
}
