package androidx.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Stand-in for androidx.preference's PreferenceFragmentCompat: the framework
 * android.preference.PreferenceFragment (an android.app.Fragment), which inflates the preference
 * XML, shows it as a list and persists through the default SharedPreferences. W(rootKey) =
 * onCreatePreferences (called from onCreate), field W = the list view (null while there is none),
 * a0 = a runnable waiting for the list (run once the list is bound and laid out), m() =
 * getActivity() as FragmentActivity, N(String[],int) = requestPermissions, q() =
 * getParentFragmentManager(), O() = requireActivity(), Q() = requireView(). A click on a preference
 * with android:fragment goes to this fragment's OnPreferenceStartFragmentCallback.
 */
public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    private static final String ARG_PREFERENCE_ROOT = "androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    public ListView W;
    public Runnable a0;

    /** Stand-in for PreferenceFragmentCompat.OnPreferenceStartFragmentCallback. */
    public interface OnPreferenceStartFragmentCallback {
        boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref);
    }

    /** onCreatePreferences(savedInstanceState, rootKey). */
    public abstract void W(String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        W(args != null ? args.getString(ARG_PREFERENCE_ROOT) : null);
    }

    /** Inflates the XML as this fragment's screen; a rootKey picks a nested PreferenceScreen. */
    public void setPreferencesFromResource(int preferencesResId, String rootKey) {
        addPreferencesFromResource(preferencesResId);
        if (rootKey != null) {
            final android.preference.Preference root = getPreferenceScreen().findPreference(rootKey);
            if (!(root instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key " + rootKey + " is not a PreferenceScreen");
            }
            setPreferenceScreen((PreferenceScreen) root);
        }
    }

    @Override
    public Preference findPreference(CharSequence key) {
        return (Preference) super.findPreference(key);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        W = view.findViewById(android.R.id.list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posted, to run after the framework's queued binding of the preferences to the list and
        // its first layout.
        if (a0 != null) {
            W.post(a0);
            a0 = null;
        }
    }

    @Override
    public void onDestroyView() {
        W = null;
        super.onDestroyView();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, android.preference.Preference preference) {
        if (preference.getFragment() != null && preference instanceof Preference
                && this instanceof OnPreferenceStartFragmentCallback
                && ((OnPreferenceStartFragmentCallback) this).onPreferenceStartFragment(this, (Preference) preference)) {
            return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /** setPreferencesFromResource. */
    public final void X(int preferencesResId, String rootKey) {
        setPreferencesFromResource(preferencesResId, rootKey);
    }

    /** findPreference. */
    public final Preference d(CharSequence key) {
        return findPreference(key);
    }

    /** getContext(). */
    public final Context o() {
        return getContext();
    }

    /** getActivity(), typed as in androidx. */
    public final FragmentActivity m() {
        return (FragmentActivity) getActivity();
    }

    /** requestPermissions(permissions, requestCode); the result comes to onRequestPermissionsResult. */
    public final void N(String[] permissions, int requestCode) {
        requestPermissions(permissions, requestCode);
    }

    /** getParentFragmentManager(): the manager this fragment was added to. */
    public final FragmentManager q() {
        final android.app.FragmentManager parent = getFragmentManager();
        if (parent == null) {
            throw new IllegalStateException("Fragment " + this + " not associated with a fragment manager.");
        }
        final FragmentActivity host = m();
        return host != null && host.getFragmentManager() == parent ? host.getSupportFragmentManager() : new FragmentManager(parent, getActivity());
    }

    /** requireActivity(). */
    public final FragmentActivity O() {
        final FragmentActivity activity = m();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return activity;
    }

    /** requireView(). */
    public final View Q() {
        final View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView() or this was called before onCreateView().");
        }
        return view;
    }
}
