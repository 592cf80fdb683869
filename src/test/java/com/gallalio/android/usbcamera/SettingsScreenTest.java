/*
 * Builds SettingsActivity under Robolectric with the plain Application class, so the app's own
 * Application class does not run. shown idles the main looper so pending fragment transactions
 * commit, then returns the fragment in the content container; enter taps a preference row, types
 * into the EditText of the dialog that opens and presses its positive button. The tests check
 * navigation from MainFragment to GeneralFragment, the scroll extra that opens the list at a given
 * row, and that a refused Port or bitrate leaves the stored value unchanged.
 */
package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.gallalio.android.usbcamera.TestSupport.findEditText;
import static com.gallalio.android.usbcamera.TestSupport.tap;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.gallalio.android.usbcamera.PrefFragment.GeneralFragment;
import com.gallalio.android.usbcamera.PrefFragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screens: MainFragment shows, a sub-screen opens from its entry, edited values are validated and kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsScreenTest {

    private static Fragment shown(SettingsActivity activity) {
        // Without this idle, a fragment that was just added or replaced would not be found yet.
        shadowOf(Looper.getMainLooper()).idle();
        // The container id comes from the com.serenegiant.common library's resources.
        return activity.getFragmentManager().findFragmentById(com.serenegiant.common.R.id.content);
    }

    private static void enter(MainFragment fragment, String key, String text) {
        tap(fragment, key);
        // The latest dialog is the one that the tap just opened.
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Searches the dialog's views depth-first and takes the first EditText it finds.
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the stored value, the summary and any toast settle before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenOpensASubScreen() {
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final Fragment main = shown(activity);
        assertTrue(main instanceof MainFragment);
        tap((MainFragment) main, "pref_general");
        assertTrue(shown(activity) instanceof GeneralFragment);
    }

    @Test
    public void openedAtARowTheListStartsThere() {
        // As MainActivity.openSettings("rtmp_addr_mgr") opens it from the live-push dialog.
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("_extra_scroll_to_key", "rtmp_addr_mgr");
        // mList is the fragment's list; its first visible row shows where the screen opened.
        final ListView list = ((MainFragment) shown(Robolectric.buildActivity(SettingsActivity.class, intent).setup().get())).mList;
        assertEquals("rtmp_addr_mgr", ((Preference) list.getItemAtPosition(list.getFirstVisiblePosition())).getKey());
    }

    @Test
    public void editedPortAndBitrateAreCheckedBeforeTheyAreKept() {
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final MainFragment main = (MainFragment) shown(activity);

        // 70000 is above 65535, the highest TCP port, so it is refused.
        enter(main, "Port", "70000");
        // The value is still 8081, since nothing has been stored for Port yet in this test.
        assertEquals("8081", PreferenceManager.getDefaultSharedPreferences(activity).getString("Port", null));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("65535"));
        enter(main, "Port", "8090");
        assertEquals("8090", PreferenceManager.getDefaultSharedPreferences(activity).getString("Port", null));
        // An accepted value also becomes the row's summary.
        assertEquals("8090", main.findPreference("Port").getSummary().toString());

        // The bitrate is a positive number of Mbps.
        enter(main, "bitrate", "0");
        // 0 is refused and the stored bitrate stays at 10.
        assertEquals("10", PreferenceManager.getDefaultSharedPreferences(activity).getString("bitrate", null));
        // A fractional value is accepted and kept as the text entered.
        enter(main, "bitrate", "2.5");
        assertEquals("2.5", PreferenceManager.getDefaultSharedPreferences(activity).getString("bitrate", null));
        assertEquals("2.5", main.findPreference("bitrate").getSummary().toString());
    }
}
