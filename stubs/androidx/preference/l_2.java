package androidx.preference;

/**
 * Stand-in for androidx.preference's Preference.OnPreferenceClickListener (R8 name l_2):
 * c(preference) = onPreferenceClick. Preference.f holds it; the framework click path calls it.
 */
public interface l_2 {
    boolean c(Preference preference);
}
