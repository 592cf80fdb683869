/*
 * Registers the lifecycle tracker at startup. activityCount is volatile, so a write on one thread
 * is seen on others, and it is zeroed in both the constructor and onCreate.
 */
package com.gallalio.android.usbcamera;

import androidx.multidex.MultiDexApplication;

import ui.ActivityLifecycleTracker;

public class USBCameraApplication extends MultiDexApplication {
   public volatile int activityCount;
   public final ActivityLifecycleTracker lifecycleCallbacks;

   public USBCameraApplication() {
      this.activityCount = 0;
      this.lifecycleCallbacks = new ActivityLifecycleTracker(this);
   }

   @Override
   public final void onCreate() {
      super.onCreate();
      this.activityCount = 0;
      this.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
   }
}
