/*
 * Handles a dialog button press in four ways chosen by kind, with owner, target and extra cast to
 * different types for each kind. Kind 0 maps the picked item to one of a CameraServer's client
 * collections and shows it. Kind 1 deletes a saved live push entry from both a string set
 * preference and the stored JSON list, then refreshes the activity's list. Kind 2 saves an entry
 * built from an editor view and keeps the dialog open when building fails. Other kinds set a
 * camera's still image size, store it per device and preview size, and dismiss the dialog.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamera.LivePushListActivity;
import com.gallalio.android.usbcamera.LiveUrlEditorView;
import com.gallalio.android.usbcamera.MainActivity;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DialogActionListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object target;
    public final Object extra;

    public DialogActionListener2(Object owner, Object target, Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                // which is the picked item index and extra holds the item titles, so extra[which]
                // is passed along as the list title; indices 0 to 2 pick the MJPEG, FLV and Opus
                // client collections.
                if (which == 0) {
                    CameraServer server = (CameraServer) this.owner;
                    CameraServer.showClientList(server, (Context) this.target, server.mjpegClients, ((String[]) this.extra)[which]);
                    return;
                } else if (which == 1) {
                    CameraServer server = (CameraServer) this.owner;
                    CameraServer.showClientList(server, (Context) this.target, server.flvClients, ((String[]) this.extra)[which]);
                    return;
                } else if (which == 2) {
                    CameraServer server = (CameraServer) this.owner;
                    CameraServer.showClientList(server, (Context) this.target, server.opusClients, ((String[]) this.extra)[which]);
                    return;
                } else if (which == 3) {
                    // RTSP shows a toast instead of a list when there are no sessions.
                    if (((CameraServer) this.owner).rtspSessionCount == 0) {
                        Toast.makeText((Context) this.target, R.string.no_client, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        CameraServer server = (CameraServer) this.owner;
                        CameraServer.showClientList(server, (Context) this.target, server.getRtspClients(), ((String[]) this.extra)[which]);
                        return;
                    }
                } else {
                    // Any index above 3 does nothing.
                    return;
                }
            case 1:
                LivePushListActivity livePushListActivity = (LivePushListActivity) this.owner;
                StreamEntry streamEntry = (StreamEntry) this.target;
                // The entry is turned into its push URL form, which is how it is keyed in the
                // live_push_urls set.
                String urlKey = CameraUtils.toPushUrl(streamEntry);
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(livePushListActivity);
                Set<String> savedUrls = defaultSharedPreferences.getStringSet("live_push_urls", null);
                // The stored set is copied before the removal because a set returned by
                // getStringSet must not be changed in place; commit writes the new set
                // synchronously.
                if (savedUrls != null && savedUrls.contains(urlKey)) {
                    HashSet hashSet = new HashSet(savedUrls);
                    hashSet.remove(urlKey);
                    SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                    edit.putStringSet("live_push_urls", hashSet);
                    edit.commit();
                }
                // The context menu position indexes the saved JSON list, so that list and the
                // shown items must be in the same order. Example: position 1 of [a, b, c] leaves
                // [a, c].
                int position = ((AdapterView.AdapterContextMenuInfo) this.extra).position;
                JSONArray loadSavedList = LivePushListActivity.loadSavedList(livePushListActivity);
                try {
                    JSONArray remaining = new JSONArray();
                    for (int index = 0; index < loadSavedList.length(); index++) {
                        if (index != position) {
                            remaining.put(loadSavedList.get(index));
                        }
                    }
                    // items is rebuilt from the remaining array rather than having one element
                    // removed, so it matches what saveList then persists before the adapter
                    // redraws.
                    ArrayList<StreamEntry> items = livePushListActivity.items;
                    items.clear();
                    items.addAll(LivePushListActivity.parseStreams(remaining));
                    LivePushListActivity.saveList(livePushListActivity, remaining);
                    livePushListActivity.listAdapter.notifyDataSetChanged();
                    return;
                } catch (JSONException unused) {
                    return;
                }
            case 2:
                LiveUrlEditorView liveUrlEditorView = (LiveUrlEditorView) this.target;
                // buildEntry gives null when the editor's input cannot form an entry; the dialog
                // is then made non-dismissible so it stays open after the press.
                StreamEntry buildEntry = liveUrlEditorView.buildEntry();
                if (buildEntry != null) {
                    CameraUtils.setDialogDismissible(dialog, true);
                    LivePushListActivity.saveStream((MainActivity) this.owner, buildEntry);
                    ((CheckableListAdapter) this.extra).notifyDataSetChanged();
                } else {
                    CameraUtils.setDialogDismissible(dialog, false);
                }
                return;
            default:
                UVCCamera selectedCamera = (UVCCamera) this.target;
                // Item 0 stands for no fixed still size and sets 0 x 0; item n uses extra[n - 1]
                // because the size list has no entry for that first item. Example: which 2 picks
                // the second size.
                if (which < 1) {
                    selectedCamera.setStillSize(0, 0);
                } else {
                    Size size = (Size) ((ArrayList) this.extra).get(which - 1);
                    selectedCamera.setStillSize(size.width, size.height);
                }
                // The still size is only stored for the service's active camera, and only when it
                // has a device key and save_latest_resolution is on, which defaults to true.
                USBCameraService cameraService = ((MainActivity) this.owner).cameraService;
                UVCCamera activeCamera = cameraService.uvcCamera;
                if (activeCamera != null) {
                    String deviceKey = USBCameraService.getDeviceKey(activeCamera.getUsbDevice());
                    if (deviceKey != null) {
                        try {
                            if (cameraService.preferences.getBoolean("save_latest_resolution", true)) {
                                JSONObject stillSize = new JSONObject();
                                stillSize.put("width", activeCamera.stillWidth);
                                stillSize.put("height", activeCamera.stillHeight);
                                // All saved sizes share one JSON object string; a missing or
                                // unparsable value starts a fresh object, which then replaces
                                // everything stored before.
                                String string = cameraService.preferences.getString("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_camera_still_size", "");
                                JSONObject savedSizes = null;
                                try {
                                    savedSizes = new JSONObject(string);
                                } catch (Exception ignored) {
                                }
                                if (savedSizes == null) {
                                    savedSizes = new JSONObject();
                                }
                                Size currentSize = activeCamera.getCurrentSize();
                                if (currentSize != null) {
                                    // The key is the device key followed by the current size's
                                    // string form, so each device and preview size pair keeps its
                                    // own still size; with no current size nothing is written.
                                    savedSizes.put(deviceKey + currentSize, stillSize);
                                    SharedPreferences.Editor editor = cameraService.preferences.edit();
                                    editor.putString("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_camera_still_size", savedSizes.toString());
                                    editor.commit();
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                // The dialog is dismissed even when storing the size was skipped or failed.
                dialog.dismiss();
                return;
        }
    }
}
