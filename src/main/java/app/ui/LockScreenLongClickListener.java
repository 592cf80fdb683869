/*
 * Closes the lock screen activity on a long press of the view it is attached to.
 */
package app.ui;

import android.view.View;

import com.gallalio.android.usbcamera.LockScreenActivity;

public final class LockScreenLongClickListener implements View.OnLongClickListener {
    public final LockScreenActivity activity;

    public LockScreenLongClickListener(LockScreenActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        activity.finish();
        // Returning false leaves the long press unconsumed, so the view may still deliver a normal
        // click.
        return false;
    }
}
