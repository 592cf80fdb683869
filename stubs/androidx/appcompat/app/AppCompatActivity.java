package androidx.appcompat.app;

import android.app.ActionBar;

import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import actionbar.MetadataParser;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity: the framework Activity (through
 * FragmentActivity) with its Toolbar installed as the framework action bar, the action bar handed
 * out wrapped (m() = getSupportActionBar) and back presses routed through the
 * OnBackPressedDispatcher (a() = getOnBackPressedDispatcher).
 */
public class AppCompatActivity extends FragmentActivity {
    private final OnBackPressedDispatcher onBackPressedDispatcher =
            new OnBackPressedDispatcher(() -> AppCompatActivity.super.onBackPressed());

    /** Makes the toolbar this activity's action bar (the theme must have no window action bar). */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** getSupportActionBar(): the action bar, or null when the activity has none. */
    public MetadataParser m() {
        ActionBar actionBar = getActionBar();
        return actionBar != null ? new MetadataParser(actionBar) : null;
    }

    /** getOnBackPressedDispatcher(). */
    public OnBackPressedDispatcher a() {
        return onBackPressedDispatcher;
    }

    /** Enabled callbacks get the back press first; without one the Activity default runs. */
    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }
}
