package config;

import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.gallalio.android.usbcamera.PrefFragment.CharacterTypeFilter;
import com.gallalio.android.usbcamerapro.R;

/**
 * The settings screens' shared one-argument preference helpers (the kind picks the role). As a
 * change listener (Preference.mOnChangeListener) it validates the new value and sets the summary;
 * as an OnBindEditTextListener (EditTextPreference.mOnBindEditTextListener) it sets up the edit
 * box (input type, filters).
 * Kinds: 10 summaryProvider, 11 textValidatorDefault, 12 mailAddressValidator, 13
 * numericInputValidator, 14 bitrateValidator, 15 passwordValidator, 16 listSummaryProvider
 * (list entry as summary), 17 delayValidator, 18 bitrateSummaryProvider, 19 portValidator
 * (CommonFragment); 20 restart-service-needed notice (GeneralFragment); 21 mix-with-output change,
 * 22 host-name edit box (MainFragment); 23 custom-text edit box, 24 / 25 text / background colour
 * summary "#%08X" (VideoOverlayFragment).
 */
public final class PreferenceInputListener implements Preference.OnPreferenceChangeListener, EditTextPreference.OnBindEditTextListener {
    public final int kind;

    public PreferenceInputListener(int kind) {
        this.kind = kind;
    }

    /** Change listener: validates newValue for this kind, updates the summary, true to accept. */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (kind) {
            case 16:
                // The list values are the entry indexes ("0", "1", ...), as in every list screen.
                preference.setSummary(((ListPreference) preference).mEntries[Integer.parseInt((String) newValue)]);
                return true;
            case 17: {
                // Delays, segment lengths and space limits: a whole number, 0 = off.
                final long value = parseLong((String) newValue);
                if (value < 0 || value > Integer.MAX_VALUE) {
                    return refuse(preference, "Enter a whole number of 0 or more.");
                }
                preference.setSummary((String) newValue);
                return true;
            }
            case 18: {
                // Mbps, read with Float.parseFloat by the encoders.
                float value;
                try {
                    value = Float.parseFloat((String) newValue);
                } catch (Exception e) {
                    value = -1f;
                }
                if (!(value > 0f && value <= MAX_BITRATE_MBPS)) {
                    return refuse(preference, "Enter a bitrate above 0 and up to " + (int) MAX_BITRATE_MBPS + " Mbps.");
                }
                preference.setSummary((String) newValue);
                return true;
            }
            case 19: {
                final long port = parseLong((String) newValue);
                if (port < 1 || port > 65535) {
                    return refuse(preference, "Enter a port number from 1 to 65535.");
                }
                preference.setSummary((String) newValue);
                return true;
            }
            case 20:
                Toast.makeText(preference.mContext, "Restart the camera service for this change to take effect.", Toast.LENGTH_SHORT).show();
                return true;
            case 21:
                // Capturing the audio output needs AudioPlaybackCapture (Android 10).
                if ((Boolean) newValue && Build.VERSION.SDK_INT < 29) {
                    return refuse(preference, "Mixing with the audio output needs Android 10 or later.");
                }
                Toast.makeText(preference.mContext, R.string.audio_in_routing_prompt, Toast.LENGTH_SHORT).show();
                return true;
            case 24:
            case 25:
                preference.setSummary(String.format("#%08X", (Integer) newValue));
                return true;
            default:
                // 10: the new text is the summary.
                preference.setSummary((String) newValue);
                return true;
        }
    }

    /** Edit-box set-up for this kind (input type, length / character filters). */
    @Override
    public void onBindEditText(EditText editText) {
        switch (kind) {
            case 12:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 13:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 14:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case 15:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case 22:
                // A DNS label is at most 63 characters.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                editText.setFilters(new InputFilter[] {new CharacterTypeFilter(), new InputFilter.LengthFilter(63)});
                break;
            case 23:
                // The overlay text may span lines; the overlay font cannot draw emoji.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setFilters(new InputFilter[] {new CharacterTypeFilter()});
                break;
            default:
                // 11: one line of plain text.
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setFilters(new InputFilter[] {new CharacterTypeFilter()});
                break;
        }
        editText.setSelection(editText.getText().length());
    }

    private static final float MAX_BITRATE_MBPS = 100f;

    /** The whole number in text, or -1 when it is none. */
    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            return -1L;
        }
    }

    /** Tells why the value is refused; false keeps the stored value. */
    private static boolean refuse(Preference preference, String message) {
        Toast.makeText(preference.mContext, message, Toast.LENGTH_LONG).show();
        return false;
    }
}
