package app.ui;

import android.widget.TextView;

import com.gallalio.android.usbcamera.LivePushListActivity;
import com.gallalio.android.usbcamerapro.R;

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
        activity.listAdapter.getFilter().filter(query);
        return true;
    }

    /** Search text change: filters the list by the new text. */
    @Override
    public boolean onQueryTextChange(String newText) {
        activity.listAdapter.getFilter().filter(newText);
        return true;
    }

    /** Search closed: shows the whole list again. */
    @Override
    public boolean onClose() {
        activity.listAdapter.getFilter().filter(null);
        // The search click cleared the empty-list hint (ListClickListener mode 1).
        ((TextView) activity.findViewById(android.R.id.empty)).setText(R.string.empty_address_list);
        // false: the search view still clears and collapses itself.
        return false;
    }
}
