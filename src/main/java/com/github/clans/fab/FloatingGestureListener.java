package com.github.clans.fab;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.gallalio.android.FloatWindow.FloatingLayout;
import com.gallalio.android.usbcamerapro.R;

/**
 * The floating window's gesture listener (kind 3): a single tap shows
 * the buttons and reposts FloatingLayout.hideButtonsTask, or hides them when they are fully shown;
 * a double tap returns to MainActivity (closeToMain). Dragging and resizing stay with
 * FloatingLayout.onTouchEvent.
 */
public final class FloatingGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final FloatingLayout layout;
    public final int kind;

    public FloatingGestureListener(FloatingLayout layout, int kind) {
        this.layout = layout;
        this.kind = kind;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // A tap hides fully shown buttons at once, else shows them for 1.8 s like on attach.
        final View buttons = layout.findViewById(R.id.layoutButtons);
        layout.removeCallbacks(layout.hideButtonsTask);
        if (buttons.getVisibility() == View.VISIBLE && buttons.getAlpha() == 1f) {
            layout.hideButtonsTask.run();
        } else {
            // Cancelling a running fade ends it (GONE), so the buttons are shown after it.
            buttons.animate().cancel();
            buttons.setVisibility(View.VISIBLE);
            buttons.setAlpha(1f);
            layout.postDelayed(layout.hideButtonsTask, 1800);
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        layout.closeToMain();
        return true;
    }
}
