/*
 * Applies window insets to a DrawerLayout: it records them, draws a status-bar background only
 * when a top inset exists, re-lays out, and consumes the system insets so children never receive
 * them.
 */
package app.drawer;

import android.view.View;
import android.view.WindowInsets;

import androidx.drawerlayout.widget.DrawerLayout;

public final class DrawerInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        DrawerLayout drawer = (DrawerLayout) view;
        boolean topInset = windowInsets.getSystemWindowInsetTop() > 0;
        drawer.mLastInsets = windowInsets;
        drawer.mDrawStatusBarBackground = topInset;
        drawer.setWillNotDraw(!topInset && drawer.getBackground() == null);
        drawer.requestLayout();
        return windowInsets.consumeSystemWindowInsets();
    }
}
