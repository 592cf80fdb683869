package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Play Licensing library's (LVL) LicenseChecker. Google Play's licensing service
 * cannot be reached, so every check ends the way the real library ends when it cannot bind to
 * that service: callback.dontAllow(RETRY), delivered on the main thread. No key, policy or setting
 * makes it allow.
 */
public class LicenseChecker {
    private static final String TAG = "LicenseChecker";
    /** The real library's Policy.RETRY. */
    private static final int RETRY = 0x0123;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        Log.e(TAG, "Could not bind to service.");
        handler.post(() -> callback.dontAllow(RETRY));
    }

    /** Drops a result not yet delivered. */
    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
