/*
 * Keeps a running count of started activities on the shared application object: each start
 * callback adds one and each stop callback subtracts one. The count therefore stays above zero
 * while any activity is between its onStart and onStop, and the other lifecycle callbacks are left
 * empty.
 */
package ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.gallalio.android.usbcamera.USBCameraApplication;

/**
 * Counts the app's started activities in USBCameraApplication.activityCount (the floating window
 * closes itself while any activity is visible).
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public final USBCameraApplication application;

    public ActivityLifecycleTracker(USBCameraApplication application) {
        this.application = application;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Paired with the decrement in onActivityStopped. For example, opening a second screen
        // over the first gives 1, then 2, and the first screen's stop brings the count back to 1.
        application.activityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        application.activityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
