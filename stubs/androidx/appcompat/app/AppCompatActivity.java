package androidx.appcompat.app;

import android.app.ActionBar;

import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity: the framework Activity (through
 * FragmentActivity) with its Toolbar installed as the framework action bar, which
 * getSupportActionBar hands out, and back presses routed through the
 * OnBackPressedDispatcher.
 */
public class AppCompatActivity extends FragmentActivity {
    private final OnBackPressedDispatcher onBackPressedDispatcher =
            new OnBackPressedDispatcher(() -> AppCompatActivity.super.onBackPressed());

    /** Makes the toolbar this activity's action bar (the theme must have no window action bar). */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** getSupportActionBar(): the action bar, or null when the activity has none. */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    /** Enabled callbacks get the back press first; without one the Activity default runs. */
    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }
}
