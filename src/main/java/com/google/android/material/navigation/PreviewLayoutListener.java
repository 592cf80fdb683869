package com.google.android.material.navigation;

import android.view.View;

import com.gallalio.android.usbcamera.LockScreenActivity;

/**
 * App layout listener: kind 2 = the lock screen's preview changed
 * size, so LockScreenActivity lays the camera views out again.
 */
public final class PreviewLayoutListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final LockScreenActivity activity;

    public PreviewLayoutListener(int kind, LockScreenActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        activity.updateCameraLayout();
    }
}
