/*
 * Keeps a list of RTMP servers as a JSON array string in the private "pref" preferences file and
 * shows it in a searchable list, each entry an object with title, rtmp_server and rtmp_stream_key.
 * Static helpers read, parse, add and save the array so other code can use them without this
 * screen. The activity keeps items as a parsed copy; each edit reads the stored array fresh,
 * changes it, reparses it into items, saves it and notifies the adapter. List positions map to
 * array indices because items is parsed from the array in order.
 */
package com.gallalio.android.usbcamera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.usbcamerapro.R;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ApplySharedPref")
public final class RTMPListActivity extends AppCompatActivity {
	@Nullable
	private Menu optionsMenu;

    @Nullable
    SearchView searchView;
    WeakReference editTextRef;

    private final SearchView.OnQueryTextListener queryListener = new QueryListener(this);

    public RTMPListActivity() {
	}

    /**
     * Never returns null: unreadable storage yields an empty list.
     */
    public static ArrayList loadServers(Context context) {
        final JSONArray array = readServerJson(context);
        return parseServers(array);
    }

    private static ArrayList parseServers(JSONArray array) {
        final ArrayList ret = new ArrayList();
        // The try wraps the whole loop, so the first element that is not an object ends parsing
        // and only the entries before it are returned; missing fields become empty strings.
        try {
            for (int i = 0; i < array.length(); ++i) {
                 final JSONObject object = array.getJSONObject(i);
                 final RtmpEntry entry = new RtmpEntry();
                 entry.title = object.optString("title", "");
                 entry.server = object.optString("rtmp_server", "");
                 entry.streamKey = object.optString("rtmp_stream_key", "");
                 ret.add(entry);
            }
        } catch (JSONException ignored) { }
        return ret;
    }

    public static void addServer(Context context, @NonNull String serv, String streamKey) {
	    addServer(context, serv, streamKey, null);
    }

    /**
     * Skips empty servers, URLs UrlUtils rejects, duplicates whose built URL matches an existing
     * entry, and URLs with no host. Example: stored [A, B] plus a new C saves [C, A, B].
     */
    public static void addServer(Context context, @NonNull String serv, String streamKey, @Nullable String title) {
        if (TextUtils.isEmpty(serv)) return;
        final String url = UrlUtils.buildUrl(serv, streamKey);
        if (!UrlUtils.isValidUrl(url)) return;
        final JSONArray array = readServerJson(context);
        try {
            for (int i = 0; i < array.length(); ++i) {
                final JSONObject object = array.getJSONObject(i);
                // getString throws when a stored entry lacks either field; the outer catch then
                // prints the trace and nothing is added.
                String tUrl = UrlUtils.buildUrl(object.getString("rtmp_server"),
                        object.getString("rtmp_stream_key"));
                if(url.equals(tUrl))
                    return; // don't add redundant server
            }

            // A malformed URI throws here and is caught by the same outer catch.
            String host = new URI(url).getHost();
            if (TextUtils.isEmpty(host)) return;

            // With no title given, the host name becomes the displayed title.
            if (TextUtils.isEmpty(title)) title = host;

            final JSONObject jobj = new JSONObject();
            jobj.put("title", title);
	        jobj.put("rtmp_server", serv);
            jobj.put("rtmp_stream_key", streamKey);

            final JSONArray newArr = new JSONArray();
            newArr.put(jobj);

            final int len = array.length();
            // Elements that are not objects are dropped silently while copying.
            for (int i = 0; i < len; ++i) {
                try {
                    newArr.put(array.getJSONObject(i));
                } catch (Exception ignored) { }
            }

            saveServers(context, newArr);
        } catch (Exception e) { e.printStackTrace(); }
    }

    static void saveServers(Context context, JSONArray array) {
        final SharedPreferences settings = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        // The whole list is stored as one string, so every save overwrites all entries.
        editor.putString("pref_tmp_addr_list", array.toString());
        // commit() writes synchronously; the ApplySharedPref suppression on the class covers this
        // call.
        editor.commit();
    }

    static JSONArray readServerJson(Context context) {
        final SharedPreferences settings = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        final String str = settings.getString("pref_tmp_addr_list", "");
        try {
            // An empty or malformed string makes the JSONArray constructor throw, so first use
            // gives an empty array.
            return new JSONArray(str);
        } catch (JSONException ignore) {
            return new JSONArray();
        }
    }

    // Replaces the stored server at the given index and refreshes the list
    void updateServer(JSONObject object, int index) {
        try {
            final JSONArray array = readServerJson(this);
            // An index equal to the length appends; a negative index throws, is swallowed, and
            // nothing is saved. items is refreshed before saving and the adapter is notified last,
            // once both are in step.
            array.put(index, object);
            refreshItems(array);
            saveServers(this, array);
            listAdapter.notifyDataSetChanged();
        } catch (JSONException ignored) { }
    }

    // Drops the stored server at the given index and refreshes the list
    void removeServer(int index) {
        final JSONArray array = readServerJson(this);
        try {
            final JSONArray newArr = new JSONArray();
            for (int i = 0; i < array.length(); ++i) {
                // An out-of-range index copies every element, leaving the list as it was.
                if (i != index) {
                    newArr.put(array.get(i));
                }
            }
            refreshItems(newArr);
            saveServers(this, newArr);
            listAdapter.notifyDataSetChanged();
        } catch (JSONException ignored) { }
    }

    private final ArrayList items = new ArrayList();
	/**
	 * Clears and refills the same list object onCreate passes to the adapter, so that reference
	 * stays the same.
	 */
	void refreshItems(JSONArray array) {
		items.clear();
		items.addAll(parseServers(array));
	}

    RtmpListAdapter listAdapter;

    int selectedIndex;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) return;

        // Request code 1 returns text in the standard EXTRA_TEXT extra. It goes into the EditText
        // held by editTextRef only if that field is set and the view has not been collected.
        if (requestCode == 1) {
            String result = data.getStringExtra("android.intent.extra.TEXT");
            if (!TextUtils.isEmpty(result) && editTextRef != null) {
                EditText editText = (EditText) editTextRef.get();
                if (editText != null) {
                    editText.setText(result);
                }
            }
        }
    }

	@Override
	public final void onBackPressed() {
		// An expanded search view is closed first: the query is cleared with submit set, then the
		// menu item collapses. Only a collapsed search lets back leave the screen.
		if ((searchView != null && !searchView.isIconified()) && optionsMenu != null) {
			searchView.setQuery("", true);
			searchView.setIconified(true);
			MenuItemCompat.collapseActionView(optionsMenu.findItem(R.id.item_search));
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		// The menu info carries the long-pressed position, used to look up the entry and handed to
		// the confirm listeners.
		final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.item_del:
			final RtmpEntry entry = listAdapter.getEntry(adapterContextMenuInfo.position);
			// A null entry ends the action quietly while still reporting it handled.
			if (entry == null) {
				return true;
			}
			(new AlertDialog.Builder(this))
					.setTitle(R.string.delete)
					.setMessage(String.format(getString(R.string.del_prompt), entry.title))
					.setPositiveButton(R.string.delete, new DeleteConfirmListener(this, adapterContextMenuInfo))
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			return true;
		case R.id.item_rename:
            final int position = adapterContextMenuInfo.position;
            final RtmpEntry entryToRename = listAdapter.getEntry(position);
            if (entryToRename == null) {
                return true;
            }
            // Converts the 20 dp side margin to pixels; at density 2.0 that is 40 px on each side.
            final float scale = getResources().getDisplayMetrics().density;

            final FrameLayout container = new FrameLayout(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) (scale * 20.f);
            params.rightMargin = params.leftMargin;

            final EditText textEdit = new EditText(this);
            textEdit.setText(entryToRename.title);
            textEdit.setSingleLine();
            textEdit.setLayoutParams(params);

            container.addView(textEdit);
            (new AlertDialog.Builder(this))
					.setTitle(R.string.rename)
                    .setView(container)
					.setPositiveButton(R.string.rename, new RenameConfirmListener(this, textEdit, entryToRename, position))
					.setNegativeButton(android.R.string.cancel, null)
					.show();

            return  true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_rtmp_mgr);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

        // The keyboard stays hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// items is loaded before the adapter is built from it.
		refreshItems(readServerJson(this));
		listAdapter = new RtmpListAdapter(this, items);

		final FloatingActionButton fab = findViewById(R.id.floating_action_add);
		fab.setOnClickListener(new AddClickListener(this));

		final ListView listView = findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new ItemClickListener(this));
		listView.setOnCreateContextMenuListener(new ContextMenuListener(this));
		listView.setOnScrollListener(new ScrollListener(this, fab));
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_rtmp_mgr, menu);

		MenuItem searchItem = menu.findItem(R.id.item_search);
		// searchView is non-null only after this runs, which onBackPressed checks; optionsMenu is
		// stored so back can collapse the search item.
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(queryListener);

        searchView.setOnCloseListener(new CloseListener(this));
        searchView.setOnSearchClickListener(new SearchClickListener(this));

		optionsMenu = menu;

		return true;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onResume() {
		super.onResume();
	}
}
