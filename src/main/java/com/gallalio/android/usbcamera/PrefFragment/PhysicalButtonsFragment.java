/*
 * Loads the physical-button settings screen and configures four list preferences for the media,
 * previous, next and UVC button controls. Each shows its current entry as summary and gets the
 * shared listSummaryProvider. Unlike the main screen it does not check getContext. Each key must
 * exist as a ListPreference in preferences_phy_buttons, because findPreference results are cast
 * without checks.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import androidx.preference.ListPreference;

import com.gallalio.android.usbcamerapro.R;

public class PhysicalButtonsFragment extends CommonFragment {
    @Override
    public final void onCreatePreferences(String rootKey) {
        setPreferencesFromResource(R.xml.preferences_phy_buttons, rootKey);

        // media_button_control
        {
            final ListPreference preference = (ListPreference) findPreference("media_button_control");
            preference.mOnChangeListener = listSummaryProvider;
            // Seeding the summary here is needed because the listener only updates it on later
            // changes.
            preference.setSummary(preference.getEntry());
        }

        // media_prev_button_control
        {
            final ListPreference preference = (ListPreference) findPreference("media_prev_button_control");
            preference.mOnChangeListener = listSummaryProvider;
            preference.setSummary(preference.getEntry());
        }

        // media_next_button_control
        {
            final ListPreference preference = (ListPreference) findPreference("media_next_button_control");
            preference.mOnChangeListener = listSummaryProvider;
            preference.setSummary(preference.getEntry());
        }

        // uvc_button_control
        {
            final ListPreference preference = (ListPreference) findPreference("uvc_button_control");
            preference.mOnChangeListener = listSummaryProvider;
            preference.setSummary(preference.getEntry());
        }
    }
}
