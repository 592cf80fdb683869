package compat;

import android.content.Context;
import android.content.Intent;

/** Stand-in for androidx.core's ContextCompat.startForegroundService (the code also reaches it as e0.c_2.b). */
public final class ContextHelper {
    private ContextHelper() {
    }

    public static void startService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
