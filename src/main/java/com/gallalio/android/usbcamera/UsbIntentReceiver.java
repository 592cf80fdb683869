/*
 * Acts as an entry activity for USB device intents and finishes itself on every path. It drops
 * devices that USBCameraService does not support, then either starts the service in the foreground
 * or brings MainActivity forward. onNewIntent runs the same path for intents delivered to an
 * existing instance.
 */
package com.gallalio.android.usbcamera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class UsbIntentReceiver extends Activity {
   public final void handleIntent(Intent intent) {
      if (intent != null) {
         // An intent without a device extra, or no intent at all, skips the support check.
         UsbDevice device = (UsbDevice)intent.getParcelableExtra("device");
         if (device != null && !USBCameraService.isSupportedDevice(device)) {
            this.finish();
            return;
         }
      }

      // Starts only the service when background-only is set. It also needs target SDK below 28 or
      // a granted camera permission; otherwise the main activity opens.
      if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("start_background_only", false) && (this.getApplicationInfo().targetSdkVersion < 28 || this.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED)) {
         startForegroundService(new Intent(this, USBCameraService.class));
         this.finish();
      } else {
         Intent launchIntent = new Intent("android.intent.action.MAIN");
         launchIntent.addCategory("android.intent.category.LAUNCHER");
         launchIntent.setClass(this, MainActivity.class);
         // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity and clears activities above it
         // instead of stacking a new instance.
         launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
         this.startActivity(launchIntent);
         this.finish();
      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.handleIntent(this.getIntent());
   }

   @Override
   public final void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      this.handleIntent(intent);
   }
}
