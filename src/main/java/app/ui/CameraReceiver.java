/*
 * Receives the service's broadcasts for external stop-recording requests, battery changes,
 * screen-on events and media buttons, with mode choosing the role. Each role acts directly on the
 * shared USBCameraService: it stops or toggles recording, takes snapshots, updates the battery
 * text, or forwards screen-on.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.KeyEvent;

import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

/**
 * BroadcastReceiver for the service; {@code mode} selects which broadcast is handled.
 */
public final class CameraReceiver extends BroadcastReceiver {
    /**
     * Any value other than these three handles media-button broadcasts.
     */
    private static final int MODE_EXTERNAL_RECORD = 0;
    private static final int MODE_BATTERY = 1;
    private static final int MODE_SCREEN = 2;

    public final int mode;
    public final USBCameraService service;

    public CameraReceiver(USBCameraService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case MODE_EXTERNAL_RECORD:
                // The intent's contents are not read.
                service.stopRecording(false);
                break;
            case MODE_BATTERY:
                if (intent != null) {
                    // When an extra is missing, -1 is used, which matches none of the charging or
                    // plug constants.
                    final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    final int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    String pluggedStr = "";
                    // The plug suffix is set only while charging. Other plug types, or the battery
                    // not charging, leave it empty.
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        if (plugged == BatteryManager.BATTERY_PLUGGED_AC)
                            pluggedStr = service.getString(R.string.osd_battery_charge_ac);
                        else if (plugged == BatteryManager.BATTERY_PLUGGED_USB)
                            pluggedStr = " ⚡USB";
                        else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS)
                            pluggedStr = service.getString(R.string.osd_battery_charge_wireless);
                    }
                    // The percentage uses integer division, e.g. level 45 out of scale 50 gives
                    // 45*100/50 = 90; a missing level reads as 0 percent.
                    service.batteryInfo = service.getString(R.string.osd_battery,
                            intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                            / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100),
                            pluggedStr);
                }
                break;
            case MODE_SCREEN:
                // Only screen-on is acted on; any other action delivered here is ignored.
                if (intent != null && Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
                    service.onScreenOn();
                break;
            default: {
                // Unlike the other modes, this one reads the intent without a null check.
                final KeyEvent kb = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                // Only key release is handled, so one press triggers one action.
                if (kb != null && kb.getAction() == KeyEvent.ACTION_UP) {
                    final int keyCode = kb.getKeyCode();
                    final int val;
                    if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // Each button's action comes from a preference parsed as an int, with 0
                        // when the value is unparsable; the record key is fixed to 1.
                        val = CameraUtils.parseIntOr(0, service.preferences.getString("media_button_control", "0"));
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_RECORD) {
                        val = 1;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                        val = CameraUtils.parseIntOr(0, service.preferences.getString("media_next_button_control", "0"));
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        val = CameraUtils.parseIntOr(0, service.preferences.getString("media_prev_button_control", "0"));
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                            || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        val = CameraUtils.parseIntOr(0, service.preferences.getString("media_button_control", "0"));
                    } else {
                        // Keys not listed here do nothing.
                        return;
                    }
                    // Value 1 toggles recording, 2 takes a snapshot, and any other value does
                    // nothing.
                    if (val == 1) {
                        // The toggle is refused while the service is busy, while motion detection
                        // runs, or when no camera is open.
                        if (!service.busy && !service.motionDetection.isRunning()) {
                            if (service.isCameraOpened()) {
                                // A stop gives one long vibration, and a successful start gives a
                                // pulsed pattern.
                                if (service.isRecording()) { service.stopRecording(false); service.vibrate(1000L); }
                                else if (service.startRecording(false)) { USBCameraService.vibratePattern(service, new long[]{0, 500, 500, 500}); }
                            }
                        }
                    } else if (val == 2) {
                        service.takeSnapshot();
                    }
                }
                break;
            }
        }
    }
}
