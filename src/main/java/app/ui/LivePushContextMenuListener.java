/*
 * Builds the long-press context menu for the live push address list. While no search is open, it
 * titles the menu with the pressed entry's title and inflates the address-manager menu resource.
 */
package app.ui;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.SearchView;

import com.gallalio.android.usbcamera.LivePushListActivity;
import com.gallalio.android.usbcamerapro.R;

public final class LivePushContextMenuListener implements View.OnCreateContextMenuListener {
    public final LivePushListActivity activity;

    public LivePushContextMenuListener(LivePushListActivity livePushListActivity) {
        this.activity = livePushListActivity;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        StreamEntry streamEntry;
        SearchView searchView = this.activity.searchView;
        // The menu is built only when searchView is null or iconified (no search open); otherwise
        // nothing is added.
        if (searchView == null || searchView.isIconified()) {
            // The cast holds only for menus registered on an AdapterView. The position indexes the
            // activity's adapter items directly, so it must follow that list's order.
            int position = ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position;
            LivePushListActivity livePushListActivity = this.activity;
            streamEntry = (StreamEntry) livePushListActivity.listAdapter.items.get(position);
            if (streamEntry != null) {
                contextMenu.setHeaderTitle(streamEntry.title);
            }
            // Inflation runs even when the entry is null, so such a row still gets the menu items,
            // only without a header title.
            livePushListActivity.getMenuInflater().inflate(R.menu.menu_context_rtmp_addr_mgr, contextMenu);
        }
    }
}
