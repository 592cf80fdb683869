/*
 * Hides a view when its animation ends. Kind 0 sets GONE, which releases the view's layout space;
 * other kinds set INVISIBLE, which keeps it.
 */
package app.camera.ui;

import android.animation.Animator;
import android.view.View;

public final class ViewHideAnimatorListener implements Animator.AnimatorListener {

    public final View view;
    public final int kind;

    public ViewHideAnimatorListener(View view, int kind) {
        super();
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // A cancelled animation still hides the view, because Animator calls onAnimationEnd after
        // onAnimationCancel.
        switch (kind) {
            case 0: {
                view.setVisibility(View.GONE);
                break;
            }
            default: {
                view.setVisibility(View.INVISIBLE);
                break;
            }
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }

    @Override
    public final void onAnimationStart(Animator animation) {
    }

}
