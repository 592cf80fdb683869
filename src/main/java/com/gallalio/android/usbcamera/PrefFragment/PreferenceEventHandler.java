package com.gallalio.android.usbcamera.PrefFragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.preference.Preference;

import com.gallalio.android.usbcamerapro.R;

import app.ui.IntentLauncherClickListener;

/**
 * MainFragment's click / change handler for a few preferences; key picks the preference. key
 * and fragment are stored for the callbacks.
 */
public final class PreferenceEventHandler implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener{
    public final int key;
    public final MainFragment fragment;

    public PreferenceEventHandler(MainFragment mainFragment, int key)
    {
        this.key = key;
        fragment = mainFragment;
    }

    /**
     * Change listener: key 3 custom_app_title (summary = new text, or the app name when empty),
     * key 1 enable_mic (turning on without RECORD_AUDIO requests it, code 202), key 2
     * exif_location (same with ACCESS_FINE_LOCATION, code 201); true to accept.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (key == 3) {
            final String title = (String) newValue;
            preference.setSummary(TextUtils.isEmpty(title) ? preference.mContext.getString(R.string.app_name) : title);
            return true;
        }
        // 1 and 2: the switch is accepted at once; onRequestPermissionsResult sets it back to the
        // grant.
        final String permission = key == 1 ? Manifest.permission.RECORD_AUDIO : Manifest.permission.ACCESS_FINE_LOCATION;
        if ((Boolean) newValue && preference.mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(new String[] {permission}, key == 1 ? 202 : 201);
        }
        return true;
    }

    /**
     * Click listener: key 0 get_more_experience (opens the companion app's store page).
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The store app first, else the same listing on the web.
        new IntentLauncherClickListener(preference.mContext, 0).onClick(null, 0);
        return true;
    }
}
