/*
 * Runs one service job, chosen by a fixed action code, against a USBCameraService; most jobs
 * (0–14, plus a default) read and change the service's shared fields such as usbAudio,
 * motionPending, recordingSession and the preview size. Some jobs queue follow-up tasks through
 * postCameraTask: job 0 queues job 5 and the default job queues job 4. Job 13 reposts this same
 * object on the service handler every 4800 ms while recording goes on. Because every branch reads
 * the service's current state when it runs, a queued task acts on whatever state holds at that
 * moment, not at construction.
 */
package app.ui;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import app.codec.RecordingSession;
import app.ui.tasks.DispatchRunnable;
import app.usb.DeviceList;

import com.gallalio.android.EasyCap.EasyCap;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

public final class CameraTask implements Runnable {
    /**
     * Selects the branch in run; it is final, so a reposted instance repeats the same job.
     */
    public final int action;
    public final USBCameraService service;

    public CameraTask(USBCameraService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        int action = this.action;
        USBCameraService cameraService = this.service;
        UsbDevice usbDevice = null;
        switch (action) {
            case 0:
                // Job 0 re-opens the USB audio device; with no audio object there is nothing to
                // re-open.
                if (cameraService.usbAudio == null) {
                    return;
                }
                UsbDevice audioDevice;
                // The audio is left alone while recording, while motion detection runs or is
                // pending, or when the audio object has no device.
                if (cameraService.isRecording() || cameraService.motionDetection.isRunning() || cameraService.motionPending || (audioDevice = cameraService.usbAudio.getDevice()) == null) {
                    return;
                }
                // The field is cleared before release, so other jobs see no audio object while it
                // is torn down and reopened.
                USBAudio usbAudio = cameraService.usbAudio;
                cameraService.usbAudio = null;
                usbAudio.release();
                // Passing true to openDevice with the monitor's handle for the same device opens
                // it again; job 5 then restarts the preview.
                cameraService.openDevice(cameraService.usbMonitor.getHandle(audioDevice), true);
                cameraService.postCameraTask(new CameraTask(cameraService, 5));
                return;
            case 1:
                // Stays empty if building the names throws, so the eject prompt is still shown,
                // with a blank device list.
                String deviceNames = "";
                try {
                    // Only the first open capture object adds a name, checked as UVC, then
                    // EasyCap, then SuperCamera.
                    StringBuilder builder = new StringBuilder(256);
                    UVCCamera uvcCamera = cameraService.uvcCamera;
                    if (uvcCamera != null) {
                        builder.append(cameraService.getDeviceName(uvcCamera.getUsbDevice()));
                    } else {
                        EasyCap easyCap = cameraService.easyCap;
                        if (easyCap != null) {
                            builder.append(cameraService.getDeviceName(easyCap.getUsbDevice()));
                        } else {
                            SuperCamera superCamera = cameraService.superCamera;
                            if (superCamera != null) {
                                builder.append(cameraService.getDeviceName(superCamera.getDevice()));
                            }
                        }
                    }
                    if (cameraService.usbAudio == null) {
                        deviceNames = builder.toString();
                    } else {
                        UVCCamera currentCamera = cameraService.uvcCamera;
                        UsbDevice cameraDevice = currentCamera == null ? null : currentCamera.getUsbDevice();
                        // A camera that also provides the audio is listed only once.
                        if (cameraDevice != null && cameraDevice.equals(cameraService.usbAudio.getDevice())) {
                            deviceNames = builder.toString();
                        } else {
                            // With a separate audio device the text becomes, for example, "cam
                            // name, audio name".
                            builder.append(", ").append(cameraService.getDeviceName(cameraService.usbAudio.getDevice()));
                            deviceNames = builder.toString();
                        }
                    }
                } catch (Exception e) {
                }
                // The camera is closed before the eject prompt is shown.
                cameraService.closeCamera();
                cameraService.showMessage(1, cameraService, cameraService.getString(R.string.safely_eject_prompt, deviceNames));
                return;
            case 2:
                // Jobs 2 and 4 re-apply the stored preview size, start the preview and then
                // refresh the preview texture.
                cameraService.setPreviewSize(cameraService.previewWidth, cameraService.previewHeight);
                cameraService.startPreview();
                cameraService.updatePreviewTexture();
                return;
            case 3: {
                cameraService.reopenCamera();
                return;
            }
            case 4:
                cameraService.setPreviewSize(cameraService.previewWidth, cameraService.previewHeight);
                cameraService.startPreview();
                cameraService.updatePreviewTexture();
                return;
            case 5:
                cameraService.startPreview();
                return;
            case 6:
                // Idle state is updated only when motion detection is neither running nor pending.
                if (cameraService.motionDetection.isRunning() || cameraService.motionPending) {
                    return;
                }
                cameraService.updateIdleState(false);
                return;
            case 7: {
                // Recording is stopped before the service shuts down.
                cameraService.stopRecording(false);
                cameraService.shutdown();
                return;
            }
            case 8: {
                cameraService.handleCaptureTimer();
                return;
            }
            case 9: {
                cameraService.restartLivePush();
                return;
            }
            case 10:
                MotionDetection motionDetection = cameraService.motionDetection;
                // Detection starts only with an open camera; either way motionPending is cleared
                // and a status code is broadcast, 15 on start and 16 on stop.
                if (!cameraService.isCameraOpened()) {
                    cameraService.motionPending = false;
                    cameraService.sendStatusBroadcast(16);
                    motionDetection.stop();
                    return;
                }
                motionDetection.start();
                cameraService.motionPending = false;
                cameraService.sendStatusBroadcast(15);
                return;
            case 11:
                // Devices are closed first, then the USB monitor is released; a failure in release
                // is only printed.
                cameraService.closeDevices();
                try {
                    DeviceList deviceList = cameraService.usbMonitor;
                    if (deviceList == null) {
                        return;
                    }
                    deviceList.release();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 12:
                cameraService.refreshStatus();
                return;
            case 13: {
                // Job 13 is a periodic space check; when nothing is recording it returns without
                // reposting, which ends the loop.
                if (cameraService.isRecording()) {
                    boolean secondary = cameraService.useSecondary;
                    // The limit check runs only when the flag for the stream in use (secondary or
                    // primary) is set.
                    if (secondary ? cameraService.secondaryLimitCheck : cameraService.primaryLimitCheck) {
                        cameraService.checkLimit(secondary);
                    }
                    // Prefer the size of the open descriptor; fall back to the file's length.
                    RecordingSession session = cameraService.recordingSession;
                    // Size stays 0 when the session has no media item; getStatSize on the open
                    // descriptor is used first, and the DocumentFile length only if there is no
                    // descriptor or the call throws.
                    long size = 0L;
                    if (session.mediaItem != null) {
                        boolean sized = false;
                        try {
                            ParcelFileDescriptor fileDescriptor = session.fileDescriptor;
                            if (fileDescriptor != null) {
                                size = fileDescriptor.getStatSize();
                                sized = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!sized) {
                            size = session.mediaItem.length();
                        }
                    }
                    cameraService.recordedSize = size;
                    cameraService.freeSpace = cameraService.getFreeSpace();
                    Log.w("SpaceChecker", "C: " + cameraService.recordedSize + " S: " + cameraService.freeSpace);
                    // A negative freeSpace skips this stop; for example freeSpace 50,000,000 is
                    // below 83,886,080, so recording stops, status 24 is sent and the warning is
                    // shown with no repost.
                    if (cameraService.freeSpace >= 0 && cameraService.freeSpace < 83886080) {
                        cameraService.stopRecording(cameraService.useSecondary);
                        cameraService.sendStatusBroadcast(24);
                        cameraService.showMessage(1, cameraService, cameraService.getString(R.string.not_enough_space_warning));
                        return;
                    } else {
                        // With splitting on, a file of 3,900,000,000 bytes or more is closed and a
                        // new one started; 3,899,999,999 keeps the current file.
                        if (cameraService.splitEnabled && cameraService.recordedSize >= 3900000000L) {
                            boolean secondaryStream = cameraService.useSecondary;
                            if (cameraService.isRecording()) {
                                RecordingSession recordingSession = cameraService.recordingSession;
                                if (recordingSession != null) {
                                    String outputPath = recordingSession.outputPath;
                                    DocumentFile mediaItem = recordingSession.mediaItem;
                                    // The finished file's item and path are captured before stop,
                                    // and a fresh session replaces the old one before
                                    // startRecording uses it.
                                    recordingSession.stop(new UploadCompletion(cameraService, secondaryStream, mediaItem, outputPath));
                                    cameraService.recordingSession = new RecordingSession(cameraService);
                                }
                                cameraService.startRecording(secondaryStream);
                            }
                        }
                        // Reposting this instance keeps the check running every 4800 ms; with no
                        // handler the loop ends here.
                        Handler handler = cameraService.handler;
                        if (handler != null) {
                            handler.postDelayed(this, 4800L);
                            return;
                        }
                        return;
                    }
                }
                return;
            }
            case 14: {
                // Job 14 splits the recording on demand, using the same steps as the automatic
                // split, but not while the service reports busy.
                if (cameraService.isBusy()) {
                    return;
                }
                boolean secondaryStream = cameraService.useSecondary;
                if (cameraService.isRecording()) {
                    RecordingSession recordingSession = cameraService.recordingSession;
                    if (recordingSession != null) {
                        String outputPath = recordingSession.outputPath;
                        DocumentFile mediaItem = recordingSession.mediaItem;
                        recordingSession.stop(new UploadCompletion(cameraService, secondaryStream, mediaItem, outputPath));
                        cameraService.recordingSession = new RecordingSession(cameraService);
                    }
                    cameraService.startRecording(secondaryStream);
                    return;
                }
                return;
            }
            default:
                UsbDevice videoDevice;
                // The default job re-opens the EasyCap capture device; it does nothing while
                // recording, while motion detection runs or is pending, or without a device.
                if (cameraService.easyCap == null || cameraService.isRecording() || cameraService.motionDetection.isRunning() || cameraService.motionPending || (videoDevice = cameraService.easyCap.getUsbDevice()) == null) {
                    return;
                }
                // The audio device is read before closeDevices so it can be passed to
                // openCaptureDevice with the video device.
                USBAudio currentAudio = cameraService.usbAudio;
                if (currentAudio != null) {
                    usbDevice = currentAudio.getDevice();
                }
                // The dispatch task is queued before the devices are closed.
                cameraService.postCameraTask(new DispatchRunnable(16, cameraService));
                cameraService.closeDevices();
                // If the monitor no longer lists the video device, the camera is closed instead of
                // re-opened.
                if (!cameraService.usbMonitor.contains(videoDevice)) {
                    cameraService.closeCamera();
                    return;
                }
                cameraService.openCaptureDevice(cameraService.usbMonitor.getHandle(videoDevice), videoDevice, usbDevice);
                cameraService.applySettings();
                cameraService.startCapture();
                // Job 4 is queued to set the preview size and start the preview after capture
                // starts.
                cameraService.postCameraTask(new CameraTask(cameraService, 4));
                cameraService.sendStatusBroadcast(18);
                PowerManager.WakeLock wakeLock = cameraService.wakeLock;
                // The wake lock is acquired only if it exists and is not already held, so it is
                // not acquired twice.
                if (wakeLock == null || wakeLock.isHeld()) {
                    return;
                }
                cameraService.wakeLock.acquire();
                return;
        }
    }
}
