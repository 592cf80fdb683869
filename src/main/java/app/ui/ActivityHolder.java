package app.ui;

import com.gallalio.android.usbcamera.LivePushListActivity;

/**
 * Holds a reference to the live push list activity.
 */
public final class ActivityHolder implements android.widget.SearchView.OnQueryTextListener, android.widget.SearchView.OnCloseListener {
    /**
     * Set once at construction and never reassigned.
     */
    public final LivePushListActivity activity;
    public ActivityHolder(LivePushListActivity activity) { this.activity = activity; }

    /** Search submit: filters the list by the query (listAdapter.getFilter().filter). */
    @Override
    public boolean onQueryTextSubmit(String query) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Search text change: filters the list by the new text. */
    @Override
    public boolean onQueryTextChange(String newText) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Search closed: shows the whole list again. */
    @Override
    public boolean onClose() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
