/*
 * Blocks its work for the number of seconds in the startup_delay preference, which is stored as a
 * string. When destroyed, it posts an ActionRunnable built with 23 and itself to its handler.
 */
package com.gallalio.android.usbcamera;

import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import app.ui.CameraUtils;

public final class BootDelayService extends JobIntentService {
    /**
     * Handler() binds to the looper of the thread that constructs the service, so the runnable
     * posted in onDestroy runs there.
     */
    public final Handler handler = new Handler();

    /**
     * Wait startup delay
     */
    @Override
    public final void onHandleWork() {
        // Example: a stored "5" sleeps 5000 ms; a result of 0 or less skips the wait.
        int delay = CameraUtils.parseIntOr(0, PreferenceManager.getDefaultSharedPreferences(this).getString("startup_delay", "0"));
        if (delay > 0) {
            try {
                // An interrupt ends the wait early and is ignored.
                Thread.sleep(delay * 1000L);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Destroy callback
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The ActionRunnable is posted rather than run, so it executes after onDestroy returns.
        handler.post(new androidx.activity.ActionRunnable(23, this));
    }
}
