/*
 * Each back press checks the list activity's search view and options menu to decide whether back
 * closes the search or the screen.
 */
package androidx.fragment.app;

import androidx.activity.OnBackPressedCallback;

import com.gallalio.android.usbcamera.LivePushListActivity;
import com.gallalio.android.usbcamerapro.R;

/**
 * App back-press handler: kind 1 = LivePushListActivity: collapses an
 * open search view, otherwise finishes the activity.
 */
public final class SearchBackCallback extends OnBackPressedCallback {
    public final LivePushListActivity activity;
    public final int kind;

    public SearchBackCallback(LivePushListActivity activity, int kind) {
        // Enabled from construction, so it takes back presses as soon as it is registered.
        super(true);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        // With no search view, back finishes the activity at once.
        if (activity.searchView != null && !activity.searchView.isIconified()) {
            activity.optionsMenu.findItem(R.id.item_search).collapseActionView();
        } else {
            activity.finish();
        }
    }
}
