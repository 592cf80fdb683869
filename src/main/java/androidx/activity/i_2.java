package androidx.activity;

import androidx.appcompat.app.UsbDeviceListener;
import androidx.appcompat.widget.RefreshHolder;

import app.camera.ui.ViewHideAnimatorListener;

import com.gallalio.android.EasyCap.EasyCap;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamera.BootDelayService;
import com.gallalio.android.usbcamera.MainActivity;
import com.gallalio.android.usbcamera.SettingsActivity;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

import app.http.ConnectState;
import app.http.OverlayRenderer;

import probe.ProbeListener;

import app.ui.CameraServer;
import app.ui.CameraTask;
import app.ui.CameraUtils;
import app.ui.NetworkChangeReceiver;
import app.ui.UsbAttachTask;

import usb.DeviceFilter;
import app.usb.DeviceList;
import usb.DeviceTask;

/**
 * The action is chosen by a, and b holds its target, which each case casts to the type it expects.
 * Creating this with a tag whose target has the wrong type fails with a ClassCastException only
 * when it runs.
 */
public final class i_2 implements java.lang.Runnable {
    public final int a;
    public final java.lang.Object b;

    public i_2(int i, java.lang.Object obj) {
        this.a = i;
        this.b = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 14:
                final android.view.View findViewById = ((com.gallalio.android.FloatWindow.FloatingLayout) this.b).findViewById(R.id.layoutButtons);
                // The buttons fade to transparent over 300 ms. The listener handles what happens
                // after the fade.
                findViewById.animate().alpha(0.0f).setDuration(300L).setListener(new ViewHideAnimatorListener(findViewById, 0));
                return;
            case 15:
                ConnectState connectState = (ConnectState) this.b;
                android.util.SparseIntArray sparseIntArray = connectState.portMappings;
                android.util.SparseIntArray sparseIntArray2 = connectState.portMappings;
                int size = sparseIntArray.size();
                // Only positive counts are delivered. A failure for one count is ignored and the
                // loop moves on.
                for (int i2 = 0; i2 < size; i2++) {
                    int valueAt = sparseIntArray2.valueAt(i2);
                    if (valueAt > 0) {
                        try {
                            ProbeListener[] listeners = ProbeListener.findAll(2000);
                            if (listeners != null) {
                                for (ProbeListener probeListener : listeners) {
                                    probeListener.onValue(valueAt);
                                }
                            }
                        } catch (java.lang.Exception e3) {
                            // delivery failures are ignored
                        }
                    }
                }
                // Counts are cleared after delivery so the same values are not sent again on the
                // next run.
                sparseIntArray2.clear();
                return;
            case 16:
                // stopped is true only for the duration of this render. finally resets it even if
                // rendering throws.
                try {
                    ((OverlayRenderer) this.b).stopped = true;
                    OverlayRenderer.renderDrawable((OverlayRenderer) this.b, ((OverlayRenderer) this.b).animatedDrawable);
                    return;
                } finally {
                    ((OverlayRenderer) this.b).stopped = false;
                }
            case 17:
                ((com.gallalio.android.UI.VUMeterView) this.b).invalidate();
                return;
            case 22:
                // polls for newly attached USB devices and reschedules itself until closed
                if (!((DeviceList) this.b).closed) {
                    // finally reposts this poll every 2700 ms even if listing throws. Once closed
                    // is true, nothing reposts, and polling stops for good.
                    try {
                        java.util.ArrayList devices = DeviceList.listDevices((DeviceList) this.b);
                        if (!devices.isEmpty()) {
                            java.util.ArrayList arrayList = new java.util.ArrayList();
                            synchronized (((DeviceList) this.b).seenDevices) {
                                int size2 = devices.size();
                                for (int i6 = 0; i6 < size2; i6++) {
                                    android.hardware.usb.UsbDevice usbDevice = (android.hardware.usb.UsbDevice) devices.get(i6);
                                    // A device already in seenDevices is never reported twice.
                                    if (((DeviceList) this.b).seenDevices.contains(usbDevice)) {
                                        continue;
                                    }
                                    // With no filters every new device is accepted, and a default
                                    // match is accepted before any filter is checked.
                                    if (((DeviceList) this.b).filters.isEmpty()) {
                                        arrayList.add(usbDevice);
                                        continue;
                                    }
                                    if (DeviceList.isDefaultMatch(usbDevice)) {
                                        arrayList.add(usbDevice);
                                        continue;
                                    }
                                    java.util.ArrayList arrayList2 = ((DeviceList) this.b).filters;
                                    int size3 = arrayList2.size();
                                    // The first filter that matches decides: an exclude filter
                                    // rejects the device. A device that no filter matches is not
                                    // reported.
                                    for (int i7 = 0; i7 < size3; i7++) {
                                        DeviceFilter deviceFilter = (DeviceFilter) arrayList2.get(i7);
                                        if (deviceFilter != null && deviceFilter.matches(usbDevice)) {
                                            if (!deviceFilter.exclude) {
                                                arrayList.add(usbDevice);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!arrayList.isEmpty()) {
                                // Devices are marked seen before listeners are told, so a failing
                                // notification does not cause them to be reported again on the
                                // next poll.
                                synchronized (((DeviceList) this.b).seenDevices) {
                                    ((DeviceList) this.b).seenDevices.addAll(arrayList);
                                }
                                synchronized (((DeviceList) this.b).callbackLock) {
                                    // An IllegalStateException ends the loop, so the remaining
                                    // devices are not notified in this pass.
                                    try {
                                        int size4 = arrayList.size();
                                        for (int i8 = 0; i8 < size4; i8++) {
                                            ((DeviceList) this.b).notifyAttached((android.hardware.usb.UsbDevice) arrayList.get(i8));
                                        }
                                    } catch (java.lang.IllegalStateException unused) {
                                    }
                                }
                                int size5 = arrayList.size();
                                for (int i9 = 0; i9 < size5; i9++) {
                                    android.hardware.usb.UsbDevice usbDevice2 = (android.hardware.usb.UsbDevice) arrayList.get(i9);
                                    DeviceList deviceList2 = (DeviceList) this.b;
                                    // closed is checked per device so no task is posted after the
                                    // list is closed mid-loop.
                                    if (!deviceList2.closed) {
                                        deviceList2.mainHandler.post(new DeviceTask(deviceList2, usbDevice2, 2));
                                    }
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    } finally {
                        if (!((DeviceList) this.b).closed) {
                            ((DeviceList) this.b).pollHandler.postDelayed(this, 2700L);
                        }
                    }
                }
                return;
            case 23:
                BootDelayService bootDelayService = (BootDelayService) this.b;
                bootDelayService.startForegroundService(new android.content.Intent(bootDelayService, USBCameraService.class));
                return;
            case 24:
                NetworkChangeReceiver networkReceiver = (NetworkChangeReceiver) this.b;
                CameraServer cameraServer = (CameraServer) networkReceiver.host.get();
                // Does nothing once the reference returns null.
                if (cameraServer != null) {
                    java.text.SimpleDateFormat dateFormat = CameraServer.httpDateFormat;
                    cameraServer.setupPortMapping();
                    return;
                }
                return;
            case 25:
                RefreshHolder holder = (RefreshHolder) this.b;
                MainActivity mainActivity = (MainActivity) holder.activity;
                boolean recordingActive = MainActivity.recordingActive;
                mainActivity.refreshState();
                ((MainActivity) holder.activity).refreshControls();
                ((MainActivity) holder.activity).refreshStatus();
                return;
            case 26:
                USBCameraService uSBCameraService = (USBCameraService) ((UsbDeviceListener) this.b).service;
                // The device is read before stopCamera so it can be reconnected afterwards. The
                // first non-null source wins: uvcCamera, then easyCap, then superCamera.
                android.hardware.usb.UsbDevice usbDevice3 = null;
                UVCCamera uVCCamera = uSBCameraService.uvcCamera;
                if (uVCCamera != null) {
                    usbDevice3 = uVCCamera.getUsbDevice();
                } else {
                    EasyCap easyCap = uSBCameraService.easyCap;
                    if (easyCap != null) {
                        usbDevice3 = easyCap.getUsbDevice();
                    } else {
                        SuperCamera superCamera = uSBCameraService.superCamera;
                        if (superCamera != null) {
                            usbDevice3 = superCamera.getDevice();
                        }
                    }
                }
                uSBCameraService.stopCamera();
                java.util.ArrayList attachedDevices = uSBCameraService.usbMonitor.getDeviceList();
                // The device is reconnected only if the monitor still lists it as attached.
                if (usbDevice3 != null && attachedDevices.contains(usbDevice3)) {
                    uSBCameraService.usbMonitor.connect(usbDevice3);
                    return;
                }
                return;
            case 27:
                // This case is queued by case 28 with that i_2 as its target, so b.b is the
                // UsbAttachTask.
                USBCameraService uSBCameraService2 = (USBCameraService) ((UsbAttachTask) ((i_2) this.b).b).holder.service;
                android.util.SparseIntArray sparseIntArray3 = USBCameraService.deviceSelections;
                java.lang.String str = null;
                // Nothing happens unless the camera is open by the time this runs.
                if (uSBCameraService2.isCameraOpened()) {
                    uSBCameraService2.onCameraOpened();
                    USBAudio uSBAudio = uSBCameraService2.usbAudio;
                    EasyCap easyCap2 = uSBCameraService2.easyCap;
                    if (uSBAudio != null) {
                        // The key comes from usbAudio when present, otherwise from easyCap. With
                        // neither, the saved volumes are not read.
                        str = USBCameraService.getDeviceKey(uSBAudio.getDevice());
                    } else if (easyCap2 != null) {
                        str = USBCameraService.getDeviceKey(easyCap2.getUsbDevice());
                    }
                    if (str != null) {
                        // restore the mix volumes saved for this device
                        java.lang.String string2 = uSBCameraService2.preferences.getString("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_mix_volume_settings", "");
                        try {
                            org.json.JSONObject jSONObject = new org.json.JSONObject(string2);
                            if (jSONObject.has(str)) {
                                org.json.JSONObject jSONObject2 = jSONObject.getJSONObject(str);
                                uSBCameraService2.usbAudioMixVolume = (float) jSONObject2.optDouble("usbAudioMixVolume", 1.0d);
                                uSBCameraService2.builtInMicMixVolume = (float) jSONObject2.optDouble("builtInMicMixVolume", 1.0d);
                                uSBCameraService2.outputMixVolume = (float) jSONObject2.optDouble("outputMixVolume", 1.0d);
                            }
                        } catch (java.lang.Exception unused2) {
                        }
                    }
                    uSBCameraService2.applyMixVolumes();
                    uSBCameraService2.startAudio();
                    uSBCameraService2.sendStatusBroadcast(18);
                    android.os.PowerManager.WakeLock wakeLock = uSBCameraService2.wakeLock;
                    if (wakeLock != null && !wakeLock.isHeld()) {
                        uSBCameraService2.wakeLock.acquire();
                    }
                    if (uSBCameraService2.previewRequested || uSBCameraService2.overlayRequested) {
                        uSBCameraService2.showPreview();
                    }
                    if (uSBCameraService2.previewWindow != null) {
                        // With wake_up_screen on (the default), the screen is always woken. With
                        // it off, wakeScreen runs only if the device is already interactive.
                        if (uSBCameraService2.preferences.getBoolean("wake_up_screen", true)) {
                            uSBCameraService2.wakeScreen();
                        } else {
                            android.os.PowerManager powerManager = (android.os.PowerManager) uSBCameraService2.getSystemService("power");
                            if (powerManager != null && powerManager.isInteractive()) {
                                uSBCameraService2.wakeScreen();
                            }
                        }
                    }
                    // Auto motion detection takes precedence. Auto recording is then not started.
                    if (uSBCameraService2.preferences.getBoolean("auto_motion_detect_after_connected", false)) {
                        uSBCameraService2.startMotionDetection();
                    } else if (uSBCameraService2.preferences.getBoolean("auto_record_after_connected", false)) {
                        android.os.Handler handler = uSBCameraService2.handler;
                        // record_delay is in seconds. For example, "5" posts the recording task
                        // 5000 ms later. Zero or less starts recording at once.
                        int recordDelay = CameraUtils.parseIntOr(0, uSBCameraService2.preferences.getString("record_delay", "0"));
                        if (recordDelay <= 0) {
                            uSBCameraService2.startRecording(false);
                        } else if (handler != null) {
                            handler.postDelayed(new CameraTask(uSBCameraService2, 6), recordDelay * 1000L);
                        }
                    }
                    // The auto_* preferences apply only when the service was not launched with
                    // options. When it was, only the launch fields below are used.
                    if (!uSBCameraService2.launchedWithOptions) {
                        if (uSBCameraService2.preferences.getBoolean("auto_server_after_connected", false)) {
                            uSBCameraService2.cameraServer.startServer();
                            // RTSP starts only if the server is actually running after start().
                            if (uSBCameraService2.preferences.getBoolean("auto_rtsp_after_connected", false) && !uSBCameraService2.isRtspServerRunning() && uSBCameraService2.cameraServer.running) {
                                uSBCameraService2.cameraServer.restartRtsp();
                                uSBCameraService2.sendStatusBroadcast(12);
                            }
                        }
                        if (uSBCameraService2.preferences.getBoolean("auto_rtmp_after_connected", false)) {
                            java.util.ArrayList o = SettingsActivity.getLivePushUrls(uSBCameraService2);
                            int size6 = o.size();
                            for (int i9 = 0; i9 < size6; i9++) {
                                uSBCameraService2.startRtmp((java.lang.String) o.get(i9));
                            }
                        }
                    }
                    if (uSBCameraService2.launchedWithOptions) {
                        if (uSBCameraService2.launchServer) {
                            if (!uSBCameraService2.cameraServer.running) {
                                uSBCameraService2.cameraServer.startServer();
                            }
                            // The server is started only if not already running. RTSP needs the
                            // server running and no RTSP stream already active.
                            if (uSBCameraService2.launchRtsp && !uSBCameraService2.isRtspServerRunning() && uSBCameraService2.cameraServer.running) {
                                uSBCameraService2.cameraServer.restartRtsp();
                                uSBCameraService2.sendStatusBroadcast(12);
                            }
                        }
                        java.util.ArrayList arrayList3 = uSBCameraService2.launchRtmpUrls;
                        if (arrayList3 != null) {
                            int size7 = arrayList3.size();
                            for (int i10 = 0; i10 < size7; i10++) {
                                uSBCameraService2.startRtmp((java.lang.String) arrayList3.get(i10));
                            }
                        }
                    }
                    uSBCameraService2.updateNotification();
                    return;
                }
                return;
            case 28:
                UsbAttachTask usbAttachTask = (UsbAttachTask) this.b;
                // Camera state is checked again here, and the follow-up work runs through
                // runInBackground.
                if (((USBCameraService) usbAttachTask.holder.service).isCameraOpened()) {
                    ((USBCameraService) usbAttachTask.holder.service).runInBackground(new i_2(27, this));
                    return;
                }
                return;
            default:
                ((android.widget.ImageView) this.b).setImageBitmap(null);
                ((android.widget.ImageView) this.b).setImageDrawable(null);
                return;
        }
    }
}
