package com.github.clans.fab;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.gallalio.android.FloatWindow.FloatingLayout;

/**
 * The floating window's gesture listener R8 placed under this package (kind 3): a single tap shows
 * the buttons and reposts FloatingLayout.hideButtonsTask; a double tap returns to MainActivity
 * (closeToMain).
 */
public final class b_2 extends GestureDetector.SimpleOnGestureListener {
    public final FloatingLayout layout;
    public final int kind;

    public b_2(FloatingLayout layout, int kind) {
        this.layout = layout;
        this.kind = kind;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        throw new UnsupportedOperationException("SKELETON");
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
