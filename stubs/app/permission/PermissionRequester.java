package app.permission;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for androidx.core's ContextCompat.checkSelfPermission / ActivityCompat.requestPermissions.
 * The framework does the work.
 */
public final class PermissionRequester {
    private PermissionRequester() {
    }

    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
