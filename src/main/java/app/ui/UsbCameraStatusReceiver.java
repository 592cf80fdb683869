/*
 * Updates a MainActivity from broadcasts, with the constructor's kind choosing which broadcasts it
 * handles. Kind 0 finishes the activity on one specific finish action. Kind 1 finishes it when the
 * screen turns off during picture-in-picture. Any other kind reads an integer status from the
 * camera service's broadcast and maps each code to view changes: recording, streaming server, RTMP
 * push, motion detection, preview surfaces, dialogs and permission requests. Codes without their
 * own case first sync the camera controls with record availability, then run a nested switch for
 * preview, disconnect and error codes.
 */
package app.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.media.projection.MediaProjectionManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamera.DualSurfaceView;
import com.gallalio.android.usbcamera.DualTextureView;
import com.gallalio.android.usbcamera.MainActivity;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

import app.usb.DeviceList;
import app.usb.UsbDeviceDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class UsbCameraStatusReceiver extends BroadcastReceiver {
    /**
     * Fixed at construction and read on every onReceive: 0 for the finish action, 1 for
     * screen-off, and any other value for service status broadcasts.
     */
    public final int kind;
    /**
     * Every branch reads or writes this activity's views and fields, and onReceive never checks it
     * for null.
     */
    public final MainActivity activity;

    public UsbCameraStatusReceiver(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Runs on each delivered broadcast and does all its work inline, returning early from the
     * status path when the service, the extra or the activity state rules out an update.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                // Only this exact action ends the activity; any other action reaching a kind-0
                // receiver is ignored.
                if ("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_finish".equals(intent.getAction()))
                    activity.finish();
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                // Screen-off only ends the activity while it is in picture-in-picture, and
                // screenOffExit is set before finish() so the activity can tell how it was closed.
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && activity.isInPictureInPictureMode()) {
                    activity.screenOffExit = true;
                    activity.finish();
                }
                break;
            }
            default: {
                // Almost every status below reads from the bound service, so without one the
                // broadcast is dropped. Case 22 sets cameraService to null, after which later
                // status broadcasts stop here.
                if (activity.cameraService == null)
                    return;

                if (!intent.hasExtra("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status"))
                    return;

                // A finishing activity gets no view updates.
                if (activity.isFinishing())
                    return;

                final int cameraStatus = intent.getIntExtra(
                        "com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status", -1);

                // getIntExtra returns the -1 default when the extra holds no int, so -1 means
                // there is no usable status.
                if (cameraStatus == -1)
                    return;

                // Read once and reused: it enables the record, snapshot and close buttons in
                // several cases and, in the default branch, decides whether camera controls are
                // shown.
                final boolean isRecordAvail = activity.cameraService.isRecordAvailable();
                switch (cameraStatus) {

                    // Recording in progress: the timer text is shown (hidden in
                    // picture-in-picture), the snapshot button gets the stop icon, and the pause
                    // button is shown only when the recorder supports pausing.
                    case 0: {
                        MainActivity activity = this.activity;
                        TextView recordingText = activity.findViewById(R.id.textViewRecording);
                        recordingText.setText(activity.cameraService.getRecordingTimeText());
                        recordingText.setVisibility(activity.isInPictureInPictureMode() ? View.GONE : View.VISIBLE);
                        activity.snapshotButton.setImageResource(R.drawable.ic_action_record_stop);
                        activity.snapshotButton.setEnabled(isRecordAvail);
                        if (activity.cameraService.recorder.isPauseUnsupported()) {
                            activity.recordButton.setVisibility(View.GONE);
                        } else {
                            FloatingActionMenu actionMenu = activity.actionMenu;
                            // The menu is opened only if it is closed, because toggle on an open
                            // menu would close it and hide the pause button just made visible.
                            if (!actionMenu.mMenuOpened)
                                actionMenu.toggle(true);
                            activity.recordButton.setVisibility(View.VISIBLE);
                        }
                        // The icon shows what a tap would do: resume while paused, pause
                        // otherwise.
                        activity.recordButton.setImageResource(activity.cameraService.isRecordingPaused() ? R.drawable.ic_action_resume : R.drawable.ic_action_pause);
                        break;
                    }

                    // Recording stopped: the timer text is reset to zero and hidden, the snapshot
                    // button gets the record icon back, and the pause button is hidden with its
                    // pause icon restored for the next recording.
                    case 1: {
                        MainActivity activity = this.activity;
                        ((TextView) activity.findViewById(R.id.textViewRecording)).setText("00:00:00 REC");
                        activity.findViewById(R.id.textViewRecording).setVisibility(View.GONE);
                        activity.snapshotButton.setImageResource(R.drawable.ic_action_record);
                        activity.snapshotButton.setEnabled(isRecordAvail);
                        activity.recordButton.setVisibility(View.GONE);
                        activity.recordButton.setImageResource(R.drawable.ic_action_pause);
                        break;
                    }
                    // Only the pause/resume icon changes; visibility is left as case 0 set it.
                    case 2: {
                        MainActivity activity = this.activity;
                        activity.recordButton.setImageResource(activity.cameraService.isRecordingPaused() ? R.drawable.ic_action_resume : R.drawable.ic_action_pause);
                        break;
                    }
                    // The server panel is shown unless the activity is in picture-in-picture or
                    // controls are hidden. The server button takes the off icon and the client
                    // count restarts at 0.
                    case 3: {
                        MainActivity activity = this.activity;
                        activity.findViewById(R.id.server_content).setVisibility(
                                activity.isInPictureInPictureMode() || activity.controlsHidden
                                        ? View.GONE : View.VISIBLE);
                        ((FloatingActionButton) activity.findViewById(R.id.floating_action_server)).setImageResource(
                                R.drawable.ic_action_server_off);
                        ((Button) this.activity.findViewById(R.id.buttonClient)).
                                setText(this.activity.getString(R.string.client, 0));

                        // Fine location is requested only when Wi-Fi is connected and the
                        // permission is missing. The prompt is keyed by the given preference-style
                        // string, and ActionClickListener kind 1 handles the click with this
                        // receiver.
                        if (CameraUtils.isWifiConnected(this.activity)
                                && this.activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            this.activity.showPrompt(this.activity.getString(R.string.location_permission_ssid_prompt),
                                    new ActionClickListener(1, this), "show_location_permission_ssid");
                        break;
                    }
                    case 4: {
                        MainActivity activity = this.activity;
                        CameraServer streamServer = activity.cameraService.cameraServer;
                        // The count sums all four client collections, so 2 MJPEG, 1 RTSP, 0 Opus
                        // and 1 FLV clients show 4.
                        int clientCount = streamServer.mjpegClients.size() + streamServer.getRtspClients().size()
                                + streamServer.opusClients.size() + streamServer.flvClients.size();
                        ((Button) activity.findViewById(R.id.buttonClient)).setText(activity.getString(R.string.client, clientCount));
                        break;
                    }
                    case 5: {
                        MainActivity activity = this.activity;
                        CameraServer streamServer = activity.cameraService.cameraServer;
                        // The WAN line changes only while the server runs. If the UPnP manager
                        // reports itself unavailable, the URL turns red and a long toast appears;
                        // otherwise it is white.
                        if (streamServer.running) {
                            TextView wanText = activity.findViewById(R.id.textViewWan);
                            wanText.setText(activity.getString(R.string.wan_url) + ": " + streamServer.getServerUrl() + " ...");
                            if (!streamServer.upnpManager.available) {
                                wanText.setTextColor(Color.RED);
                                Toast.makeText(activity, R.string.wan_unavailable_prompt, Toast.LENGTH_LONG).show();
                            } else
                                wanText.setTextColor(Color.WHITE);
                        }
                        break;
                    }
                    case 6: {
                        ((TextView) this.activity.findViewById(R.id.textViewWan)).setText(CameraUtils.isHotspotEnabled(context) ? R.string.hotspot_prompt : R.string.upnp_unable);
                        break;
                    }
                    // Cases 7 to 10 drive the close button and elapsed text as RTMP push states: 7
                    // pushing, 8 connecting, 9 stopped and 10 reconnecting.
                    case 7: {
                        this.activity.closeButton.setEnabled(isRecordAvail);
                        this.activity.closeButton.setImageResource(R.drawable.ic_action_rtmp_off);
                        this.activity.elapsedText.setText(R.string.rtmp_pushing);
                        this.activity.elapsedText.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 8:
                        // During connect the button is disabled whatever isRecordAvail says.
                        this.activity.closeButton.setEnabled(false);
                        this.activity.closeButton.setImageResource(R.drawable.ic_action_rtmp_off);
                        this.activity.elapsedText.setText(R.string.connecting);
                        this.activity.elapsedText.setVisibility(View.VISIBLE);
                        break;
                    case 9:
                        this.activity.closeButton.setEnabled(isRecordAvail);
                        // Stopped: the plain RTMP icon comes back and the status text is hidden.
                        this.activity.closeButton.setImageResource(R.drawable.ic_action_rtmp);
                        this.activity.elapsedText.setVisibility(View.GONE);
                        break;
                    case 10:
                        // Reconnecting keeps the current icon and visibility and changes only the
                        // text.
                        this.activity.closeButton.setEnabled(isRecordAvail);
                        this.activity.elapsedText.setText(R.string.reconnecting);
                        break;
                    // Server stopped: the panel is hidden, the server icon is reset, the LAN and
                    // IPv6 lines are cleared, the UPnP init text is restored and the RTSP box is
                    // unchecked.
                    case 11: {
                        MainActivity activity = this.activity;
                        activity.findViewById(R.id.server_content).setVisibility(View.GONE);
                        ((FloatingActionButton) activity.findViewById(R.id.floating_action_server)).setImageResource(
                                R.drawable.ic_action_server);
                        ((TextView) activity.findViewById(R.id.textViewLan)).setText("");
                        ((TextView) activity.findViewById(R.id.textViewIpv6)).setText("");
                        ((TextView) activity.findViewById(R.id.textViewWan)).setText(R.string.upnp_init);
                        activity.audioCheckBox.setChecked(false);
                        break;
                    }
                    case 12:
                    // Both codes rebuild the address panel from the running server. ssid starts
                    // empty and is filled only on the non-hotspot path, so the hotspot path always
                    // hides the SSID line.
                    case 13: {
                        MainActivity activity = this.activity;
                        USBCameraService cameraService = activity.cameraService;
                        if (cameraService == null)
                            return;
                        CameraServer streamServer = cameraService.cameraServer;
                        // Nothing is shown unless the server is running.
                        if (!streamServer.running)
                            return;
                        TextView lanText = activity.findViewById(R.id.textViewLan);
                        TextView wanText = activity.findViewById(R.id.textViewWan);
                        TextView ipv6Text = activity.findViewById(R.id.textViewIpv6);
                        TextView ssidText = activity.findViewById(R.id.textViewWiFiSSID);
                        String ssid = "";
                        int httpPort = streamServer.getHttpPort();
                        // On the hotspot path the LAN URL uses the hotspot address, while the WAN
                        // and IPv6 lines show hotspot prompts instead of addresses.
                        if (CameraUtils.isHotspotEnabled(activity)) {
                            String hotspotAddress = MainActivity.getHotspotAddress();
                            String url = "http://" + hotspotAddress + ":" + httpPort;
                            lanText.setText(activity.getString(R.string.lan_url) + ": " + url);
                            wanText.setText(R.string.hotspot_prompt);
                            ipv6Text.setText(R.string.hotspot_prompt_summary);
                            ipv6Text.setVisibility(View.VISIBLE);
                            if (activity.cameraService.isRtspServerRunning()) {
                                activity.audioCheckBox.setChecked(true);
                                activity.audioCheckBox.setText("RTSP: ".concat("rtsp://" + hotspotAddress + ":" + streamServer.getRtspPort() + "/live"));
                            }
                        } else {
                            // key 4 holds the IPv4 addresses, key 6 the IPv6 addresses
                            SparseArray addresses = streamServer.addresses;
                            // When the server has no cached addresses, a fresh local lookup is
                            // used instead.
                            if (addresses == null)
                                addresses = CameraUtils.getLocalAddresses(activity);
                            if (!((List) addresses.get(4)).isEmpty()) {
                                String ipv4Address = (String) ((List) addresses.get(4)).get(0);
                                String lanLabel = activity.getString(R.string.lan_url);
                                String url = "http://" + ipv4Address + ":" + httpPort + " ...";
                                lanText.setText(lanLabel + ": " + url);
                                if (activity.cameraService.isRtspServerRunning()) {
                                    activity.audioCheckBox.setChecked(true);
                                    activity.audioCheckBox.setText("RTSP: ".concat("rtsp://" + ipv4Address + ":" + streamServer.getRtspPort() + "/live ..."));
                                }
                            }
                            // The line is hidden first and shown again only when an IPv6 address
                            // exists, so an IPv6 line left over from an earlier update disappears.
                            ipv6Text.setVisibility(View.GONE);
                            if (!((List) addresses.get(6)).isEmpty()) {
                                String ipv6Address = (String) ((List) addresses.get(6)).get(0);
                                // The IPv6 literal is wrapped in brackets, as URLs require, so the
                                // port colon cannot be read as part of the address.
                                ipv6Text.setText("IPv6: ".concat("http://[" + ipv6Address + "]:" + httpPort + " ..."));
                                ipv6Text.setVisibility(View.VISIBLE);
                            }
                            ssid = activity.getWifiSsid();
                        }
                        // The SSID line needs both a non-empty name and an active Wi-Fi
                        // connection.
                        if (!TextUtils.isEmpty(ssid) && CameraUtils.isWifiConnected(activity)) {
                            ssidText.setText("SSID: " + ssid);
                            ssidText.setVisibility(View.VISIBLE);
                        } else {
                            ssidText.setVisibility(View.GONE);
                        }
                        // Runs after both paths: the branches above set the box only when RTSP is
                        // running, so this resets it in every other case.
                        if (!activity.cameraService.isRtspServerRunning()) {
                            activity.audioCheckBox.setChecked(false);
                            activity.audioCheckBox.setText(R.string.rtsp_server);
                        }
                        break;
                    }

                    case 15:
                    // Codes 15 and 17 refresh the options menu and show the motion detection
                    // label.
                    case 17: {
                        this.activity.invalidateOptionsMenu();
                        this.activity.findViewById(R.id.textViewMotionDetection).setVisibility(View.VISIBLE);
                        break;
                    }

                    // Refreshes the menu, hides the motion detection label and re-enables the
                    // snapshot button from isRecordAvail.
                    case 16: {
                        this.activity.invalidateOptionsMenu();
                        this.activity.findViewById(R.id.textViewMotionDetection).setVisibility(View.GONE);
                        this.activity.snapshotButton.setEnabled(isRecordAvail);
                        break;
                    }

                    case 21: {
                        // One decimal in US locale followed by the extra string, so 29.97 with
                        // "MJPEG" shows "30.0 FPS MJPEG". A missing fps extra shows 0.0, and a
                        // missing string prints "null".
                        this.activity.titleText.setText(String.format(Locale.US, "%.1f FPS %s",
                                intent.getFloatExtra("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status_fps", 0),
                                intent.getStringExtra("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status_fps_ex")));
                        break;
                    }
                    case 23: {
                        ((TextView) this.activity.findViewById(R.id.textViewRecording)).setText(this.activity.cameraService.getRecordingTimeText());
                        break;
                    }
                    case 24:
                        // This dialog is shown directly with show(), while case 25 passes its
                        // dialog to activity.showDialog.
                        new AlertDialog.Builder(this.activity).setTitle(R.string.app_name)
                                .setMessage(R.string.not_enough_space_warning)
                                .setPositiveButton(android.R.string.ok, null).create().show();
                        break;

                    case 25:
                        this.activity.showDialog(new AlertDialog.Builder(this.activity).setTitle(R.string.app_name)
                                .setMessage(R.string.record_error_resolution_too_big)
                                .setPositiveButton(android.R.string.ok, null).create());
                        break;
                    case 27: {
                        this.activity.onInternalCameraOpened();
                        break;
                    }
                    case 28: {
                        this.activity.onSecondaryCameraOpened();
                        break;
                    }
                    case 29:
                    // Both codes ask for screen capture. The status code becomes the request code
                    // that onActivityResult receives, so the result can tell 29 from 30.
                    case 30:
                        final MediaProjectionManager mpm =
                                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

                        Intent requestIntent = mpm.createScreenCaptureIntent();
                        activity.startActivityForResult(requestIntent, cameraStatus);
                        break;
                    case 31: {
                        this.activity.onCameraClosed();
                        break;
                    }
                    case 33: {
                        MainActivity activity = this.activity;
                        // Shown only while "show_usb_audio_prompt" is true, which it is by
                        // default. The dialog cannot be cancelled, and DialogClickListener2 kind
                        // 10 receives the "don't show" check box.
                        if (activity.preferences.getBoolean("show_usb_audio_prompt", true)) {
                            View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_prompt, null);
                            TextView tv = layout.findViewById(R.id.textView);
                            CheckBox cb = layout.findViewById(R.id.checkBoxDontShow);
                            tv.setText(R.string.usb_audio_prompt);
                            activity.showDialog(new AlertDialog.Builder(activity)
                                    .setTitle(R.string.usb_audio_prompt_title).setCancelable(false)
                                    .setView(layout).setPositiveButton(android.R.string.ok,
                                            new DialogClickListener2(this, 10, cb))
                                    .create());
                        }
                        break;
                    }
                    case 34: {
                        // Storage write permission is requested with request code 300 only when it
                        // is not yet granted.
                        if (this.activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            this.activity.requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
                        }
                        break;
                    }
                    case 35: {
                        MainActivity activity = this.activity;
                        // no_device is the fallback and stays when the service, the device list or
                        // every USB device is missing.
                        activity.statusText.setText(R.string.no_device);
                        if (activity.cameraService != null) {
                            DeviceList deviceList = activity.cameraService.usbMonitor;
                            if (deviceList != null) {
                                try {
                                    int usbDevCount;
                                    // Each collection is sized under its own lock, so the two
                                    // counts are taken at slightly different moments.
                                    synchronized (deviceList.usbDevices) {
                                        usbDevCount = deviceList.usbDevices.size();
                                    }
                                    int devConnectedCount;
                                    synchronized (deviceList.connectedDevices) {
                                        devConnectedCount = deviceList.connectedDevices.size();
                                    }
                                    // One device with none connected shows prompt 0. Otherwise,
                                    // with at least one device: all connected shows prompt 2 with
                                    // the total, none connected shows prompt 0, and a mix shows
                                    // prompt 1, so 3 devices with 1 connected pass 3 and 2.
                                    if (usbDevCount != 1 || devConnectedCount != 0) {
                                        if (usbDevCount > 0) {
                                            final int devUnconnectedCount = usbDevCount - devConnectedCount;
                                            if (devUnconnectedCount == 0)
                                                activity.statusText.setText(activity.getString(R.string.device_connection_prompt_2, usbDevCount));
                                            else if (devUnconnectedCount == usbDevCount)
                                                activity.statusText.setText(R.string.device_connection_prompt_0);
                                            else
                                                activity.statusText.setText(activity.getString(R.string.device_connection_prompt_1, usbDevCount, devUnconnectedCount));
                                        }
                                    } else
                                        activity.statusText.setText(R.string.device_connection_prompt_0);
                                } finally {
                                    // Runs even if counting throws. An open UsbDeviceDialog is
                                    // dismissed and its reference cleared; any other dialog stays
                                    // open and keeps its reference.
                                    DialogInterface dialog = (DialogInterface) CameraUtils.getReferent(activity.dialogReference);
                                    if (dialog instanceof UsbDeviceDialog) {
                                        dialog.dismiss();
                                        activity.dialogReference = null;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 36: {
                        MainActivity activity = this.activity;
                        if (activity.cameraService == null)
                            return;

                        final UVCCamera uvcCamera = activity.cameraService.uvcCamera;

                        if (uvcCamera == null)
                            return;

                        // The sub-device picker is skipped when "popup_sub_device_dialog" is
                        // false; it is on by default.
                        if (!activity.preferences.getBoolean("popup_sub_device_dialog", true))
                            return;

                        final UsbDevice usbDevice = uvcCamera.getUsbDevice();
                        // The picker is offered only for a device not yet in deviceSelections that
                        // exposes more than one sub-device; the first item is preselected.
                        if (usbDevice != null && USBCameraService.deviceSelections.indexOfKey(USBCameraService.getDeviceKey(usbDevice)) < 0) {
                            ArrayList<String> itemList = DeviceList.getSubDevices(usbDevice);
                            // The list becomes an array for setSingleChoiceItems, and
                            // DialogClickListener2 kind 5 receives the device. The only button is
                            // labelled cancel and just closes the dialog.
                            if (itemList.size() > 1) {
                                String[] itemArray = new String[itemList.size()];
                                itemList.toArray(itemArray);
                                activity.showDialog(new android.app.AlertDialog.Builder(activity)
                                        .setTitle(R.string.select_sub_device)
                                        .setSingleChoiceItems(itemArray, 0, new DialogClickListener2(activity, 5, usbDevice))
                                        .setPositiveButton(android.R.string.cancel, null)
                                        .create());
                            }
                        }
                        break;
                    }
                    default: {
                        // Codes without their own case, including 18, 19, 20, 22 and 32, land
                        // here. When recording is unavailable the camera controls are hidden;
                        // otherwise adcontainer is hidden while the camera control is visible and
                        // shown while it is not.
                        View cameraControl = activity.findViewById(R.id.cameraControl);
                        if (!isRecordAvail)
                            activity.setCameraControlVisible(false);
                        else if (cameraControl.getVisibility() == View.VISIBLE)
                            activity.findViewById(R.id.adcontainer).setVisibility(View.GONE);
                        else
                            activity.findViewById(R.id.adcontainer).setVisibility(View.VISIBLE);
                        // Controls are enabled to match availability before the inner switch.
                        // Codes not listed in it get only this sync.
                        activity.setControlsEnabled(isRecordAvail);

                        switch (cameraStatus) {
                            case 22: {
                                MainActivity activity = this.activity;
                                // With "exit_after_disconnect" on (off by default), screenOffExit
                                // is cleared and the activity finishes. Nulling cameraService
                                // makes later status broadcasts stop at the first service check;
                                // otherwise the preview is reset.
                                if (activity.preferences.getBoolean("exit_after_disconnect", false)) {
                                    activity.screenOffExit = false;
                                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                                        activity.cameraService = null;
                                        activity.finish();
                                    }
                                } else
                                    activity.resetPreview();
                                break;
                            }
                            case 32: {
                                String errorMsg = intent.getStringExtra("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status_msg");
                                String extraInfo = intent.getStringExtra("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status_extra_info");
                                // The extra info is only tested for presence. When present, the
                                // dialog cannot be cancelled and gets a reset-resolution button
                                // handled by ActionClickListener kind 2 with the context.
                                if (extraInfo != null) {
                                    activity.showDialog(new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                                            .setMessage(errorMsg).setCancelable(false)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .setNeutralButton(R.string.reset_camera_resolution, new ActionClickListener(2, context)).create());
                                } else {
                                    activity.showDialog(new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                                            .setMessage(errorMsg)
                                            .setPositiveButton(android.R.string.ok, null).create());
                                }
                                break;
                            }
                            case 18: {
                                MainActivity activity = this.activity;
                                // The toast needs an EasyCap device and runs only while the static
                                // recordingActive flag is false. The flag is set before the toast,
                                // so later code-18 broadcasts skip it while it stays true.
                                if (activity.cameraService.easyCapDevice != null && !MainActivity.recordingActive) {
                                    MainActivity.recordingActive = true;
                                    Toast.makeText(activity, R.string.easycap_prompt, Toast.LENGTH_LONG).show();
                                }
                                Surface surface = null;
                                // Preview views are tried in a fixed order: dual texture, zoom
                                // texture, dual surface, zoom surface. Only the first non-null one
                                // gets the new video size, ratio and surface.
                                if (activity.dualTextureView != null) {
                                    // The view is resized to the service's video size and zoomed
                                    // to the preview ratio before the surface is swapped;
                                    // aspectRatioSetting -1 is passed as a flag.
                                    activity.dualTextureView.resize(activity.cameraService.getVideoWidth(), activity.cameraService.getVideoHeight());
                                    activity.dualTextureView.setZoom(activity.getPreviewRatio(), activity.aspectRatioSetting == -1);
                                    USBCameraService cameraService = activity.cameraService;
                                    DualTextureView dualTextureView = activity.dualTextureView;
                                    // replace the view's preview surface with a fresh one
                                    synchronized (dualTextureView) {
                                        Surface oldSurface = dualTextureView.surface;
                                        if (oldSurface != null) {
                                            oldSurface.release();
                                            dualTextureView.surface = null;
                                        }
                                        // Without a renderer holder the surface stays null, and the
                                        // service is given null.
                                        if (dualTextureView.rendererHolder != null) {
                                            surface = dualTextureView.rendererHolder.getSurface();
                                            dualTextureView.surface = surface;
                                        }
                                    }
                                    cameraService.setPreviewSurface(surface);
                                } else if (activity.zoomTextureView != null){
                                    // The old surface is released, and the service is then given
                                    // whatever getSurface returns.
                                    activity.zoomTextureView.releaseSurface();
                                    activity.cameraService.setPreviewSurface(
                                            activity.zoomTextureView.getSurface()
                                    );
                                    activity.zoomTextureView.setRatio(
                                            activity.getPreviewRatio(),
                                            activity.aspectRatioSetting == -1
                                    );
                                } else if (activity.dualSurfaceView != null) {
                                    activity.dualSurfaceView.resize(activity.cameraService.getVideoWidth(), activity.cameraService.getVideoHeight());
                                    activity.dualSurfaceView.setZoom(activity.getPreviewRatio(), activity.aspectRatioSetting == -1);
                                    USBCameraService cameraService = activity.cameraService;
                                    DualSurfaceView dualSurfaceView = activity.dualSurfaceView;
                                    // replace the view's preview surface with a fresh one
                                    synchronized (dualSurfaceView) {
                                        Surface oldSurface = dualSurfaceView.surface;
                                        if (oldSurface != null) {
                                            oldSurface.release();
                                            dualSurfaceView.surface = null;
                                        }
                                        if (dualSurfaceView.rendererHolder != null) {
                                            surface = dualSurfaceView.rendererHolder.getSurface();
                                            dualSurfaceView.surface = surface;
                                        }
                                    }
                                    cameraService.setPreviewSurface(surface);
                                } else if (activity.zoomSurfaceView !=null) {
                                    activity.zoomSurfaceView.setVisibility(View.VISIBLE);
                                    // This path reuses activity.previewSurface instead of creating
                                    // a surface; case 19 nulls that field.
                                    activity.cameraService.setPreviewSurface(activity.previewSurface);
                                    activity.zoomSurfaceView.setRatio(
                                            activity.getPreviewRatio(),
                                            activity.aspectRatioSetting == -1
                                    );
                                }
                                try {
                                    // Already in picture-in-picture, re-entering with new params
                                    // updates the window's aspect ratio. Any exception, such as an
                                    // aspect ratio outside the allowed range, is swallowed.
                                    if (activity.isInPictureInPictureMode()) {
                                        final PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                                        builder.setAspectRatio(activity.getAspectRatio());
                                        activity.enterPictureInPictureMode(builder.build());
                                    }
                                } catch (Exception ignore) {
                                }
                                break;
                            }
                            // Preview gone: the zoom texture surface is released, the zoom surface
                            // view is hidden and previewSurface is dropped, and the VU meter is
                            // zeroed. Dual views are not touched.
                            case 19: {
                                if (activity.zoomTextureView != null)
                                    activity.zoomTextureView.releaseSurface();
                                if (activity.zoomSurfaceView != null) {
                                    activity.zoomSurfaceView.setVisibility(View.INVISIBLE);
                                    activity.previewSurface = null;
                                }
                                activity.vuMeterView.setLevels(0, 0);
                                break;
                            }
                            // Same view order as 18, but only size and ratio change: the service
                            // gets no new surface, although the zoom texture still releases its
                            // surface.
                            case 20: {
                                if (activity.dualTextureView != null) {
                                    activity.dualTextureView.resize(activity.cameraService.getVideoWidth(), activity.cameraService.getVideoHeight());
                                    activity.dualTextureView.setZoom(activity.getPreviewRatio(), activity.aspectRatioSetting == -1);
                                } else if (activity.zoomTextureView != null) {
                                    activity.zoomTextureView.releaseSurface();
                                    activity.zoomTextureView.setRatio(activity.getPreviewRatio(), activity.aspectRatioSetting == -1);
                                } else if (activity.dualSurfaceView != null) {
                                    activity.dualSurfaceView.resize(activity.cameraService.getVideoWidth(), activity.cameraService.getVideoHeight());
                                    activity.dualSurfaceView.setZoom(activity.getPreviewRatio(), activity.aspectRatioSetting == -1);
                                } else if (activity.zoomSurfaceView != null) {
                                    activity.zoomSurfaceView.setVisibility(View.VISIBLE);
                                    activity.zoomSurfaceView.setRatio(activity.getPreviewRatio(), activity.aspectRatioSetting == -1);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
}
