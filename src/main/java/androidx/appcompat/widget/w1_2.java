package androidx.appcompat.widget;

import com.gallalio.android.usbcamera.MainActivity;

/**
 * MainActivity's refresh holder R8 placed under this package (MainActivity.menuListener): a = kind
 * (3), b = the activity; androidx.activity.i_2 kind 25 runs refreshState / refreshControls /
 * refreshStatus on b.
 */
public final class w1_2 {
    public final int a;
    public final MainActivity b;

    public w1_2(int a, MainActivity b) {
        this.a = a;
        this.b = b;
    }
}
