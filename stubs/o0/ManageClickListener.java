package o0;

import android.view.View;

/**
 * Stand-in for androidx.core's ViewCompat.setOnApplyWindowInsetsListener (the code also reached it
 * as o0.h0_2.u): the framework View installs the listener.
 */
public final class ManageClickListener {
    private ManageClickListener() {
    }

    public static void setOnApplyWindowInsetsListener(View view, View.OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}
