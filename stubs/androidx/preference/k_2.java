package androidx.preference;

/**
 * Stand-in for androidx.preference's Preference.OnPreferenceChangeListener (R8 name k_2):
 * a(preference, newValue) = onPreferenceChange. Preference.e holds it; the framework change path
 * (callChangeListener) calls it.
 */
public interface k_2 {
    boolean a(Preference preference, Object newValue);
}
