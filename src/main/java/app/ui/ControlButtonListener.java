/*
 * Handles clicks on two control-bar views, with action choosing the behavior. Action 0 starts or
 * stops the camera server from a floating action button, and on a mobile network it asks for
 * confirmation before starting. Any other action builds a list of share URLs from the server's
 * IPv4 and IPv6 addresses, its UPnP mapping and its server URL, and shows them in a dialog. The
 * view is cast by action, so it must match: a FloatingActionButton for 0 and a Button otherwise.
 */
package app.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.usbcamera.MainActivity;
import com.gallalio.android.usbcamerapro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// 控制栏点击事件
public final class ControlButtonListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final View view;

    public ControlButtonListener(MainActivity activity, View view, int action) {
        this.action = action;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                FloatingActionButton fabAction = (FloatingActionButton) view;
                // 启动/关闭服务器 开启 RTSP/MJPEG 网络直播
                TextView textViewWan = activity.findViewById(R.id.textViewWan);
                // The WAN label is reset to white, and ANDing with the complement clears only the
                // strike-through flag, leaving the other paint flags as they were.
                textViewWan.setTextColor(Color.WHITE);
                textViewWan.getPaint().setFlags(textViewWan.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                if (activity.cameraService != null) {
                    CameraServer connectState = activity.cameraService.cameraServer;
                    if (connectState == null)
                        return;
                    // A running server is only stopped, and nothing else happens on this click.
                    if (connectState.running) {
                        connectState.stop();
                        return;
                    }
                    // On mobile data, starting is left to DialogClickListener2 with code 1 and the
                    // button. Choosing "no" does nothing.
                    if (CameraUtils.isMobileNetwork(activity)) {
                        (new AlertDialog.Builder(activity))
                                .setTitle(R.string.mobile_prompt_title)
                                .setMessage(R.string.mobile_prompt)
                                .setPositiveButton(android.R.string.yes, new DialogClickListener2(activity, 1, fabAction)).setNegativeButton(android.R.string.no, null).show();
                    } else {
                        connectState.startServer();
                    }
                }
                return;
            default:
                // 显示地址对话框
                Button button = (Button) view;
                // Without a service or server no dialog is shown, and the same holds when the
                // server is not running.
                if (activity.cameraService == null || activity.cameraService.cameraServer == null)
                    break;
                final CameraServer cameraServer = activity.cameraService.cameraServer;
                if (cameraServer.running) {
                    // With a hotspot, the only IPv4 entry is the hotspot address and no IPv6
                    // entries are listed.
                    final boolean mobileNet = CameraUtils.isHotspotEnabled(activity);
                    SparseArray<List<String>> addresses = cameraServer.addresses;
                    // When the server has stored no addresses, a fresh lookup is used. Key 4 holds
                    // the IPv4 list and key 6 the IPv6 list.
                    if (addresses == null)
                        addresses = CameraUtils.getLocalAddresses(activity);

                    // IPv4
                    List<String> lanList = mobileNet ?
                            Collections.singletonList(MainActivity.getHotspotAddress()) :
                            addresses.get(4);

                    // IPv6
                    List<String> ipv6List = mobileNet ?
                            new ArrayList<>() :
                            addresses.get(6);

                    // urls and descriptions grow in step, so the dialog item at index i opens urls
                    // at index i through DialogClickListener with code 4.
                    final ArrayList<String> urls = new ArrayList<>();
                    final ArrayList<String> descriptions = new ArrayList<>();
                    final int httpPort = cameraServer.getHttpPort();

                    // RTSP entries are added only while the RTSP streamer runs. The order is LAN
                    // RTSP, WAN RTSP, IPv6 RTSP, then LAN HTTP, WAN HTTP and IPv6 HTTP.
                    if (cameraServer.rtspStreamer.isRunning()) {
                        final int rtspPort = cameraServer.getRtspPort();
                        for (String ip : lanList) {
                            String url = String.format(Locale.US, "rtsp://%s:%d/live", ip, rtspPort);
                            urls.add(url);
                            descriptions.add("RTSP: " + url);
                        }

                        String availWanIp = "";

                        if (!TextUtils.isEmpty(cameraServer.upnpManager.globalIp)) {
                            final int externelRTSPPort = cameraServer.getRtspPort();
                            // This gets the external port mapped to the local RTSP port. Only a
                            // value above zero produces a WAN RTSP entry.
                            final int rtspExternelPort = cameraServer.upnpManager.portMappings.get(externelRTSPPort);
                            if (rtspExternelPort > 0)
                                availWanIp = String.format(Locale.US, "rtsp://%s:%d/live", cameraServer.upnpManager.globalIp, rtspExternelPort);
                        }
                        if (!TextUtils.isEmpty(availWanIp)) {
                            urls.add(availWanIp);
                            descriptions.add("RTSP " + activity.getString(R.string.wan_url) + ": " + availWanIp);
                        }

                        for (String ip : ipv6List) {
                            String url = String.format(Locale.US, "rtsp://[%s]:%d/live", ip, rtspPort);
                            urls.add(url);
                            descriptions.add("RTSP IPv6: " + url);
                        }
                    }
                    for (String ip : lanList) {
                        String url = String.format(Locale.US, "http://%s:%d", ip, httpPort);
                        urls.add(url);
                        descriptions.add(activity.getString(R.string.lan_url) + ": " + url);
                    }
                    // An empty server URL adds no WAN HTTP entry.
                    String url = cameraServer.getServerUrl();
                    if (!TextUtils.isEmpty(url)) {
                        urls.add(url);
                        descriptions.add(activity.getString(R.string.wan_url) + ": " + url);
                    }
                    for (String ip : ipv6List) {
                        url = String.format(Locale.US, "http://[%s]:%d", ip, httpPort);
                        urls.add(url);
                        descriptions.add("IPv6: " + url);
                    }
                    final String[] items = new String[descriptions.size()];
                    descriptions.toArray(items);

                    // OK only closes the dialog, while tapping an item passes its index to
                    // DialogClickListener.
                    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.share).setPositiveButton(android.R.string.ok, null).setItems(items, new DialogClickListener(activity, urls, button, 4)).create();
                    activity.showDialog(dialog);
                }
                break;
        }
    }
}
