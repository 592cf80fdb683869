package insets;

import android.view.View;
import android.view.WindowInsets;

/**
 * AboutActivity's edge-to-edge handler: pads the content view by the system-bar and display-cutout
 * insets and returns the insets.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
