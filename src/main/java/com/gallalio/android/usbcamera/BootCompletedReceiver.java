package com.gallalio.android.usbcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

/**
 * Hands the boot to BootDelayService, which waits startup_delay seconds and then starts the camera
 * service, when "start service on boot" is on.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
   private static final int JOB_ID = 1;

   @Override
   public final void onReceive(Context context, Intent intent) {
      if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())
              && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("start_service_on_boot", false)) {
         JobIntentService.enqueueWork(context, BootDelayService.class, JOB_ID, intent);
      }
   }
}
