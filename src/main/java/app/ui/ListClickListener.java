/*
 * Click handler for the live push list screen: mode 0 opens the editor for a new entry (index -1)
 * and any other mode clears the text of the list's empty view.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import com.gallalio.android.usbcamera.LivePushListActivity;

public final class ListClickListener implements View.OnClickListener {
    public final LivePushListActivity activity;
    public final int mode;

    public ListClickListener(LivePushListActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        int mode = this.mode;
        LivePushListActivity livePushListActivity = this.activity;
        switch (mode) {
            case 0:
                // Index -1 stands for no existing entry in the list.
                livePushListActivity.openEditor(-1, true);
                return;
            default:
                ((TextView) livePushListActivity.findViewById(android.R.id.empty)).setText("");
                return;
        }
    }
}
