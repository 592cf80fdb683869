package androidx.activity;

import androidx.appcompat.app.o0_2;
import androidx.appcompat.app.p0_2;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.c1_2;
import androidx.appcompat.widget.w1_2;
import androidx.constraintlayout.helper.widget.Carousel;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;
import androidx.viewpager.widget.ViewPager;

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

import compat.ContextHelper;

import drag.SheetCallbackProvider;

import app.http.ConnectState;
import app.http.OverlayRenderer;

import menu.PanelMenu;

import probe.ProbeListener;

import app.ui.tasks.SheetStateScheduler;

import app.ui.CameraServer;
import app.ui.CameraTask;
import app.ui.CameraUtils;
import app.ui.IdleTimeoutReceiver;
import app.ui.UsbAttachTask;

import usb.DeviceFilter;
import app.usb.DeviceList;
import usb.DeviceTask;

import views.ViewRegistry;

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
            // Only two failures are swallowed, each matched by its exact message: the one after
            // onSaveInstanceState and the null FragmentHostCallback handler. Any other message,
            // including a null one, is rethrown.
            case 0:
                try {
                    androidx.activity.ComponentActivity.c((androidx.activity.ComponentActivity) this.b);
                    return;
                } catch (java.lang.IllegalStateException e) {
                    if (android.text.TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        return;
                    } else {
                        throw e;
                    }
                } catch (java.lang.NullPointerException e5) {
                    if (android.text.TextUtils.equals(e5.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        return;
                    } else {
                        throw e5;
                    }
                }
            case 1:
                p0_2 delegate = (p0_2) this.b;
                android.view.Window.Callback callback = delegate.e;
                PanelMenu panelMenu = delegate.K0();
                if (panelMenu != null) {
                    panelMenu.pauseUpdates();
                }
                // resumeUpdates sits in finally, so updates resume even if a callback throws. If
                // either callback rejects the menu, the menu is cleared again so no half-built
                // entries show.
                try {
                    panelMenu.clear();
                    if (!callback.onCreatePanelMenu(0, panelMenu) || !callback.onPreparePanel(0, null, panelMenu)) {
                        panelMenu.clear();
                    }
                    return;
                } finally {
                    if (panelMenu != null) {
                        panelMenu.resumeUpdates();
                    }
                }
            case 2:
                c1_2 listView = (c1_2) this.b;
                listView.l = null;
                listView.drawableStateChanged();
                return;
            case 3:
                ((Toolbar) this.b).E();
                return;
            case 4:
                // This runs once per animation frame while o stays true, and reposts itself at the
                // end.
                androidx.core.widget.h_2 scrollHelper = (androidx.core.widget.h_2) this.b;
                android.view.View view = scrollHelper.c;
                androidx.core.widget.a_2 scroller = scrollHelper.a;
                if (scrollHelper.o) {
                    // On the first frame after m is set, the start times are reset to now and h to
                    // 0.5.
                    if (scrollHelper.m) {
                        scrollHelper.m = false;
                        long currentAnimationTimeMillis = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
                        scroller.e = currentAnimationTimeMillis;
                        scroller.g = -1L;
                        scroller.f = currentAnimationTimeMillis;
                        scroller.h = 0.5f;
                    }
                    // This stops for good once the time is past g + i (only when g is positive) or
                    // once e() reports false.
                    if ((scroller.g > 0 && android.view.animation.AnimationUtils.currentAnimationTimeMillis() > scroller.g + scroller.i) || !scrollHelper.e()) {
                        scrollHelper.o = false;
                        return;
                    }
                    // One ACTION_CANCEL (action 3) is sent to the view once, guarded by n, so its
                    // own touch handling stops while this code scrolls it.
                    if (scrollHelper.n) {
                        scrollHelper.n = false;
                        long uptimeMillis = android.os.SystemClock.uptimeMillis();
                        android.view.MotionEvent obtain = android.view.MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                        view.onTouchEvent(obtain);
                        obtain.recycle();
                    }
                    if (scroller.f == 0) {
                        throw new java.lang.RuntimeException("Cannot compute scroll delta before calling start()");
                    }
                    long currentAnimationTimeMillis2 = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
                    // The step is (-4t² + 4t) × elapsed ms × d. This peaks at t = 0.5, where the
                    // factor is 1, and is 0 at t = 0 and t = 1. For example, t = 0.25 gives 0.75;
                    // over 16 ms that is 12 × d.
                    float interpolated = scroller.a(currentAnimationTimeMillis2);
                    long elapsed = currentAnimationTimeMillis2 - scroller.f;
                    // f is moved to now so the next frame measures only its own elapsed time.
                    scroller.f = currentAnimationTimeMillis2;
                    scrollHelper.q.scrollListBy((int) (((((interpolated * interpolated) * (-4.0f)) + (4.0f * interpolated)) * ((float) elapsed)) * scroller.d));
                    java.util.WeakHashMap weakHashMap = ViewRegistry.viewMap;
                    view.postOnAnimation(this);
                    return;
                }
                return;
            case 5:
                androidx.media.a_2 connection = (androidx.media.a_2) this.b;
                connection.d.b.remove(connection.b.a.getBinder());
                return;
            case 6:
                EditTextPreferenceDialogFragmentCompat editTextPreferenceDialogFragmentCompat = (EditTextPreferenceDialogFragmentCompat) this.b;
                java.lang.Runnable runnable = editTextPreferenceDialogFragmentCompat.u0;
                long j2 = editTextPreferenceDialogFragmentCompat.v0;
                // A v0 of -1 means no keyboard request is pending. Retries continue only for 1000
                // ms of thread time after v0.
                if (j2 != -1 && j2 + 1000 > android.os.SystemClock.currentThreadTimeMillis()) {
                    android.view.View view2 = editTextPreferenceDialogFragmentCompat.s0;
                    if (view2 == null || !view2.isFocused()) {
                        // If the field lost focus, the pending request is dropped instead of
                        // retried.
                        editTextPreferenceDialogFragmentCompat.v0 = -1L;
                        return;
                    }
                    if (((android.view.inputmethod.InputMethodManager) editTextPreferenceDialogFragmentCompat.s0.getContext().getSystemService("input_method")).showSoftInput(editTextPreferenceDialogFragmentCompat.s0, 0)) {
                        editTextPreferenceDialogFragmentCompat.v0 = -1L;
                        return;
                    } else {
                        // keyboard not shown yet, retry shortly
                        editTextPreferenceDialogFragmentCompat.s0.removeCallbacks(runnable);
                        editTextPreferenceDialogFragmentCompat.s0.postDelayed(runnable, 50L);
                        return;
                    }
                }
                return;
            case 7:
                android.view.ViewGroup listContainer = ((androidx.preference.PreferenceFragment) this.b).c;
                listContainer.focusableViewAvailable(listContainer);
                return;
            case 8:
                android.view.ViewGroup recyclerView = ((androidx.preference.PreferenceFragmentCompat) this.b).W;
                recyclerView.focusableViewAvailable(recyclerView);
                return;
            case 9:
                ((androidx.preference.PreferenceGroupAdapter) this.b).l();
                return;
            case 10:
                androidx.recyclerview.widget.m_2 fastScroller = (androidx.recyclerview.widget.m_2) this.b;
                android.animation.ValueAnimator valueAnimator = fastScroller.z;
                int i = fastScroller.A;
                // A value of 1 cancels the running animator before fading, 2 fades directly, and
                // any other value leaves it alone.
                if (i != 1) {
                    if (i != 2) {
                        return;
                    }
                } else {
                    valueAnimator.cancel();
                }
                fastScroller.A = 3;
                // The fade starts from the current animated value, not 1, so there is no jump. It
                // reaches 0 over 500 ms.
                valueAnimator.setFloatValues(((java.lang.Float) valueAnimator.getAnimatedValue()).floatValue(), 0.0f);
                valueAnimator.setDuration(500);
                valueAnimator.start();
                return;
            case 11:
                ((androidx.recyclerview.widget.StaggeredGridLayoutManager) this.b).E0();
                return;
            case 12:
                android.view.View view3 = ((com.google.android.material.textfield.TextInputLayout) this.b).c.f;
                view3.performClick();
                view3.jumpDrawablesToCurrentState();
                return;
            case 13:
                SheetStateScheduler sheetStateScheduler = (SheetStateScheduler) this.b;
                // The flag is cleared before anything else so scheduleState can queue another
                // pass.
                sheetStateScheduler.scheduled = false;
                com.google.android.material.bottomsheet.BottomSheetBehavior bottomSheetBehavior = (com.google.android.material.bottomsheet.BottomSheetBehavior) sheetStateScheduler.behavior;
                SheetCallbackProvider sheetCallbackProvider = bottomSheetBehavior.O;
                // While the sheet is still settling, the pending state is deferred to a later
                // pass. Otherwise it is applied only when N is 2.
                if (sheetCallbackProvider != null && sheetCallbackProvider.isSettling()) {
                    sheetStateScheduler.scheduleState(sheetStateScheduler.pendingState);
                    return;
                } else {
                    if (bottomSheetBehavior.N == 2) {
                        bottomSheetBehavior.J(sheetStateScheduler.pendingState);
                        return;
                    }
                    return;
                }
            case 14:
                final android.view.View findViewById = ((com.gallalio.android.FloatWindow.FloatingLayout) this.b).findViewById(R.id.layoutButtons);
                // The buttons fade to transparent over 300 ms. The listener handles what happens
                // after the fade.
                findViewById.animate().alpha(0.0f).setDuration(300L).setListener(new ViewHideAnimatorListener(findViewById, 0));
                return;
            case 15:
                ConnectState connectState = (ConnectState) this.b;
                android.util.SparseIntArray sparseIntArray = connectState.pingCounts;
                android.util.SparseIntArray sparseIntArray2 = connectState.pingCounts;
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
            case 18:
                ((Carousel) this.b).m.C(0.0f);
                throw null;
            case 19:
                ((SheetCallbackProvider) this.b).setState(0);
                return;
            case 20:
                ((ViewPager) this.b).j(0);
                return;
            case 21:
                androidx.drawerlayout.widget.b_2 drawerCallback = (androidx.drawerlayout.widget.b_2) this.b;
                androidx.drawerlayout.widget.DrawerLayout drawerLayout = drawerCallback.f;
                // Gravity 3 is LEFT and 5 is RIGHT. The target position lets only edgeSize pixels
                // of the drawer show. A left drawer 300 px wide with edgeSize 20 moves to left =
                // -280. On a 1080 px wide layout, a right drawer moves to left = 1060.
                int edgeSize = drawerCallback.d.o;
                int i3 = drawerCallback.c;
                int i4 = i3 == 3 ? 1 : 0;
                android.view.View drawer;
                int width;
                if (i4 != 0) {
                    drawer = drawerLayout.d(3);
                    width = (drawer != null ? -drawer.getWidth() : 0) + edgeSize;
                } else {
                    drawer = drawerLayout.d(5);
                    width = drawerLayout.getWidth() - edgeSize;
                }
                // The drawer moves only when it exists, has not already passed the peek position
                // on its side, and f() returns 0.
                if (drawer != null && ((i4 != 0 && drawer.getLeft() < width) || (i4 == 0 && drawer.getLeft() > width)) && drawerLayout.f(drawer) == 0) {
                    androidx.drawerlayout.widget.DrawerLayout.LayoutParams layoutParams = (androidx.drawerlayout.widget.DrawerLayout.LayoutParams) drawer.getLayoutParams();
                    drawerCallback.d.u(drawer, width, drawer.getTop());
                    layoutParams.c = true;
                    drawerLayout.invalidate();
                    // close the drawer on the opposite edge
                    android.view.View otherDrawer = drawerLayout.d(i3 == 3 ? 5 : 3);
                    if (otherDrawer != null) {
                        drawerLayout.b(otherDrawer, true);
                    }
                    // q makes sure the ACTION_CANCEL (action 3) reaches the children only once, so
                    // their touch handling stops while the drawer peeks.
                    if (!drawerLayout.q) {
                        long uptimeMillis2 = android.os.SystemClock.uptimeMillis();
                        android.view.MotionEvent obtain2 = android.view.MotionEvent.obtain(uptimeMillis2, uptimeMillis2, 3, 0.0f, 0.0f, 0);
                        int childCount = drawerLayout.getChildCount();
                        for (int i5 = 0; i5 < childCount; i5++) {
                            drawerLayout.getChildAt(i5).dispatchTouchEvent(obtain2);
                        }
                        obtain2.recycle();
                        drawerLayout.q = true;
                        return;
                    }
                    return;
                }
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
                ContextHelper.startService(bootDelayService, new android.content.Intent(bootDelayService, (java.lang.Class<?>) USBCameraService.class));
                return;
            case 24:
                IdleTimeoutReceiver idleTimeoutReceiver = (IdleTimeoutReceiver) this.b;
                CameraServer cameraServer = (CameraServer) idleTimeoutReceiver.service.get();
                // Does nothing once the reference returns null.
                if (cameraServer != null) {
                    java.text.SimpleDateFormat dateFormat = CameraServer.dateFormat;
                    cameraServer.setupPortMapping();
                    return;
                }
                return;
            case 25:
                w1_2 holder = (w1_2) this.b;
                MainActivity mainActivity = (MainActivity) holder.b;
                boolean recordingActive = MainActivity.recordingActive;
                mainActivity.refreshState();
                ((MainActivity) holder.b).refreshControls();
                ((MainActivity) holder.b).refreshStatus();
                return;
            case 26:
                USBCameraService uSBCameraService = (USBCameraService) ((o0_2) this.b).b;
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
                java.util.ArrayList attachedDevices = uSBCameraService.usbMonitor.getDevices();
                // The device is reconnected only if the monitor still lists it as attached.
                if (usbDevice3 != null && attachedDevices.contains(usbDevice3)) {
                    uSBCameraService.usbMonitor.connect(usbDevice3);
                    return;
                }
                return;
            case 27:
                // This case is queued by case 28 with that i_2 as its target, so b.b is the
                // UsbAttachTask.
                USBCameraService uSBCameraService2 = (USBCameraService) ((UsbAttachTask) ((i_2) this.b).b).holder.b;
                android.util.SparseIntArray sparseIntArray3 = USBCameraService.stateCodes;
                java.lang.String str = null;
                // Nothing happens unless the camera is open by the time this runs.
                if (uSBCameraService2.isCameraOpen()) {
                    uSBCameraService2.onCameraOpened();
                    USBAudio uSBAudio = uSBCameraService2.usbAudio;
                    EasyCap easyCap2 = uSBCameraService2.easyCap;
                    if (uSBAudio != null) {
                        // The key comes from usbAudio when present, otherwise from easyCap. With
                        // neither, the saved volumes are not read.
                        str = USBCameraService.deviceKey(uSBAudio.getDevice());
                    } else if (easyCap2 != null) {
                        str = USBCameraService.deviceKey(easyCap2.getUsbDevice());
                    }
                    if (str != null) {
                        // restore the mix volumes saved for this device
                        java.lang.String string2 = uSBCameraService2.prefs.getString("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_mix_volume_settings", "");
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
                    uSBCameraService2.sendEvent(18);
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
                        if (uSBCameraService2.prefs.getBoolean("wake_up_screen", true)) {
                            uSBCameraService2.wakeScreen();
                        } else {
                            android.os.PowerManager powerManager = (android.os.PowerManager) uSBCameraService2.getSystemService("power");
                            if (powerManager != null && powerManager.isInteractive()) {
                                uSBCameraService2.wakeScreen();
                            }
                        }
                    }
                    // Auto motion detection takes precedence. Auto recording is then not started.
                    if (uSBCameraService2.prefs.getBoolean("auto_motion_detect_after_connected", false)) {
                        uSBCameraService2.startMotionDetection();
                    } else if (uSBCameraService2.prefs.getBoolean("auto_record_after_connected", false)) {
                        android.os.Handler handler = uSBCameraService2.handler;
                        // record_delay is in seconds. For example, "5" posts the recording task
                        // 5000 ms later. Zero or less starts recording at once.
                        int recordDelay = CameraUtils.parseInt(0, uSBCameraService2.prefs.getString("record_delay", "0"));
                        if (recordDelay <= 0) {
                            uSBCameraService2.startRecording(false);
                        } else if (handler != null) {
                            handler.postDelayed(new CameraTask(uSBCameraService2, 6), recordDelay * 1000L);
                        }
                    }
                    // The auto_* preferences apply only when the service was not launched with
                    // options. When it was, only the launch fields below are used.
                    if (!uSBCameraService2.launchedWithOptions) {
                        if (uSBCameraService2.prefs.getBoolean("auto_server_after_connected", false)) {
                            uSBCameraService2.server.start();
                            // RTSP starts only if the server is actually running after start().
                            if (uSBCameraService2.prefs.getBoolean("auto_rtsp_after_connected", false) && !uSBCameraService2.isRtspStreaming() && uSBCameraService2.server.running) {
                                uSBCameraService2.server.startRtsp();
                                uSBCameraService2.sendEvent(12);
                            }
                        }
                        if (uSBCameraService2.prefs.getBoolean("auto_rtmp_after_connected", false)) {
                            java.util.ArrayList o = SettingsActivity.getRtmpUrls(uSBCameraService2);
                            int size6 = o.size();
                            for (int i9 = 0; i9 < size6; i9++) {
                                uSBCameraService2.startRtmp((java.lang.String) o.get(i9));
                            }
                        }
                    }
                    if (uSBCameraService2.launchedWithOptions) {
                        if (uSBCameraService2.launchServer) {
                            if (!uSBCameraService2.server.running) {
                                uSBCameraService2.server.start();
                            }
                            // The server is started only if not already running. RTSP needs the
                            // server running and no RTSP stream already active.
                            if (uSBCameraService2.launchRtsp && !uSBCameraService2.isRtspStreaming() && uSBCameraService2.server.running) {
                                uSBCameraService2.server.startRtsp();
                                uSBCameraService2.sendEvent(12);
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
                if (((USBCameraService) usbAttachTask.holder.b).isCameraOpen()) {
                    ((USBCameraService) usbAttachTask.holder.b).runInBackground(new i_2(27, this));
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
