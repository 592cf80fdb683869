package com.gallalio.android.usbcamera.PrefFragment;

import androidx.preference.Preference;
import androidx.preference.k_2;
import androidx.preference.l_2;

/**
 * MainFragment's click / change handler for a few preferences; key picks the preference. key
 * and fragment are stored for the callbacks.
 */
public final class PreferenceEventHandler implements l_2, k_2{
    public final int key;
    public final MainFragment fragment;

    public PreferenceEventHandler(MainFragment mainFragment, int i)
    {
        key = i;
        fragment = mainFragment;
    }

    /**
     * Change listener: key 3 custom_app_title (summary = new text, or the app name when empty),
     * key 1 enable_mic (turning on without RECORD_AUDIO requests it, code 202), key 2
     * exif_location (same with ACCESS_FINE_LOCATION, code 201); true to accept.
     */
    @Override
    public boolean a(Preference preference, Object obj) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /**
     * Click listener: key 0 get_more_experience (opens the companion app's store page).
     */
    @Override
    public boolean c(Preference preference) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
