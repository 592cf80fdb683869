package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;

import com.gallalio.android.usbcamera.PrefFragment.GeneralFragment;
import com.gallalio.android.usbcamera.PrefFragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screens: MainFragment shows, a sub-screen opens from its entry, edited values are validated and kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsScreenTest {

    private static Fragment shown(SettingsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(com.serenegiant.common.R.id.content);
    }

    /** Taps the row of key in the fragment's preference list, as the user does. */
    private static void tap(PreferenceFragmentCompat fragment, String key) {
        final ListView list = fragment.W;
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void enter(MainFragment fragment, String key, String text) {
        tap(fragment, key);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
    public void editedPortAndBitrateAreCheckedBeforeTheyAreKept() {
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final MainFragment main = (MainFragment) shown(activity);

        enter(main, "Port", "70000");
        assertEquals("8081", PreferenceManager.getDefaultSharedPreferences(activity).getString("Port", null));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("65535"));
        enter(main, "Port", "8090");
        assertEquals("8090", PreferenceManager.getDefaultSharedPreferences(activity).getString("Port", null));
        assertEquals("8090", main.findPreference("Port").getSummary().toString());

        // The bitrate is a positive number of Mbps.
        enter(main, "bitrate", "0");
        assertEquals("10", PreferenceManager.getDefaultSharedPreferences(activity).getString("bitrate", null));
        enter(main, "bitrate", "2.5");
        assertEquals("2.5", PreferenceManager.getDefaultSharedPreferences(activity).getString("bitrate", null));
        assertEquals("2.5", main.findPreference("bitrate").getSummary().toString());
    }
}
