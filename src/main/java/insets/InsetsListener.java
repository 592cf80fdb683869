package insets;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/**
 * AboutActivity's edge-to-edge handler (installed from API 35 only): pads the content view by the
 * system-bar and display-cutout insets and returns the insets.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        final Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
