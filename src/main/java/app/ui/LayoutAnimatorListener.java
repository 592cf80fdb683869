/*
 * Runs after an animation of MainActivity's controls and settles the layout according to the
 * activity's controlsHidden flag. Kind 0 removes the layout from view or refreshes the controls
 * layout; any other kind calls hideControls or asks the layout for a new layout pass.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.LinearLayout;

import com.gallalio.android.usbcamera.MainActivity;

public final class LayoutAnimatorListener extends AnimatorListenerAdapter {
    public final int kind;
    public final MainActivity activity;
    public final LinearLayout layout;

    public LayoutAnimatorListener(MainActivity mainActivity, LinearLayout linearLayout, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.layout = linearLayout;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                // The hidden flag is read when the animation ends, so a toggle made mid-animation
                // decides the outcome.
                if (mainActivity.controlsHidden) {
                    // GONE also frees the space the layout took, unlike INVISIBLE.
                    this.layout.setVisibility(View.GONE);
                    return;
                } else {
                    mainActivity.updateControlsLayout();
                    return;
                }
            default:
                MainActivity host = this.activity;
                if (host.controlsHidden) {
                    host.hideControls();
                    return;
                } else {
                    // requestLayout has the layout measured and placed again now that the
                    // animation has finished.
                    this.layout.requestLayout();
                    return;
                }
        }
    }
}
