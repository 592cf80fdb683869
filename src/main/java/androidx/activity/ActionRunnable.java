/*
 * Packs many small deferred jobs into one Runnable, so each can be posted to a handler, a view or
 * a background runner as a single object. run() switches on the action code and performs one job
 * on the target: fading out a button view, removing port mappings from the gateways found,
 * rendering an overlay drawable, redrawing a meter view, polling a USB device list, starting the
 * camera foreground service, setting up port mappings, refreshing an activity, reconnecting the
 * current camera, or restoring audio and automation after a camera opens. Cases 28 and 27 form a
 * chain: 28 checks that the camera is open and queues 27 on the service's background runner, and
 * 27 checks again before acting. Case 22 is the only case that reposts itself, and any unlisted
 * action code clears an ImageView.
 */
package androidx.activity;

import androidx.appcompat.app.UsbDeviceListener;
import androidx.appcompat.widget.RefreshHolder;

import app.camera.ui.ViewHideAnimatorListener;

import com.gallalio.android.EasyCap.EasyCap;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamera.BootDelayService;
import com.gallalio.android.usbcamera.SettingsActivity;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

import app.http.ConnectState;
import app.http.OverlayRenderer;

import probe.InternetGateway;

import app.ui.CameraServer;
import app.ui.CameraTask;
import app.ui.CameraUtils;
import app.ui.NetworkChangeReceiver;
import app.ui.UsbAttachTask;

import usb.DeviceFilter;
import app.usb.DeviceList;
import usb.DeviceTask;

/**
 * The action number picks the case, and target holds what it acts on, cast to the type it expects.
 * Creating this with an action whose target has the wrong type fails with a ClassCastException only
 * when it runs.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Picks the case in run(). Any value without its own case falls to default, which treats
     * target as an ImageView.
     */
    public final int action;
    /**
     * Held as Object, so each case casts it to its own type. Case 27 expects another
     * ActionRunnable that wraps a UsbAttachTask.
     */
    public final Object target;

    public ActionRunnable(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        // Each case returns on its own, so no case falls through into the next.
        switch (this.action) {
            case 14:
                final android.view.View buttons = ((com.gallalio.android.FloatWindow.FloatingLayout) this.target).findViewById(R.id.layoutButtons);
                // Fades the button view to fully transparent over 300 ms. The
                // ViewHideAnimatorListener gets the same view and receives the animation's events.
                buttons.animate().alpha(0.0f).setDuration(300L).setListener(new ViewHideAnimatorListener(buttons, 0));
                return;
            case 15:
                ConnectState connectState = (ConnectState) this.target;
                // Only the values of this array are read, as external port numbers. Its keys are
                // not used here.
                android.util.SparseIntArray portMappings = connectState.portMappings;
                int size = portMappings.size();
                // Only mapped external ports (positive) are removed. A failure for one is ignored
                // and the loop moves on.
                for (int i = 0; i < size; i++) {
                    int externalPort = portMappings.valueAt(i);
                    if (externalPort > 0) {
                        try {
                            // Gateway discovery with argument 2000 is repeated for every positive
                            // port, so n mapped ports cost up to n discovery rounds. A null result
                            // skips that port.
                            InternetGateway[] gateways = InternetGateway.findAll(2000);
                            if (gateways != null) {
                                for (InternetGateway gateway : gateways) {
                                    // The try wraps the whole lookup, so an exception from one
                                    // gateway leaves the gateways after it untried for that port.
                                    gateway.deletePortMapping(externalPort);
                                }
                            }
                        } catch (Exception e) {
                            // removal failures are ignored
                        }
                    }
                }
                // The mappings are cleared after removal so the same ports are not removed again on
                // the next run.
                portMappings.clear();
                return;
            case 16:
                try {
                    ((OverlayRenderer) this.target).stopped = true;
                    // stopped is true only for the duration of this render call. The finally
                    // resets it to false even if renderDrawable throws.
                    OverlayRenderer.renderDrawable((OverlayRenderer) this.target, ((OverlayRenderer) this.target).animatedDrawable);
                    return;
                } finally {
                    ((OverlayRenderer) this.target).stopped = false;
                }
            case 17:
                ((com.gallalio.android.UI.VUMeterView) this.target).invalidate();
                return;
            case 22:
                // polls for newly attached USB devices and reschedules itself until closed
                if (!((DeviceList) this.target).closed) {
                    try {
                        // Checking closed before the scan, and again in finally, stops the polling
                        // chain once the list is closed.
                        java.util.ArrayList devices = DeviceList.listDevices((DeviceList) this.target);
                        if (!devices.isEmpty()) {
                            java.util.ArrayList accepted = new java.util.ArrayList();
                            // The scan reads seenDevices under its own lock, so no other thread
                            // holding that lock can change it mid-scan.
                            synchronized (((DeviceList) this.target).seenDevices) {
                                int deviceCount = devices.size();
                                for (int i = 0; i < deviceCount; i++) {
                                    android.hardware.usb.UsbDevice usbDevice = (android.hardware.usb.UsbDevice) devices.get(i);
                                    // A device already in seenDevices is skipped, so each poll
                                    // reports only devices not seen before.
                                    if (((DeviceList) this.target).seenDevices.contains(usbDevice)) {
                                        continue;
                                    }
                                    // With no filters, every new device is accepted. Otherwise
                                    // isDefaultMatch is tried before the filter list.
                                    if (((DeviceList) this.target).filters.isEmpty()) {
                                        accepted.add(usbDevice);
                                        continue;
                                    }
                                    if (DeviceList.isDefaultMatch(usbDevice)) {
                                        accepted.add(usbDevice);
                                        continue;
                                    }
                                    java.util.ArrayList filters = ((DeviceList) this.target).filters;
                                    int filterCount = filters.size();
                                    // The first non-null filter that matches decides, and break
                                    // keeps later filters from overriding it. Example: with
                                    // filters [exclude X, include all], device X is rejected
                                    // because the exclude filter comes first. A device that
                                    // matches no filter is not accepted.
                                    for (int j = 0; j < filterCount; j++) {
                                        DeviceFilter deviceFilter = (DeviceFilter) filters.get(j);
                                        if (deviceFilter != null && deviceFilter.matches(usbDevice)) {
                                            if (!deviceFilter.exclude) {
                                                accepted.add(usbDevice);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!accepted.isEmpty()) {
                                // Devices are marked seen before any callback runs, so the next
                                // poll skips them even if a callback fails.
                                synchronized (((DeviceList) this.target).seenDevices) {
                                    ((DeviceList) this.target).seenDevices.addAll(accepted);
                                }
                                // An IllegalStateException from any callback stops the rest of the
                                // callbacks in this batch, but the devices stay marked as seen.
                                synchronized (((DeviceList) this.target).callbackLock) {
                                    try {
                                        int acceptedCount = accepted.size();
                                        for (int i = 0; i < acceptedCount; i++) {
                                            ((DeviceList) this.target).notifyAttached((android.hardware.usb.UsbDevice) accepted.get(i));
                                        }
                                    } catch (IllegalStateException e) {
                                    }
                                }
                                int acceptedCount = accepted.size();
                                for (int i = 0; i < acceptedCount; i++) {
                                    android.hardware.usb.UsbDevice usbDevice = (android.hardware.usb.UsbDevice) accepted.get(i);
                                    DeviceList deviceList = (DeviceList) this.target;
                                    if (!deviceList.closed) {
                                        // Each accepted device also gets a DeviceTask with code 2
                                        // on the main handler, unless the list closed while the
                                        // callbacks ran.
                                        deviceList.mainHandler.post(new DeviceTask(deviceList, usbDevice, 2));
                                    }
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    } finally {
                        if (!((DeviceList) this.target).closed) {
                            ((DeviceList) this.target).pollHandler.postDelayed(this, 2700L);
                        }
                    }
                }
                // When the list is already closed on entry, nothing runs and the chain ends.
                return;
            case 23:
                BootDelayService bootDelayService = (BootDelayService) this.target;
                // The BootDelayService is the context for the intent, and USBCameraService is
                // started as a foreground service.
                bootDelayService.startForegroundService(new android.content.Intent(bootDelayService, USBCameraService.class));
                return;
            case 24:
                NetworkChangeReceiver networkReceiver = (NetworkChangeReceiver) this.target;
                CameraServer cameraServer = (CameraServer) networkReceiver.host.get();
                // When host.get() yields null, no port mapping is set up.
                if (cameraServer != null) {
                    cameraServer.setupPortMapping();
                    return;
                }
                return;
            case 25:
                RefreshHolder holder = (RefreshHolder) this.target;
                // The three refreshes run in this order: state, controls, then status.
                holder.activity.refreshState();
                holder.activity.refreshControls();
                holder.activity.refreshStatus();
                return;
            case 26:
                USBCameraService service = (USBCameraService) ((UsbDeviceListener) this.target).service;
                // The device comes from the first non-null of uvcCamera, easyCap and superCamera,
                // in that order.
                android.hardware.usb.UsbDevice device = null;
                UVCCamera uvcCamera = service.uvcCamera;
                if (uvcCamera != null) {
                    device = uvcCamera.getUsbDevice();
                } else {
                    EasyCap easyCap = service.easyCap;
                    if (easyCap != null) {
                        device = easyCap.getUsbDevice();
                    } else {
                        SuperCamera superCamera = service.superCamera;
                        if (superCamera != null) {
                            device = superCamera.getDevice();
                        }
                    }
                }
                // The device is read before stopCamera(), so it is still known after the camera is
                // stopped.
                service.stopCamera();
                java.util.ArrayList attachedDevices = service.usbMonitor.getDeviceList();
                // The camera reconnects only if that device is still in the monitor's list. If it
                // was unplugged, or no camera was open, the camera stays stopped.
                if (device != null && attachedDevices.contains(device)) {
                    service.usbMonitor.connect(device);
                    return;
                }
                return;
            case 27:
                // This case is queued by case 28 with that ActionRunnable as its target, so
                // target.target is the UsbAttachTask.
                USBCameraService attachService = (USBCameraService) ((UsbAttachTask) ((ActionRunnable) this.target).target).holder.service;
                String deviceKey = null;
                // This case does nothing unless the camera is still open when it runs, which can
                // be later than case 28's check.
                if (attachService.isCameraOpened()) {
                    attachService.onCameraOpened();
                    USBAudio usbAudio = attachService.usbAudio;
                    EasyCap easyCap = attachService.easyCap;
                    // The device key comes from usbAudio first, then easyCap. With neither, no
                    // saved volumes are loaded, but applyMixVolumes still runs with the current
                    // values.
                    if (usbAudio != null) {
                        deviceKey = USBCameraService.getDeviceKey(usbAudio.getDevice());
                    } else if (easyCap != null) {
                        deviceKey = USBCameraService.getDeviceKey(easyCap.getUsbDevice());
                    }
                    if (deviceKey != null) {
                        // restore the mix volumes saved for this device
                        String mixVolumes = attachService.preferences.getString("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_mix_volume_settings", "");
                        try {
                            // The stored value is a JSON object keyed by device key. A missing
                            // field defaults to 1.0, and any parse error leaves the current
                            // volumes unchanged. Example: {"k":{"outputMixVolume":0.5}} for key k
                            // gives USB audio 1.0, mic 1.0 and output 0.5.
                            org.json.JSONObject settings = new org.json.JSONObject(mixVolumes);
                            if (settings.has(deviceKey)) {
                                org.json.JSONObject volumes = settings.getJSONObject(deviceKey);
                                attachService.usbAudioMixVolume = (float) volumes.optDouble("usbAudioMixVolume", 1.0d);
                                attachService.builtInMicMixVolume = (float) volumes.optDouble("builtInMicMixVolume", 1.0d);
                                attachService.outputMixVolume = (float) volumes.optDouble("outputMixVolume", 1.0d);
                            }
                        } catch (Exception e) {
                        }
                    }
                    attachService.applyMixVolumes();
                    attachService.startAudio();
                    attachService.sendStatusBroadcast(18);
                    android.os.PowerManager.WakeLock wakeLock = attachService.wakeLock;
                    // Acquiring only when the lock is not held keeps repeated opens from stacking
                    // acquisitions on the wake lock.
                    if (wakeLock != null && !wakeLock.isHeld()) {
                        attachService.wakeLock.acquire();
                    }
                    if (attachService.previewRequested || attachService.overlayRequested) {
                        attachService.showPreview();
                    }
                    if (attachService.previewWindow != null) {
                        // With wake_up_screen on (the default), the screen is woken whenever a
                        // preview window exists. With it off, wakeScreen runs only when the device
                        // is already interactive.
                        if (attachService.preferences.getBoolean("wake_up_screen", true)) {
                            attachService.wakeScreen();
                        } else {
                            android.os.PowerManager powerManager = (android.os.PowerManager) attachService.getSystemService("power");
                            if (powerManager != null && powerManager.isInteractive()) {
                                attachService.wakeScreen();
                            }
                        }
                    }
                    // Motion detection takes precedence, so auto-record is considered only when
                    // auto motion detection is off.
                    if (attachService.preferences.getBoolean("auto_motion_detect_after_connected", false)) {
                        attachService.startMotionDetection();
                    } else if (attachService.preferences.getBoolean("auto_record_after_connected", false)) {
                        android.os.Handler handler = attachService.handler;
                        // The delay is in seconds. A value of 0 or less records at once. Example:
                        // "5" posts CameraTask 6 after 5000 ms. With a positive delay and no
                        // handler, nothing is recorded.
                        int recordDelay = CameraUtils.parseIntOr(0, attachService.preferences.getString("record_delay", "0"));
                        if (recordDelay <= 0) {
                            attachService.startRecording(false);
                        } else if (handler != null) {
                            handler.postDelayed(new CameraTask(attachService, 6), recordDelay * 1000L);
                        }
                    }
                    // Auto-start from preferences applies only when the service was not launched
                    // with options. Launch options replace these preferences entirely.
                    if (!attachService.launchedWithOptions) {
                        if (attachService.preferences.getBoolean("auto_server_after_connected", false)) {
                            attachService.cameraServer.startServer();
                            // RTSP is restarted only if startServer left the server running and
                            // RTSP is not already up. Broadcast 12 follows each restart.
                            if (attachService.preferences.getBoolean("auto_rtsp_after_connected", false) && !attachService.isRtspServerRunning() && attachService.cameraServer.running) {
                                attachService.cameraServer.restartRtsp();
                                attachService.sendStatusBroadcast(12);
                            }
                        }
                        if (attachService.preferences.getBoolean("auto_rtmp_after_connected", false)) {
                            java.util.ArrayList urls = SettingsActivity.getLivePushUrls(attachService);
                            int urlCount = urls.size();
                            for (int i = 0; i < urlCount; i++) {
                                attachService.startRtmp((String) urls.get(i));
                            }
                        }
                    }
                    if (attachService.launchedWithOptions) {
                        if (attachService.launchServer) {
                            // With launch options, the server is started only if it is not already
                            // running, which avoids a second start.
                            if (!attachService.cameraServer.running) {
                                attachService.cameraServer.startServer();
                            }
                            if (attachService.launchRtsp && !attachService.isRtspServerRunning() && attachService.cameraServer.running) {
                                attachService.cameraServer.restartRtsp();
                                attachService.sendStatusBroadcast(12);
                            }
                        }
                        java.util.ArrayList rtmpUrls = attachService.launchRtmpUrls;
                        // A null URL list means no RTMP push was requested at launch.
                        if (rtmpUrls != null) {
                            int urlCount = rtmpUrls.size();
                            for (int i = 0; i < urlCount; i++) {
                                attachService.startRtmp((String) rtmpUrls.get(i));
                            }
                        }
                    }
                    // The notification is updated last, so it shows every service that was started
                    // above.
                    attachService.updateNotification();
                    return;
                }
                return;
            case 28:
                UsbAttachTask usbAttachTask = (UsbAttachTask) this.target;
                if (((USBCameraService) usbAttachTask.holder.service).isCameraOpened()) {
                    ((USBCameraService) usbAttachTask.holder.service).runInBackground(new ActionRunnable(27, this));
                    return;
                }
                return;
            default:
                ((android.widget.ImageView) this.target).setImageBitmap(null);
                ((android.widget.ImageView) this.target).setImageDrawable(null);
                return;
        }
    }
}
