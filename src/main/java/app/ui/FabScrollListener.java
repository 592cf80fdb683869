package app.ui;

import android.widget.AbsListView;

import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.usbcamera.LivePushListActivity;

/**
 * Hides the FAB when scrolling down, shows it when scrolling up.
 */
public final class FabScrollListener implements AbsListView.OnScrollListener {
    public final LivePushListActivity activity;
    public final FloatingActionButton fab;

    public FabScrollListener(LivePushListActivity activity, FloatingActionButton fab) {
        this.activity = activity;
        this.fab = fab;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // lastFirstVisibleItem holds the first visible row from the previous call. Moving down hides
        // the FAB, moving up shows it, and an unchanged row leaves it as is.
        if (firstVisibleItem > activity.lastFirstVisibleItem) fab.hide(true);
        else if (firstVisibleItem < activity.lastFirstVisibleItem) fab.show(true);
        activity.lastFirstVisibleItem = firstVisibleItem;
    }
}
