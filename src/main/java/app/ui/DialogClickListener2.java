/*
 * Serves as one listener for many dialog buttons. The type given at construction picks the action,
 * and target and payload are cast to the classes that action expects. The actions save prompt
 * preferences, start the camera server, open an add-URL dialog, pick the audio input or output
 * device, and stop the service before opening settings. Others request permissions, pick a USB
 * device entry, apply capture-device options and show camera descriptions. Pairing a type with
 * objects of the wrong class throws ClassCastException.
 */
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

public final class DialogClickListener2 implements DialogInterface.OnClickListener {

    /**
     * Any value outside 0 to 9 reaches the default branch, which saves the USB audio prompt
     * preference.
     */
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
            // The target must be a UsbCameraStatusReceiver and the payload a CheckBox. A checked
            // box stores false, so the key records the inverse of the box.
            default:
                ((UsbCameraStatusReceiver) target).activity.preferences
                        .edit()
                        .putBoolean("show_usb_audio_prompt", !((CheckBox) payload).isChecked())
                        .commit();

                return;

            case 1:
                MainActivity serverActivity = (MainActivity) target;
                USBCameraService service = serverActivity.cameraService;
                if (service == null) return;

                CameraServer server = service.cameraServer;
                if (server == null) return;

                FloatingActionButton button = (FloatingActionButton) payload;
                // Does nothing when the button is disabled or the server is already running, so a
                // repeated press cannot start it twice.
                if (!button.isEnabled() || server.running) return;

                server.startServer();
                return;

            case 0:
                MainActivity mainActivity = (MainActivity) target;
                CheckableListAdapter adapter = (CheckableListAdapter) payload;

                LiveUrlEditorView editorView = new LiveUrlEditorView(mainActivity);
                // The add dialog cannot be cancelled by tapping outside. Its add button hands the
                // editor view and list adapter to DialogActionListener2, so the new URL can reach
                // the same list.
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
                MainActivity audioActivity = (MainActivity) target;
                AudioDeviceInfo[] inputDevices = (AudioDeviceInfo[]) payload;

                USBCameraService audioService = audioActivity.cameraService;
                if (audioService != null) {
                    // A null entry in the array stands for default routing. Picking it while no
                    // device is set changes nothing at all, not even the stored preference.
                    AudioDeviceInfo selectedDevice = inputDevices[which];
                    if (audioService.audioInputDevice != null || selectedDevice != null) {
                        audioService.audioInputDevice = selectedDevice;

                        SharedPreferences.Editor editor = audioService.preferences.edit();
                        if (selectedDevice != null) {
                            editor.putInt("last_audio_input_device_type", selectedDevice.getType());
                            editor.putInt("last_audio_input_device_id", selectedDevice.getId());
                        } else {
                            // Default routing is stored as type 0 and id -1.
                            editor.putInt("last_audio_input_device_type", 0);
                            editor.putInt("last_audio_input_device_id", -1);
                        }

                        editor.commit();

                        AudioRecord audioRecord = audioService.audioRecord;
                        // With no recorder running, the new device is only stored and takes effect
                        // at the next capture.
                        if (audioRecord != null || audioService.secondaryAudioRecord != null) {
                            AudioDeviceInfo inputDevice = audioService.audioInputDevice;
                            if (inputDevice != null) {
                                AudioDeviceInfo routedDevice;
                                if (audioRecord != null) {
                                    routedDevice = audioRecord.getRoutedDevice();
                                } else if (audioService.secondaryAudioRecord != null) {
                                    routedDevice = audioService.secondaryAudioRecord.getRoutedDevice();
                                } else {
                                    routedDevice = null;
                                }

                                // Already routed to the chosen device: nothing to restart.
                                if (routedDevice != null && inputDevice.equals(routedDevice)) {
                                    dialog.dismiss();
                                    return;
                                }
                            }

                            // Going back to default: when the active recorder had no preferred
                            // device it is already on default routing, so nothing restarts.
                            if (audioService.audioInputDevice == null) {
                                AudioDeviceInfo preferredDevice = null;
                                if (audioService.audioRecord != null) {
                                    preferredDevice = audioService.audioRecord.getPreferredDevice();
                                } else if (audioService.secondaryAudioRecord != null) {
                                    preferredDevice = audioService.secondaryAudioRecord.getPreferredDevice();
                                }

                                if (preferredDevice == null) {
                                    dialog.dismiss();
                                    return;
                                }
                            }

                            // Only the primary recorder is restarted to pick up the new route.
                            // With just the secondary recorder, the user sees a routing prompt
                            // instead.
                            if (audioService.audioRecord != null) {
                                audioService.stopAudioCapture();
                                audioService.startAudioCapture();
                            } else {
                                audioService.showMessage(
                                        1,
                                        audioService,
                                        audioService.getString(R.string.audio_in_routing_prompt));
                            }
                        }
                    }
                }

                dialog.dismiss();
                return;

            case 3:
                MainActivity activity = (MainActivity) target;
                final Intent settingsIntent = (Intent) payload;
                // The service is disconnected and stopped, and serviceStarted cleared to match,
                // before settings open with request code 0.
                activity.disconnectService();
                activity.stopService(new Intent(activity, USBCameraService.class));
                activity.serviceStarted = false;
                activity.startActivityForResult(settingsIntent, 0);

                return;

            case 2:
                MainActivity permissionActivity = (MainActivity) target;
                final String[] permissionsToRequest = (String[]) payload;
                // Request code 201 comes back with the result so the activity can tell this
                // request apart.
                permissionActivity.requestPermissions(permissionsToRequest, 201);

                return;

            case 4:
                MainActivity promptActivity = (MainActivity) target;
                String dialogDismissKey = (String) payload;
                SharedPreferences.Editor editor =
                        promptActivity.preferences.edit();
                // The payload names the preference key. commit writes it synchronously before
                // returning.
                editor.putBoolean(dialogDismissKey, false);
                editor.commit();
                return;

            case 5:
                MainActivity deviceActivity = (MainActivity) target;
                UsbDevice usbDevice = (UsbDevice) payload;
                // Unlike ChoiceClickListener, the choice is stored before the check. Entry 0 with
                // a camera already open leaves that camera running.
                USBCameraService.deviceSelections.put(USBCameraService.getDeviceKey(usbDevice), which);
                if (which != 0 || !deviceActivity.cameraService.isCameraOpened()) {
                    deviceActivity.cameraService.closeCamera();
                    deviceActivity.cameraService.postCameraTask(
                            new androidx.fragment.app.ArgActionRunnable(deviceActivity.cameraService, 7, usbDevice));
                }

                dialog.dismiss();
                return;

            case 6:
                MainActivity easyCapActivity = (MainActivity) target;
                SparseIntArray events = (SparseIntArray) payload;
                USBCameraService easyCapService = easyCapActivity.cameraService;
                // A missing service exits before any EasyCap call, and a missing EasyCap changes
                // nothing.
                if (easyCapService == null) return;

                EasyCap easyCap = easyCapService.easyCap;
                if (easyCap != null) {
                    // Keys absent from the array default to 0. Key 1 holds the input index and key
                    // 2 the deinterlace type.
                    easyCap.setInputIndex(events.get(1, 0));
                    easyCap.setDeinterlaceType(events.get(2, 0));
                    return;
                }

                return;

            case 7:
                MainActivity descriptionActivity = (MainActivity) target;
                UVCCamera uvcCamera = (UVCCamera) payload;
                String descriptions = uvcCamera.getDescriptions();
                // A null description shows nothing rather than an empty text.
                if (descriptions != null) {
                    CameraUtils.showText(descriptionActivity, descriptions);
                }
                return;

            case 8:
                AudioTrack track = (AudioTrack) target;
                AudioDeviceInfo[] preloaded = (AudioDeviceInfo[]) payload;
                // Entry 0 clears the preferred output device, and entry n picks preloaded[n - 1],
                // so the array has no slot for the default entry. This branch does not dismiss the
                // dialog.
                if (which <= 0) track.setPreferredDevice(null);
                else track.setPreferredDevice(preloaded[which - 1]);
        }
    }
}
