/*
 * Closes a VideoOverlayActivity on click: kind 0 first reports RESULT_OK to the caller, and any
 * other kind finishes without setting a result.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import com.gallalio.android.usbcamera.VideoOverlayActivity;

public final class ActivityCloseListener implements View.OnClickListener {
    public final int kind;
    public final VideoOverlayActivity activity;

    public ActivityCloseListener(VideoOverlayActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // setResult has to run before finish so the result goes out with the closing
                // activity.
                this.activity.setResult(Activity.RESULT_OK);
                this.activity.finish();
                return;
            default:
                this.activity.finish();
                return;
        }
    }
}
