/*
 * Loads the encoder settings and wires three bitrate fields and the hardware encoder profile list
 * to the shared listeners from CommonFragment. Each preference's summary is filled with its
 * current stored value.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

import com.gallalio.android.usbcamerapro.R;

public class EncoderFragment extends CommonFragment {

    @Override
    public final void onCreatePreferences(final String key) {
        setPreferencesFromResource(R.xml.preferences_encoder, key);

        final Context context = getContext();

        // Without a context the screen is still inflated, but no summary or listener is attached.
        if (context == null) {
            return;
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Each key must exist in the XML, because findPreference returns null otherwise and the
        // next line throws.
        final EditTextPreference serverBitratePreference = (EditTextPreference) findPreference("server_bitrate");
        // The summary comes from the stored string, so with nothing stored it shows "2" whatever
        // the XML default is.
        serverBitratePreference.setSummary(sharedPreferences.getString("server_bitrate", "2"));
        serverBitratePreference.mOnChangeListener = bitrateSummaryProvider;
        // All three bitrate fields share these same two listener objects.
        serverBitratePreference.mOnBindEditTextListener = bitrateValidator;

        final EditTextPreference serverHEVCBitratePreference = (EditTextPreference) findPreference("server_hevc_bitrate");
        serverHEVCBitratePreference.setSummary(sharedPreferences.getString("server_hevc_bitrate", "2"));
        serverHEVCBitratePreference.mOnChangeListener = bitrateSummaryProvider;
        serverHEVCBitratePreference.mOnBindEditTextListener = bitrateValidator;

        final EditTextPreference serverAV1BitratePreference = (EditTextPreference) findPreference("server_av1_bitrate");
        serverAV1BitratePreference.setSummary(sharedPreferences.getString("server_av1_bitrate", "2"));
        serverAV1BitratePreference.mOnChangeListener = bitrateSummaryProvider;
        serverAV1BitratePreference.mOnBindEditTextListener = bitrateValidator;

        final ListPreference hwEncoderProfilePreference = (ListPreference) findPreference("hw_encoder_profile");
        hwEncoderProfilePreference.mOnChangeListener = listSummaryProvider;
        // getEntry gives the display label for the current value, or null when the value matches
        // no entry, which leaves the summary blank.
        hwEncoderProfilePreference.setSummary(hwEncoderProfilePreference.getEntry());
    }
}
