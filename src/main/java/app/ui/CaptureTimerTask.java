/*
 * Counts recording time and splits recordings. Each run adds one to the service's recordingSeconds
 * unless recording is paused, and splits the current recording whenever that count reaches a whole
 * multiple of the chosen split length. Every run, paused or not, ends by sending status 23, the
 * code the lock screen receiver answers by refreshing the recording-time label.
 */
package app.ui;

import com.gallalio.android.usbcamera.USBCameraService;

import java.util.TimerTask;

public final class CaptureTimerTask extends TimerTask {
    public final boolean useAltInterval;
    public final USBCameraService service;

    public CaptureTimerTask(USBCameraService service, boolean useAltInterval) {
        this.service = service;
        this.useAltInterval = useAltInterval;
    }

    @Override
    public final void run() {
        USBCameraService service = this.service;
        int minutes;
        if (!service.isRecordingPaused()) {
            int seconds = service.recordingSeconds + 1;
            service.recordingSeconds = seconds;
            if (seconds > 0) {
                // useAltInterval picks altSplitMinutes over splitMinutes. With 5 minutes the split
                // happens at 300, 600 and 900 seconds, and 0 or less turns splitting off.
                boolean z = this.useAltInterval;
                if (z) {
                    minutes = service.altSplitMinutes;
                } else {
                    minutes = service.splitMinutes;
                }
                if (minutes > 0) {
                    if (seconds % (minutes * 60) == 0) {
                        service.splitRecording(service.currentRecording);
                    }
                }
            }
        }
        service.sendStatusBroadcast(23);
    }
}
