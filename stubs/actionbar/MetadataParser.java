package actionbar;

import android.app.ActionBar;

/**
 * Stand-in for androidx.appcompat's ActionBar (the code also reaches it as u5.g_2): a thin wrapper
 * over the framework action bar that AppCompatActivity's setSupportActionBar installs.
 */
public final class MetadataParser {
    private final ActionBar actionBar;

    public MetadataParser(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** Lets the home button take clicks (it then arrives as android.R.id.home). */
    public void B0() {
        actionBar.setHomeButtonEnabled(true);
    }
}
