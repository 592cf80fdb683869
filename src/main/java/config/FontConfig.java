package config;

import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.k_2;

/**
 * The settings screens' shared one-argument preference helpers (R8 merged them into one class; the
 * kind picks the role; VideoOverlayFragment knew it as prefs.PreferenceCallback). As a change
 * listener (Preference.e, method a) it validates the new value and sets the summary; as an
 * OnBindEditTextListener (EditTextPreference.U) it sets up the edit box (input type, filters).
 * Kinds: 10 summaryProvider, 11 textValidatorDefault, 12 mailAddressValidator, 13
 * numericInputValidator, 14 bitrateValidator, 15 passwordValidator, 16 profileSummaryProvider
 * (list entry as summary), 17 delayValidator, 18 bitrateSummaryProvider, 19 portValidator
 * (CommonFragment); 20 restart-service-needed notice (GeneralFragment); 21 mix-with-output change,
 * 22 host-name edit box (MainFragment); 23 custom-text edit box, 24 / 25 text / background colour
 * summary "#%08X" (VideoOverlayFragment).
 */
public final class FontConfig implements k_2, EditTextPreference.OnBindEditTextListener {
    public final int kind;

    public FontConfig(int kind) {
        this.kind = kind;
    }

    /** Change listener: validates newValue for this kind, updates the summary, true to accept. */
    @Override
    public boolean a(Preference preference, Object newValue) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Edit-box set-up for this kind (input type, length / character filters). */
    @Override
    public void onBindEditText(EditText editText) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
