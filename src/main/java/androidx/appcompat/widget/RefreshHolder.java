package androidx.appcompat.widget;

import com.gallalio.android.usbcamera.MainActivity;

/**
 * MainActivity's refresh holder (MainActivity.menuListener, kind 3); androidx.activity.ActionRunnable kind
 * 25 runs refreshState / refreshControls / refreshStatus on its activity.
 */
public final class RefreshHolder {
    public final int kind;
    public final MainActivity activity;

    public RefreshHolder(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }
}
