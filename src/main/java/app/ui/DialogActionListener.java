/*
 * Handles a dialog button click by running one fixed behavior picked by action. The behaviors are
 * starting recording, requesting storage, notification or microphone permission, opening app,
 * settings or overlay screens, saving the current USB device's mix volumes as JSON in preferences,
 * stopping live push, closing the USB device, opening the store page, and finishing the activity
 * with or without keeping the service running.
 */
package app.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.gallalio.android.EasyCap.EasyCap;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.usbcamera.MainActivity;
import com.gallalio.android.usbcamera.USBCameraService;

import org.json.JSONObject;

// 实现各种对话框点击按钮事件
public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    /**
     * action picks the branch in onClick. Values 0 to 19 each have a case, and any other value,
     * negative ones included, opens the overlay permission screen.
     */
    public DialogActionListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 竟然没有检查 which 的值...
        switch (action) {
            case 0:
                activity.startRecording();
                break;
            case 1:
                // 申请存储权限
                // 300 here and 302 for notifications are different request codes, so the results
                // of the two permission requests can be told apart.
                activity.requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 300);
                break;
            case 2:
                // 打开应用设置
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package" scheme with this app's package name opens the details screen for
                // this app.
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
                break;
            case 3:
                // A null key opens settings without a target page, while cases 9 and 16 pass
                // "rtmp_addr_mgr".
                activity.openSettings(null);
                break;
            case 4:
                // 申请通知权限
                // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions
                // nothing is requested and the dialog just closes.
                if (Build.VERSION.SDK_INT >= 33)
                    activity.requestPermissions(new String[]{
                            Manifest.permission.POST_NOTIFICATIONS
                    }, 302);
                break;
            case 5:
                // 不再显示移除设备警告
                SharedPreferences.Editor editor = activity.preferences.edit();
                editor.putBoolean("remove_device_warning_shown", true);
                // commit writes synchronously before returning.
                editor.commit();
                break;
            case 6:
                if (activity.cameraService != null)
                    activity.cameraService.closeUsbDevice();
                break;
            case 7:
                // 保存当前设备的混音设置
                USBCameraService usbCameraService = activity.cameraService;
                USBAudio usbAudio = usbCameraService.usbAudio;
                EasyCap easyCap = usbCameraService.easyCap;
                String jsonKey = null;
                // A USB audio device takes priority over an EasyCap device for the key. With
                // neither present, nothing is saved.
                if (usbAudio != null)
                    jsonKey = USBCameraService.getDeviceKey(usbAudio.getDevice());
                else if (easyCap != null)
                    jsonKey = USBCameraService.getDeviceKey(easyCap.getUsbDevice());
                if (jsonKey != null) {
                    try {
                        final String mixVolumeJSONKey = "com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_mix_volume_settings";
                        // The stored value is a JSON object that maps each device key to its three
                        // mix volumes. An empty or unparsable value falls back to a new empty
                        // object.
                        final String jsonStr = usbCameraService.preferences.getString(mixVolumeJSONKey, "");
                        JSONObject volumeObj;
                        try {
                            volumeObj = new JSONObject(jsonStr);
                        } catch (final Exception ignored) {
                            volumeObj = new JSONObject();
                        }
                        final JSONObject newVolumeObj = new JSONObject();
                        newVolumeObj.put("usbAudioMixVolume", usbCameraService.usbAudioMixVolume);
                        newVolumeObj.put("builtInMicMixVolume", usbCameraService.builtInMicMixVolume);
                        newVolumeObj.put("outputMixVolume", usbCameraService.outputMixVolume);
                        // put replaces only this device's entry. For example, {"A":{...}} saved
                        // for device B becomes {"A":{...},"B":{...}}.
                        volumeObj.put(jsonKey, newVolumeObj);
                        SharedPreferences.Editor sp = usbCameraService.preferences.edit();
                        sp.putString(mixVolumeJSONKey, volumeObj.toString());
                        sp.commit();
                    } catch (final Exception ignored) {
                    }
                }
                break;
            case 8:
                // 停止推流
                activity.cameraService.stopLivePush(null);
                break;
            case 9:
                // 跳转到推流地址管理
                activity.openSettings("rtmp_addr_mgr");
                break;
            case 10:
                // Cases 10 and 18 stop the service and then finish, while cases 14 and 19 finish
                // with keepServiceRunning true. In each case the flag is set before finish() is
                // called.
                activity.keepServiceRunning = false;
                activity.stopCameraService();
                activity.finish();
                break;
            case 11:
                activity.requestMicrophonePermission();
                break;
            case 12:
                // 打开应用设置并退出
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package",
                        activity.getPackageName(), null));
                activity.startActivity(intent);
                activity.finish();
                break;
            case 13:
                activity.finish();
                break;
            case 14:
                activity.keepServiceRunning = true;
                activity.finish();
                break;
            case 15:
                // 跳转到 Google Play
                try {
                    Uri uri =
                            Uri.parse("market://details?id=com.gallalio.android.WebCam");
                    Intent it = new Intent("android.intent.action.VIEW", uri);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(it);
                } catch (Exception e) {
                    Uri uri = Uri
                            .parse("https://play.google.com/store/apps/details?id=com.gallalio.android.WebCam");
                    Intent it = new Intent("android.intent.action.VIEW", uri);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(it);
                }
                break;
            case 16:
                // Unlike case 9, this first calls CameraUtils.setDialogDismissible with true on
                // the clicked dialog, then opens the same settings page.
                CameraUtils.setDialogDismissible(dialog, true);
                activity.openSettings("rtmp_addr_mgr");
                break;
            case 17:
                // This goes through the activity's own request method, while the default branch
                // opens the overlay settings screen directly.
                activity.requestOverlayPermission();
                break;
            case 18:
                activity.keepServiceRunning = false;
                activity.stopCameraService();
                activity.finish();
                break;
            case 19:
                activity.keepServiceRunning = true;
                activity.finish();
                break;
            default:
                // 申请浮窗权限
                // This uses the "package:" string form. It names the same package as Uri.fromParts
                // in cases 2 and 12.
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
                break;
        }
    }
}
