package insets;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

/**
 * Edge-to-edge inset handler: keeps a view clear of the system-bar / cutout insets (padding for
 * the content view, margins for the bars). Kinds: 8 content view, 18 toolbar
 * (AppEdgeToEdgeActivity), 19 layout_title (top), 20 layout_control (bottom) (LockScreenActivity).
 */
public final class ApplyInsetsListener implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public ApplyInsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        final int left, top, right, bottom;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            left = bars.left;
            top = bars.top;
            right = bars.right;
            bottom = bars.bottom;
        } else {
            left = insets.getSystemWindowInsetLeft();
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
        }
        // The insets are passed on unconsumed, so a toolbar inside the content view still gets
        // them: the content takes the sides and the bottom, the toolbar the top. The title and
        // control bars keep their own padding and move by margins instead.
        switch (kind) {
            case 8:
                view.setPadding(left, view.getPaddingTop(), right, bottom);
                break;
            case 18:
                setMargins(view, 0, top, 0, 0);
                break;
            case 19:
                setMargins(view, left, top, right, 0);
                break;
            case 20:
                setMargins(view, left, 0, right, bottom);
                break;
        }
        return insets;
    }

    private static void setMargins(View view, int left, int top, int right, int bottom) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams)) return;
        final ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
        if (margins.leftMargin != left || margins.topMargin != top || margins.rightMargin != right || margins.bottomMargin != bottom) {
            margins.setMargins(left, top, right, bottom);
            view.setLayoutParams(margins);
        }
    }
}
