package androidx.preference;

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
 * XML, shows it as a list and persists through the default SharedPreferences. onCreatePreferences
 * is called from onCreate; mList is the list view (null while there is none),
 * mSelectPreferenceRunnable a runnable waiting for the list (run once the list is bound and laid
 * out); m() is getActivity() as FragmentActivity. A click on a preference with android:fragment
 * goes to this fragment's OnPreferenceStartFragmentCallback.
 */
public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    private static final String ARG_PREFERENCE_ROOT = "androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT";

    public ListView mList;
    public Runnable mSelectPreferenceRunnable;

    /** Stand-in for PreferenceFragmentCompat.OnPreferenceStartFragmentCallback. */
    public interface OnPreferenceStartFragmentCallback {
        boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref);
    }

    /** Called from onCreate with the root key from the arguments, if any. */
    public abstract void onCreatePreferences(String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        onCreatePreferences(args != null ? args.getString(ARG_PREFERENCE_ROOT) : null);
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
        mList = view.findViewById(android.R.id.list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posted, to run after the framework's queued binding of the preferences to the list and
        // its first layout.
        if (mSelectPreferenceRunnable != null) {
            mList.post(mSelectPreferenceRunnable);
            mSelectPreferenceRunnable = null;
        }
    }

    @Override
    public void onDestroyView() {
        mList = null;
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

    /** getActivity(), typed as in androidx. */
    public final FragmentActivity m() {
        return (FragmentActivity) getActivity();
    }

    /** The manager this fragment was added to. */
    public final FragmentManager getParentFragmentManager() {
        final android.app.FragmentManager parent = getFragmentManager();
        if (parent == null) {
            throw new IllegalStateException("Fragment " + this + " not associated with a fragment manager.");
        }
        final FragmentActivity host = m();
        return host != null && host.getFragmentManager() == parent ? host.getSupportFragmentManager() : new FragmentManager(parent, getActivity());
    }

    /** getActivity(), or an IllegalStateException when not attached. */
    public final FragmentActivity requireActivity() {
        final FragmentActivity activity = m();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return activity;
    }

    /** getView(), or an IllegalStateException when there is none. */
    public final View requireView() {
        final View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView() or this was called before onCreateView().");
        }
        return view;
    }
}
