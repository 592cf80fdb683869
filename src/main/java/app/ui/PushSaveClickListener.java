/*
 * Handles the live push editor dialog's button: it builds a stream entry from the editor view and
 * keeps the dialog open when that fails. With save set, the entry is written as JSON over position
 * index of the stored list; otherwise saveStream stores it. In both paths the activity's items
 * list is rebuilt from the stored JSON and the adapter is told to redraw.
 */
package app.ui;

import android.content.DialogInterface;

import com.gallalio.android.usbcamera.LivePushListActivity;
import com.gallalio.android.usbcamera.LiveUrlEditorView;
import com.gallalio.android.usbcamera.SettingsActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushSaveClickListener implements DialogInterface.OnClickListener {
    public final LivePushListActivity activity;
    public final int index;
    /**
     * True means edit the entry at index; false means add a new one.
     */
    public final boolean save;
    public final LiveUrlEditorView view;

    public PushSaveClickListener(LivePushListActivity livePushListActivity, LiveUrlEditorView liveUrlEditorView, boolean save, int i) {
        this.activity = livePushListActivity;
        this.view = liveUrlEditorView;
        this.save = save;
        this.index = i;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        LivePushListActivity activity = this.activity;
        ArrayList items = activity.items;
        StreamEntry entry = view.buildEntry();
        if (entry == null) {
            // A null entry keeps the dialog from closing, so the user can correct the input.
            CameraUtils.setDialogDismissible(dialog, false);
            return;
        }
        CameraUtils.setDialogDismissible(dialog, true);
        if (save) {
            try {
                String url = CameraUtils.buildUrl(entry);
                JSONObject streamObject = new JSONObject();
                streamObject.put("title", entry.title);
                streamObject.put("rtmp_url", url);
                streamObject.put("rtmp_server", entry.server);
                streamObject.put("rtmp_stream_key", entry.streamKey);
                streamObject.put("srt_mode_key", entry.srtMode);
                streamObject.put("srt_latency_key", entry.srtLatency);
                streamObject.put("srt_lossmaxttl_key", entry.srtLossMaxTtl);
                streamObject.put("srt_maxbw_key", entry.srtMaxBw);
                streamObject.put("srt_oheadbw_key", entry.srtOverheadBw);
                streamObject.put("srt_pbkeylen_key", entry.srtPbkeyLen);
                streamObject.put("srt_passphrase_key", entry.srtPassphrase);
                // Checked items are refreshed from settings before the list changes.
                activity.listAdapter.checkedItems = SettingsActivity.getLivePushUrls(activity);
                int position = index;
                try {
                    JSONArray savedList = LivePushListActivity.loadSavedList(activity);
                    // JSONArray.put at an index replaces the element there; an index beyond the
                    // end pads the gap with nulls.
                    savedList.put(position, streamObject);
                    // Items are rebuilt from the whole saved array, not patched in place.
                    items.clear();
                    items.addAll(LivePushListActivity.parseStreams(savedList));
                    LivePushListActivity.saveList(activity, savedList);
                    activity.listAdapter.notifyDataSetChanged();
                } catch (JSONException ignored) {
                }
            } catch (Exception ignored) {
            }
        } else {
            LivePushListActivity.saveStream(activity, entry);
            JSONArray savedList = LivePushListActivity.loadSavedList(activity);
            items.clear();
            items.addAll(LivePushListActivity.parseStreams(savedList));
            activity.listAdapter.notifyDataSetChanged();
        }
        // Value 2 is the platform's SCREEN_ORIENTATION_USER; it is reset on both paths, but not
        // when the entry was invalid.
        activity.setRequestedOrientation(2);
    }
}
