package com.github.clans.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

/**
 * Stand-in for Clans' FloatingActionButton: an ImageButton that hide(animate) makes invisible and
 * show(animate) visible again, fading when animate is set.
 */
public class FloatingActionButton extends ImageButton {
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isHidden() {
        return getVisibility() == INVISIBLE;
    }

    public void show(boolean animate) {
        if (isHidden()) {
            if (animate) {
                startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            }
            setVisibility(VISIBLE);
        }
    }

    public void hide(boolean animate) {
        if (!isHidden() && getVisibility() != GONE) {
            if (animate) {
                startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
            }
            setVisibility(INVISIBLE);
        }
    }
}
