package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.util.SparseIntArray;
import android.widget.CheckBox;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.EasyCap.EasyCap;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamera.LiveUrlEditorView;
import com.gallalio.android.usbcamera.MainActivity;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

/**
 * One listener for several dialogs. type picks the behaviour, and target and payload are cast to
 * what that type expects, so a mismatched pair throws ClassCastException.
 */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {

    public final int type;
    public final Object target;
    public final Object payload;

    public DialogClickListener2(Object target, int type, Object payload) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (type) {
            // The checkbox means "don't ask again", so a checked box stores false.
            default:
                ((UsbCameraStatusReceiver) target).activity.preferences
                        .edit()
                        .putBoolean("show_usb_audio_prompt", !((CheckBox) payload).isChecked())
                        .commit();

                return;

            case 1:
                MainActivity mainActivity6 = (MainActivity) target;
                USBCameraService service = mainActivity6.cameraService;
                if (service == null) return;

                CameraServer server = service.cameraServer;
                if (server == null) return;

                FloatingActionButton button = (FloatingActionButton) payload;
                // Starts only from an enabled button and only when the server is not already
                // running, so a second tap cannot start it twice.
                if (!button.isEnabled() || server.running) return;

                server.startServer();
                return;

            case 0:
                MainActivity mainActivity = (MainActivity) target;
                CheckableListAdapter adapter = (CheckableListAdapter) payload;

                LiveUrlEditorView editorView = new LiveUrlEditorView(mainActivity);
                // Not cancelable, so only the three buttons can close it.
                AlertDialog addDialog = new AlertDialog.Builder(mainActivity)
                        .setTitle(R.string.add)
                        .setView(editorView)
                        .setCancelable(false)
                        .setPositiveButton(
                                R.string.add,
                                new DialogActionListener2(mainActivity, editorView, adapter, 2))
                        .setNegativeButton(
                                android.R.string.cancel,
                                new DismissClickListener(1))
                        .setNeutralButton(
                                R.string.manage,
                                new DialogActionListener(mainActivity, 16))
                        .create();

                addDialog.show();
                return;

            case 9:
                MainActivity mainActivity9 = (MainActivity) target;
                AudioDeviceInfo[] inputDevices = (AudioDeviceInfo[]) payload;

                USBCameraService service9 = mainActivity9.cameraService;
                if (service9 != null) {
                    // which indexes inputDevices directly. A null entry selects no explicit
                    // device; when both the old and the new device are null nothing changes.
                    AudioDeviceInfo selectedDevice = inputDevices[which];
                    if (service9.audioInputDevice != null || selectedDevice != null) {
                        service9.audioInputDevice = selectedDevice;

                        SharedPreferences.Editor editor = service9.preferences.edit();
                        if (selectedDevice != null) {
                            editor.putInt("last_audio_input_device_type", selectedDevice.getType());
                            editor.putInt("last_audio_input_device_id", selectedDevice.getId());
                        } else {
                            // Cleared selection is stored as type 0 and id -1.
                            editor.putInt("last_audio_input_device_type", 0);
                            editor.putInt("last_audio_input_device_id", -1);
                        }

                        editor.commit();

                        AudioRecord audioRecord = service9.audioRecord;
                        if (audioRecord != null || service9.secondaryAudioRecord != null) {
                            AudioDeviceInfo inputDevice = service9.audioInputDevice;
                            if (inputDevice != null) {
                                AudioDeviceInfo routedDevice;
                                if (audioRecord != null) {
                                    routedDevice = audioRecord.getRoutedDevice();
                                } else if (service9.secondaryAudioRecord != null) {
                                    routedDevice = service9.secondaryAudioRecord.getRoutedDevice();
                                } else {
                                    routedDevice = null;
                                }

                                // Already routed to the chosen device: nothing to restart.
                                if (routedDevice != null && inputDevice.equals(routedDevice)) {
                                    dialog.dismiss();
                                    return;
                                }
                            }

                            // With no explicit device, a restart is needed only when a recorder
                            // still has a preferred device; otherwise it is already on the
                            // default.
                            if (service9.audioInputDevice == null) {
                                AudioDeviceInfo preferredDevice = null;
                                if (service9.audioRecord != null) {
                                    preferredDevice = service9.audioRecord.getPreferredDevice();
                                } else if (service9.secondaryAudioRecord != null) {
                                    preferredDevice = service9.secondaryAudioRecord.getPreferredDevice();
                                }

                                if (preferredDevice == null) {
                                    dialog.dismiss();
                                    return;
                                }
                            }

                            // Only the primary recorder is restarted to apply the new route; when
                            // only the secondary exists, the user gets a prompt instead.
                            if (service9.audioRecord != null) {
                                service9.stopAudioCapture();
                                service9.startAudioCapture();
                            } else {
                                service9.showMessage(
                                        1,
                                        service9,
                                        service9.getString(R.string.audio_in_routing_prompt));
                            }
                        }
                    }
                }

                dialog.dismiss();
                return;

            case 3:
                MainActivity mainActivity2 = (MainActivity) target;
                final Intent questionIntent = (Intent) payload;
                // The service is unbound and stopped, and the flag is cleared, before the intent
                // is launched with request code 0.
                mainActivity2.disconnectService();
                mainActivity2.stopService(new Intent(mainActivity2, USBCameraService.class));
                mainActivity2.serviceStarted = false;
                mainActivity2.startActivityForResult(questionIntent, 0);

                return;

            case 2:
                MainActivity mainActivity3 = (MainActivity) target;
                final String[] permissionsToRequest = (String[]) payload;
                // Permissions are requested with request code 201.
                mainActivity3.requestPermissions(permissionsToRequest, 201);

                return;

            case 4:
                MainActivity mainActivity4 = (MainActivity) target;
                String dialogDismissKey = (String) payload;
                SharedPreferences.Editor contents =
                        mainActivity4.preferences.edit();
                contents.putBoolean(dialogDismissKey, false);
                contents.commit();
                return;

            case 5:
                MainActivity mainActivity5 = (MainActivity) target;
                UsbDevice usbDevice = (UsbDevice) payload;
                // The choice is saved even when the camera is not reopened. A reopen happens for
                // any non-zero choice, or when no camera is open.
                USBCameraService.deviceSelections.put(USBCameraService.getDeviceKey(usbDevice), which);
                if (which != 0 || !mainActivity5.cameraService.isCameraOpened()) {
                    mainActivity5.cameraService.closeCamera();
                    mainActivity5.cameraService.postCameraTask(
                            new androidx.fragment.app.ArgActionRunnable(mainActivity5.cameraService, 7, usbDevice));
                }

                dialog.dismiss();
                return;

            case 6:
                MainActivity mainActivity7 = (MainActivity) target;
                SparseIntArray events = (SparseIntArray) payload;
                USBCameraService service2 = mainActivity7.cameraService;
                if (service2 == null) return;

                EasyCap easyCap = service2.easyCap;
                if (easyCap != null) {
                    // Key 1 holds the input index and key 2 the deinterlace type; a missing key
                    // yields 0.
                    easyCap.setInputIndex(events.get(1, 0));
                    easyCap.setDeinterlaceType(events.get(2, 0));
                    return;
                }

                return;

            case 7:
                MainActivity mainActivity8 = (MainActivity) target;
                UVCCamera uvcCamera = (UVCCamera) payload;
                String descriptions = uvcCamera.getDescriptions();
                // Nothing is shown when the camera reports no descriptions.
                if (descriptions != null) {
                    CameraUtils.showText(mainActivity8, descriptions);
                }
                return;

            case 8:
                AudioTrack track = (AudioTrack) target;
                AudioDeviceInfo[] preloaded = (AudioDeviceInfo[]) payload;
                // Entry 0 is the default route, so the list is offset by one: which 1 maps to
                // preloaded[0].
                if (which <= 0) track.setPreferredDevice(null);
                else track.setPreferredDevice(preloaded[which - 1]);
        }
    }
}
