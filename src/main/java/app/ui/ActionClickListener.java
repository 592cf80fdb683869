/*
 * Turns a dialog button press into one of three actions chosen by kind: clicking a stored button,
 * asking for fine location permission, or resetting saved settings through the main fragment.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import com.gallalio.android.usbcamera.PrefFragment.MainFragment;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                // Kind 0 needs a Button target; the press is passed on as a click on that button.
                Button button = (Button) this.target;
                button.performClick();
                return;
            // Request code 301 comes back to the activity's permission result callback so it can
            // tell this request apart.
            case 1:
                ((UsbCameraStatusReceiver) this.target).activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 301);
                return;
            default:
                MainFragment.resetSavedSettings((Context) this.target);
                return;
        }
    }
}
