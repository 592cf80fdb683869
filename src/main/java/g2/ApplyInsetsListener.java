package g2;

import android.view.View;
import android.view.WindowInsets;

/**
 * Edge-to-edge inset handler (R8 merged; LockScreenActivity knew it as g2.f_2): pads a view by the
 * system-bar / cutout insets. Kinds: 8 content view, 18 toolbar (AppEdgeToEdgeActivity), 19
 * layout_title (top), 20 layout_control (bottom) (LockScreenActivity).
 */
public final class ApplyInsetsListener implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public ApplyInsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
