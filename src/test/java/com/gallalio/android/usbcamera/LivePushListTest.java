/*
 * Exercises LivePushListActivity under a plain Application by adding entries through its editor
 * dialog and checking what is saved, listed and checked. The add helper clicks the + button,
 * locates the LiveUrlEditorView inside the dialog with findEditor's recursive search, fills in the
 * title, server and key, and presses the positive button. It idles the main looper after each
 * click. Tests then read back the JSON list from loadSavedList, the adapter's items and
 * checkedItems, and the live_push_urls string set in the default shared preferences.
 * countAfterFilter polls the adapter while the search filter runs off the main thread.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gallalio.android.usbcamerapro.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Set;

/** The live-push address list: entries added through the editor are saved and listed; bad servers are refused; a tap picks the address. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LivePushListTest {

    /**
     * This runs every task queued on the main looper, so work posted by a click has finished
     * before the test looks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The search is depth-first through the view tree. It returns the first editor found, or null
     * when the tree holds none.
     */
    private static LiveUrlEditorView findEditor(View view) {
        if (view instanceof LiveUrlEditorView) return (LiveUrlEditorView) view;
        if (view instanceof ViewGroup) {
            // Children are visited in order, and the first match found below any child ends the
            // search.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final LiveUrlEditorView found = findEditor(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the editor with the + button, fills it and presses Add; returns the dialog. */
    private static AlertDialog add(LivePushListActivity activity, String title, String server, String key) {
        // The editor dialog is built by work posted from the click, so the idle must come before
        // the dialog is read.
        activity.findViewById(R.id.floating_action_add).performClick();
        idle();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final LiveUrlEditorView editor = findEditor(dialog.getWindow().getDecorView());
        editor.titleEdit.setText(title);
        editor.serverEdit.setText(server);
        editor.streamKeyEdit.setText(key);
        // Whether the dialog closes depends on the editor accepting the input, so the dialog is
        // returned for the caller to check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void addedEntryIsSavedAndListed() throws Exception {
        final LivePushListActivity activity = Robolectric.buildActivity(LivePushListActivity.class).setup().get();
        final AlertDialog dialog = add(activity, "Studio", "rtmp://127.0.0.1:1935/live", "cam1");

        assertFalse(dialog.isShowing());
        final JSONArray saved = LivePushListActivity.loadSavedList(activity);
        assertEquals(1, saved.length());
        assertEquals("rtmp://127.0.0.1:1935/live/cam1", saved.getJSONObject(0).getString("rtmp_url"));
        assertEquals(1, activity.listAdapter.getCount());
        assertEquals("Studio", activity.listAdapter.items.get(0).title);
        // The activity asks for SCREEN_ORIENTATION_USER, and the test pins that down.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }

    @Test
    public void serverThatIsNoPushUrlKeepsTheEditorOpen() {
        final LivePushListActivity activity = Robolectric.buildActivity(LivePushListActivity.class).setup().get();
        // An http server is not a push address, so the editor stays open and the saved list stays
        // empty.
        final AlertDialog dialog = add(activity, "Web", "http://127.0.0.1/live", "cam1");

        assertTrue(dialog.isShowing());
        assertEquals(0, LivePushListActivity.loadSavedList(activity).length());
    }

    @Test
    public void tapChecksAndUnchecksThePushUrl() {
        final LivePushListActivity activity = Robolectric.buildActivity(LivePushListActivity.class).setup().get();
        add(activity, "A", "rtmp://127.0.0.1/live", "a");
        add(activity, "B", "srt://127.0.0.1:9000", "b");
        final ListView list = activity.findViewById(android.R.id.list);
        // The newest entry is listed first; with no stored choice it is the one checked.
        assertEquals("srt://127.0.0.1:9000?streamid=b&mode=caller", activity.listAdapter.items.get(0).url);

        // Position 1 is the older entry, A. The new entry B was already checked by default, so
        // tapping A adds it, and both URLs are stored.
        list.performItemClick(null, 1, 1);
        Set<String> urls = PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("live_push_urls", null);
        assertEquals(2, urls.size());
        assertTrue(urls.contains("rtmp://127.0.0.1/live/a"));

        // Position 0 is B, which was checked, so the tap unchecks it and only A's URL is left.
        list.performItemClick(null, 0, 0);
        urls = PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("live_push_urls", null);
        assertEquals(Collections.singleton("rtmp://127.0.0.1/live/a"), urls);
        // The adapter's checked set must match what getLivePushUrls reads back from the
        // preferences.
        assertEquals(SettingsActivity.getLivePushUrls(activity), activity.listAdapter.checkedItems);
    }

    /** The filter works on its own thread and posts the result to the main looper (waited for up to a minute). */
    private static int countAfterFilter(LivePushListActivity activity, int expected) throws InterruptedException {
        // The deadline is 60,000,000,000 ns from now, which is 60 seconds.
        final long end = System.nanoTime() + 60_000_000_000L;
        // The loop sleeps 10 ms and drains the looper each round, and stops at the expected count
        // or the deadline. The final count is returned so a failed assert shows the actual value.
        while (activity.listAdapter.getCount() != expected && System.nanoTime() < end) {
            Thread.sleep(10);
            idle();
        }
        return activity.listAdapter.getCount();
    }

    @Test
    public void searchFiltersTheListAndCloseRestoresIt() throws Exception {
        final LivePushListActivity activity = Robolectric.buildActivity(LivePushListActivity.class).setup().get();
        add(activity, "Alpha", "rtmp://127.0.0.1/live", "a");
        add(activity, "Beta", "rtmp://127.0.0.1/live", "b");

        // The query "alp" keeps only "Alpha", which shows that matching ignores the capital A.
        activity.searchHandler.onQueryTextChange("alp");
        assertEquals(1, countAfterFilter(activity, 1));
        assertEquals("Alpha", activity.listAdapter.items.get(0).title);

        // Closing the search restores the unfiltered list of both entries.
        activity.searchHandler.onClose();
        assertEquals(2, countAfterFilter(activity, 2));
    }
}
