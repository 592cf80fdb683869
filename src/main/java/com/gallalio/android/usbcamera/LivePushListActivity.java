/*
 * Keeps a list of streaming destinations, stored as one JSON array string in the "pref"
 * SharedPreferences file and shown in a searchable list view. onCreate loads the stored array,
 * parses it into StreamEntry items and gives them to the adapter. The context menu then sends each
 * row either to a delete confirmation or to openEditor. openEditor fills a LiveUrlEditorView from
 * an entry and passes it, with the row index and a modify flag, to the dialog's save listener. The
 * static saveStream puts a destination at the front of the stored array unless its URL is already
 * there.
 */
package com.gallalio.android.usbcamera;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.PushUrlToggleListener;
import androidx.fragment.app.SearchBackCallback;
import androidx.preference.PreferenceDialogListener;

import app.ui.ActivityHolder;
import app.ui.CameraUtils;
import app.ui.CheckableListAdapter;
import app.ui.DialogActionListener2;
import app.ui.FabScrollListener;
import app.ui.ListClickListener;
import app.ui.LivePushContextMenuListener;
import app.ui.PushSaveClickListener;
import app.ui.StreamEntry;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.Other.AppEdgeToEdgeActivity;
import com.gallalio.android.usbcamera.PrefFragment.DialogClickListener;
import com.gallalio.android.usbcamerapro.R;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppression covers saveList's use of commit instead of apply.
 */
@SuppressLint("ApplySharedPref")
public final class LivePushListActivity extends AppEdgeToEdgeActivity {
    /**
     * Key that holds the whole list as JSON text; loadSavedList, saveList and saveStream all read
     * or write it.
     */
    private static final String TMP_ADDR_LIST_PREFS_KEY = "pref_tmp_addr_list";
    public final static int defaultValue = 0;

    public final ArrayList<StreamEntry> items = new ArrayList<>();
    public CheckableListAdapter listAdapter;
    public SearchView searchView;
    public Menu optionsMenu;
    /**
     * Holds the view that receives text returned for request code 1 in onActivityResult.
     */
    public WeakReference targetViewRef;
    public int lastFirstVisibleItem;
    /**
     * Serves as the search view's query-text listener, attached in onCreateOptionsMenu.
     */
    public final ActivityHolder searchHandler = new ActivityHolder(this);

    /**
     * The defaults match what buildEntry stores for blank fields: -1 for latency, max bandwidth,
     * overhead and key length, and 0 for loss TTL. Because of this, unset values stay unset
     * through a save and reload. A JSONException, such as an element that isn't an object, ends
     * the loop and returns the entries read before it, so a bad third element gives a two-item
     * list.
     */
    public static ArrayList<StreamEntry> parseStreams(JSONArray jsonStreams) {
        final ArrayList<StreamEntry> streams = new ArrayList<>();
        try {
            for (int i = 0; i < jsonStreams.length(); i++) {
                final JSONObject stream = jsonStreams.getJSONObject(i);
                final StreamEntry urlEntry = new StreamEntry();

                urlEntry.title = stream.optString("title", "");
                urlEntry.url = stream.optString("rtmp_url", "");
                urlEntry.server = stream.optString("rtmp_server", "");
                urlEntry.streamKey = stream.optString("rtmp_stream_key", "");
                urlEntry.srtMode = stream.optString("srt_mode_key", "");
                urlEntry.srtLatency = stream.optLong("srt_latency_key", -1L);
                urlEntry.srtLossMaxTtl = stream.optInt("srt_lossmaxttl_key", 0);
                urlEntry.srtMaxBw = stream.optLong("srt_maxbw_key", -1L);
                urlEntry.srtOverheadBw = stream.optInt("srt_oheadbw_key", -1);
                urlEntry.srtPbkeyLen = stream.optInt("srt_pbkeylen_key", -1);
                urlEntry.srtPassphrase = stream.optString("srt_passphrase_key", "");

                streams.add(urlEntry);
            }
        } catch (JSONException ignored) {
        }

        return streams;
    }

    /**
     * A missing key, or stored text that doesn't parse, gives an empty array instead of an
     * exception, so callers can always loop over the result.
     */
    public static JSONArray loadSavedList(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        String savedList = prefs.getString(TMP_ADDR_LIST_PREFS_KEY, "");

        try {
            return new JSONArray(savedList);
        } catch (JSONException ignored) {
        }

        return new JSONArray();
    }

    public static void saveList(final Context context, final JSONArray jsonList) {
        final SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString(TMP_ADDR_LIST_PREFS_KEY, jsonList.toString());
        // commit writes to storage before returning, unlike apply.
        edit.commit();
    }

    /**
     * Only entries that have a server, and whose built URL passes CameraUtils.isValidUrl, are
     * saved. A duplicate is found by an exact string match between the built URL and each stored
     * rtmp_url.
     */
    public static void saveStream(final Context context, final StreamEntry entry) {
        if (TextUtils.isEmpty(entry.server))
            return;

        final String url = CameraUtils.buildUrl(entry);
        if (!CameraUtils.isValidUrl(url)) {
            return;
        }

        JSONArray jsonList = loadSavedList(context);
        try {
            // A stored element that isn't an object makes getJSONObject throw. The outer catch
            // then ends the whole save.
            for (int i = 0; i < jsonList.length(); i++) {
                final JSONObject stream = jsonList.getJSONObject(i);

                final String streamUrl = stream.optString("rtmp_url", "");
                if (url.equals(streamUrl)) {
                    return;
                }
            }

            final URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (scheme != null) {
                scheme = scheme.toUpperCase();
            }
            final int port = uri.getPort();
            final String fallbackTitle = scheme + " - " + uri.getHost() + ((port > 0) ? (":" + port) : "");

            if (TextUtils.isEmpty(fallbackTitle))
                return;

            // The entry's own title is used whenever it isn't empty.
            String title = fallbackTitle;
            if (!TextUtils.isEmpty(entry.title)) {
                title = entry.title;
            }

            final JSONObject newEntryJson = new JSONObject();
            newEntryJson.put("title", title);
            newEntryJson.put("rtmp_url", url);
            newEntryJson.put("rtmp_server", entry.server);
            newEntryJson.put("rtmp_stream_key", entry.streamKey);
            newEntryJson.put("srt_mode_key", entry.srtMode);
            newEntryJson.put("srt_latency_key", entry.srtLatency);
            newEntryJson.put("srt_lossmaxttl_key", entry.srtLossMaxTtl);
            newEntryJson.put("srt_maxbw_key", entry.srtMaxBw);
            newEntryJson.put("srt_oheadbw_key", entry.srtOverheadBw);
            newEntryJson.put("srt_pbkeylen_key", entry.srtPbkeyLen);
            newEntryJson.put("srt_passphrase_key", entry.srtPassphrase);

            // The new entry goes first, followed by the existing ones
            final JSONArray newJsonList = new JSONArray();
            newJsonList.put(newEntryJson);

            for (int i = 0; i < jsonList.length(); i++) {
                try {
                    final JSONObject jsonObject = jsonList.getJSONObject(i);
                    newJsonList.put(jsonObject);
                } catch (Exception ignored) {
                }
            }

            saveList(context, newJsonList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An index outside the adapter's list, such as -1, opens a blank editor; otherwise the fields
     * are filled from that row. asNew picks the dialog's title and button text. Its inverse,
     * modify, is passed with the index to PushSaveClickListener.
     */
    public final void openEditor(final int index, final boolean asNew) {
        final LiveUrlEditorView editorView = new LiveUrlEditorView(this);

        final boolean modify = !asNew;
        if (index >= 0 && index < listAdapter.items.size()) {
            final StreamEntry entry = listAdapter.items.get(index);

            if (entry != null) {
                editorView.titleEdit.setText(entry.title);
                editorView.serverEdit.setText(entry.server);
                editorView.streamKeyEdit.setText(entry.streamKey);
                // Spinner positions follow the order of LiveUrlEditorView.SRT_MODES. An unknown or
                // empty mode leaves the spinner at position 0, where initViews placed it.
                if ("caller".equals(entry.srtMode)) {
                    editorView.modeSpinner.setSelection(0);
                }
                else if ("listener".equals(entry.srtMode)) {
                    editorView.modeSpinner.setSelection(1);
                }
                else if ("rendezvous".equals(entry.srtMode)) {
                    editorView.modeSpinner.setSelection(2);
                }

                // Zero and negative numbers are the stored markers for unset values, so they show
                // as empty fields. buildEntry turns empty fields back into those markers.
                if (entry.srtLatency > 0) {
                    editorView.latencyEdit.setText(Long.toString(entry.srtLatency));
                }
                else {
                    editorView.latencyEdit.setText("");
                }

                if (entry.srtLossMaxTtl > 0) {
                    editorView.lossMaxTtlEdit.setText(Integer.toString(entry.srtLossMaxTtl));
                }
                else {
                    editorView.lossMaxTtlEdit.setText("");
                }

                if (entry.srtMaxBw > 0) {
                    editorView.maxBwEdit.setText(Long.toString(entry.srtMaxBw));
                }
                else {
                    editorView.maxBwEdit.setText("");
                }

                if (entry.srtOverheadBw > 0) {
                    editorView.overheadBwEdit.setText(Integer.toString(entry.srtOverheadBw));
                }
                else {
                    editorView.overheadBwEdit.setText("");
                }

                // Position 0 shows 16 but also stands for any other value, including the unset -1.
                // buildEntry maps position 0 back to -1.
                if (entry.srtPbkeyLen == 24) {
                    editorView.pbkeylenSpinner.setSelection(1);
                }
                else if (entry.srtPbkeyLen == 32) {
                    editorView.pbkeylenSpinner.setSelection(2);
                }
                else {
                    editorView.pbkeylenSpinner.setSelection(0);
                }

                editorView.passphraseEdit.setText(entry.srtPassphrase);
                if (CameraUtils.isSrtUrl(entry.server)) {
                    // Expand the extra options unless every SRT option is at its default
                    boolean checked = true;
                    // For example, caller mode, every number at or below 0, key length -1 and an
                    // empty passphrase leave the box unchecked. The same entry with a passphrase,
                    // or with latency 120, gets it checked.
                    if (editorView.modeSpinner.getSelectedItemPosition() == 0 &&
                            entry.srtLatency <= 0 &&
                            entry.srtLossMaxTtl <= 0 &&
                            entry.srtMaxBw <= 0 &&
                            entry.srtOverheadBw <= 0) {
                        if (entry.srtPbkeyLen == 24 ||
                                entry.srtPbkeyLen == 32 ||
                                !TextUtils.isEmpty(entry.srtPassphrase)) {
                            checked = true;
                        }
                        else {
                            checked = false;
                        }
                    }

                    editorView.moreOptionsCheckBox.setChecked(checked);
                }
            }
        }

        final AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setTitle(asNew ? R.string.add : R.string.edit)
                .setView(editorView)
                .setCancelable(false)
                .setPositiveButton(asNew ? R.string.add : R.string.edit, new PushSaveClickListener(this, editorView, modify, index))
                .setNegativeButton(android.R.string.cancel, new PreferenceDialogListener(7, this))
                .setNeutralButton(R.string.scan, new DialogClickListener(this, 5, editorView));
        alert.create().show();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK is handled. The EXTRA_TEXT string replaces the text
        // of the view held by targetViewRef, and nothing happens if that string is empty or the
        // view is no longer held.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            final String dataStr = data.getStringExtra(Intent.EXTRA_TEXT);
            if (!TextUtils.isEmpty(dataStr)) {
                final EditText editText = ((EditText)CameraUtils.getReferent(targetViewRef));
                if (editText != null) {
                    editText.setText(dataStr);
                }
            }
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // An item with no adapter menu info isn't for a list row, and returning false leaves it to
        // other handlers.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null) {
            return false;
        }

        switch (item.getItemId()) {
            // Deletion waits for the user to confirm. The entry and the row info go to
            // DialogActionListener2, and the list isn't changed here.
            case R.id.item_del: {
                final StreamEntry entry;
                entry = listAdapter.items.get(info.position);
                if (entry == null) {
                    return true;
                }

                final AlertDialog.Builder alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.delete)
                        .setMessage(getString(R.string.del_prompt, entry.title))
                        .setPositiveButton(R.string.delete, new DialogActionListener2(this, entry, info, 1))
                        .setNegativeButton(android.R.string.cancel, null);
                alert.show();
            }
                return true;
            // Edit opens the row with modify true, while duplicate opens the same values as a new
            // entry.
            case R.id.item_edit:
                openEditor(info.position, false);
                return true;
            case R.id.item_dup:
                openEditor(info.position, true);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rtmp_mgr);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The list is read again on every create, so entries added by saveStream elsewhere show up
        // the next time this screen opens.
        final JSONArray urls = loadSavedList(this);
        final ArrayList<StreamEntry> savedStreams = parseStreams(urls);
        items.clear();
        items.addAll(savedStreams);
        // The adapter gets the parsed items together with the value returned by
        // SettingsActivity.getLivePushUrls.
        listAdapter = new CheckableListAdapter(this, items, SettingsActivity.getLivePushUrls(this));

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floating_action_add);
        fab.setOnClickListener(new ListClickListener(this, 0));

        final ListView listView = (ListView) findViewById(android.R.id.list);
        // The empty view is shown in place of the list whenever the adapter has no rows.
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new PushUrlToggleListener(3, this));
        listView.setOnCreateContextMenuListener(new LivePushContextMenuListener(this));
        listView.setOnScrollListener(new FabScrollListener(this, fab));

        getOnBackPressedDispatcher().addCallback(new SearchBackCallback(this, 1));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_rtmp_mgr, menu);

        searchView = (SearchView) menu.findItem(R.id.item_search).getActionView();
        searchView.setOnQueryTextListener(searchHandler);
        // Closing the search uses a separate ActivityHolder, not the searchHandler field that
        // handles query text.
        searchView.setOnCloseListener(new ActivityHolder(this));
        searchView.setOnSearchClickListener(new ListClickListener(this, 1));
        // The menu is kept in a field for use outside this method.
        optionsMenu = menu;

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow finishes this activity. Any other item returns false, so it isn't
            // consumed here.
            case android.R.id.home:
                finish();
                break;
            default:
                return false;
        }

        return true;
    }
}
