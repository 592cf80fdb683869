package app.ui;

import com.gallalio.android.usbcamera.LivePushListActivity;

/**
 * Holds a reference to the live push list activity.
 */
public final class ActivityHolder {
    /**
     * Set once at construction and never reassigned.
     */
    public final LivePushListActivity activity;
    public ActivityHolder(LivePushListActivity activity) { this.activity = activity; }
}
