package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for androidx.fragment's FragmentActivity: the framework Activity with its fragment
 * manager: getSupportFragmentManager() hands out the framework fragment manager, wrapped.
 */
public class FragmentActivity extends Activity {
    private FragmentManager fragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = new FragmentManager(getFragmentManager(), this);
        }
        return fragmentManager;
    }
}
