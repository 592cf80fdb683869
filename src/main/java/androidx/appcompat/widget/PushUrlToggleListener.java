package androidx.appcompat.widget;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import app.ui.CameraUtils;

import com.gallalio.android.usbcamera.LivePushListActivity;
import com.gallalio.android.usbcamera.SettingsActivity;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * App listener: kind 3 = tap on a row of LivePushListActivity's list:
 * checks or unchecks that entry's push url in "live_push_urls" (the addresses pushed to
 * automatically, SettingsActivity.getLivePushUrls); editing goes through the context menu.
 */
public final class PushUrlToggleListener implements AdapterView.OnItemClickListener {
    public final int kind;
    public final LivePushListActivity activity;

    public PushUrlToggleListener(int kind, LivePushListActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The rows shown are the (possibly filtered) adapter items. Starting from the checked list
        // the adapter shows keeps the fallback (first saved entry) when no set is stored yet.
        final String url = CameraUtils.toPushUrl(activity.listAdapter.items.get(position));
        final HashSet<String> urls = new HashSet<>(SettingsActivity.getLivePushUrls(activity));
        if (!urls.remove(url)) {
            urls.add(url);
        }
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putStringSet("live_push_urls", urls);
        editor.commit();
        activity.listAdapter.checkedItems = new ArrayList<>(urls);
        activity.listAdapter.notifyDataSetChanged();
    }
}
