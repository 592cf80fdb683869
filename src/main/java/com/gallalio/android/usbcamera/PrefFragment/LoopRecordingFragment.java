/*
 * Configures four numeric loop-recording fields: segment lengths and space limits, each for normal
 * video and for motion detection. Each field shows its stored value as summary. All four share the
 * delayValidator change listener and the numericInputValidator bind listener from CommonFragment,
 * the same pair GeneralFragment uses for its delay fields.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;

import com.gallalio.android.usbcamerapro.R;

public class LoopRecordingFragment extends CommonFragment {

    @Override
    public final void onCreatePreferences(final String key) {
        setPreferencesFromResource(R.xml.preferences_loop_recording, key);

        final Context context = getContext();

        // With no context the fields are inflated but keep their XML summaries and get no
        // listeners.
        if (context == null) {
            return;
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        final EditTextPreference videoSegmentLengthPreference = (EditTextPreference) findPreference("each_segment_length_video");
        // Stored values are strings, and "0" is shown when a key has never been saved.
        videoSegmentLengthPreference.setSummary(sharedPreferences.getString("each_segment_length_video", "0"));
        videoSegmentLengthPreference.mOnChangeListener = delayValidator;
        videoSegmentLengthPreference.mOnBindEditTextListener = numericInputValidator;

        final EditTextPreference motionDetectSegmentLengthPreference = (EditTextPreference) findPreference("each_segment_length_motion");
        motionDetectSegmentLengthPreference.setSummary(sharedPreferences.getString("each_segment_length_motion", "0"));
        motionDetectSegmentLengthPreference.mOnChangeListener = delayValidator;
        motionDetectSegmentLengthPreference.mOnBindEditTextListener = numericInputValidator;

        // Space limits use the same listeners as segment lengths, so both kinds are handled the
        // same way on change and on edit.
        final EditTextPreference videoSpaceLimitPreference = (EditTextPreference) findPreference("space_limit");
        videoSpaceLimitPreference.setSummary(sharedPreferences.getString("space_limit", "0"));
        videoSpaceLimitPreference.mOnChangeListener = delayValidator;
        videoSpaceLimitPreference.mOnBindEditTextListener = numericInputValidator;

        final EditTextPreference motionDetectSpaceLimitPreference = (EditTextPreference) findPreference("space_limit_motion");
        motionDetectSpaceLimitPreference.setSummary(sharedPreferences.getString("space_limit_motion", "0"));
        motionDetectSpaceLimitPreference.mOnChangeListener = delayValidator;
        motionDetectSpaceLimitPreference.mOnBindEditTextListener = numericInputValidator;
    }
}
