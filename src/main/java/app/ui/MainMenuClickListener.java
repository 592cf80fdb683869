/*
 * Handles clicks on main-page menu items, with action choosing what runs. The actions are toggling
 * recording, opening the live-push address dialog, taking a snapshot, pausing recording, stopping
 * recording, showing server addresses, and showing the client dialog. Any other value restarts
 * RTSP on a running server. Every case except 0 and 1 checks that the camera service exists before
 * using it, and case 1 also needs an open camera.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.gallalio.android.usbcamera.LivePushListActivity;
import com.gallalio.android.usbcamera.MainActivity;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

import app.codec.RecordingSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MainMenuClickListener implements View.OnClickListener {
    /**
     * Values 0 to 6 each have a case, and any other value restarts RTSP.
     */
    public final int action;
    public final MainActivity activity;

    // 主页菜单项
    public MainMenuClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                activity.toggleRecording();
                break;
            case 1:
                // 推流
                if (activity.cameraService != null && activity.cameraService.isCameraOpened()) {
                    // The saved stream list and the server's current publish URLs go to both the
                    // checkable adapter and the item click listener, which uses code 2.
                    ArrayList<StreamEntry> lastStreams = LivePushListActivity.parseStreams(LivePushListActivity.loadSavedList(activity));
                    CameraServer cameraServer = activity.cameraService.cameraServer;
                    // With no saved streams, a prompt is shown instead, and its settings button
                    // opens the address manager through code 9.
                    if (!lastStreams.isEmpty()) {
                        ArrayList<String> mPublishUrls = cameraServer.getPublishUrls();
                        CheckableListAdapter checkableListAdapter = new CheckableListAdapter(activity, lastStreams, mPublishUrls);
                        AlertDialog.Builder addRowAddressCode = (new AlertDialog.Builder(activity))
                                .setTitle(R.string.rtmp_addr_mgr_title)
                                // items + checkbox
                                .setAdapter(checkableListAdapter, new DialogClickListener(activity, lastStreams, mPublishUrls, 2))
                                .setPositiveButton(android.R.string.cancel, null)
                                .setNeutralButton(R.string.add, new DialogClickListener2(activity, 0, checkableListAdapter));
                        // The stop-push button appears only while a push is active, and it maps to
                        // action 8.
                        if (activity.cameraService.isLivePushing())
                            addRowAddressCode.setNegativeButton(R.string.stop_push, new DialogActionListener(activity, 8));
                        activity.showDialog(addRowAddressCode.create());
                    } else {
                        (new AlertDialog.Builder(activity))
                                .setTitle(R.string.rtmp_push)
                                .setMessage(R.string.rtmp_push_error_prompt)
                                .setPositiveButton(android.R.string.ok, null)
                                .setNegativeButton(R.string.settings, new DialogActionListener(activity, 9))
                                .create().show();
                    }
                }
                break;
            case 2:
                if (activity.cameraService != null) {
                    // The view is disabled before the snapshot is requested, so further taps do
                    // nothing while it stays disabled.
                    v.setEnabled(false);
                    activity.cameraService.takeSnapshot();
                }
                break;
            case 3:
                // 暂停
                if (activity.cameraService != null)
                    if (activity.cameraService.recorder.isBusy())
                        Toast.makeText(activity, R.string.pause_failed, Toast.LENGTH_LONG).show();
                    else {
                        final RecordingSession rs = activity.cameraService.recordingSession;
                        // Each encoder that exists is paused, and then status 2 is broadcast.
                        // Without a session nothing happens.
                        if (rs != null) {
                            if (rs.videoEncoder != null)
                                rs.videoEncoder.pause();
                            if (rs.previewEncoder != null)
                                rs.previewEncoder.pause();
                            activity.cameraService.sendStatusBroadcast(2);
                        }
                    }
                break;
            case 4:
                if (activity.cameraService != null)
                    activity.cameraService.stopRecording(false);
                break;
            case 5:
                // 显示服务器地址及信息提示
                if (activity.cameraService != null && activity.cameraService.cameraServer != null) {
                    CameraServer cameraServer = activity.cameraService.cameraServer;
                    if (cameraServer.running) {
                        // 键 4 为 IPv4 地址列表
                        List<String> ipList = !CameraUtils.isHotspotEnabled(activity) ?
                                (cameraServer.addresses != null ? cameraServer.addresses : CameraUtils.getLocalAddresses(activity)).get(4)
                                :
                                Collections.singletonList(MainActivity.getHotspotAddress());
                        StringBuilder sb = new StringBuilder(256);
                        final int rtspPort = cameraServer.getRtspPort();
                        final int httpPort = cameraServer.getHttpPort();
                        for (String ip : ipList) {
                            if(cameraServer.rtspStreamer.isRunning())
                              sb.append("\nRTSP: rtsp://").append(ip).append(":").append(rtspPort).append("/live");
                            sb.append("\nMJPEG: http://").append(ip).append(":").append(httpPort).append("/video");
                            sb.append("\nOPUS: http://").append(ip).append(":").append(httpPort).append("/audio.opus");
                            sb.append("\nFLV: http://").append(ip).append(":").append(httpPort).append("/live.flv\n");
                        }
                        activity.showDialog(
                                (new AlertDialog.Builder(activity))
                                        .setTitle(R.string.connect)
                                        .setMessage(activity.getString(R.string.svr_prompt) + "\n" + sb)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .setNegativeButton(R.string.learn_more, new DialogActionListener(activity, 15))
                                        .create());
                    }
                }
                break;
            case 6:
                if (activity.cameraService != null) {
                    CameraServer cameraServer = activity.cameraService.cameraServer;
                    // The client dialog is shown only while the server runs.
                    if (cameraServer != null && cameraServer.running)
                        cameraServer.showClientDialog(activity);
                }
                break;
            default:
                if (activity.cameraService != null) {
                    CameraServer mCameraServer = activity.cameraService.cameraServer;
                    // RTSP is restarted, and status 12 broadcast, only while the server is
                    // running.
                    if (mCameraServer.running) {
                        mCameraServer.restartRtsp();
                        activity.cameraService.sendStatusBroadcast(12);
                    }
                }
                break;
        }
    }
}
