/*
 * Bridges system MEDIA_BUTTON intents into the app's local broadcast channel. It copies only the
 * KeyEvent, under the same extra key and action that MainActivity.onKeyUp sends, so a local
 * listener handles keys from both sources alike. Intents with other actions are ignored.
 */
package com.gallalio.android.usbcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Re-sends media-button key events through LocalBroadcastManager under an app-specific action.
 * Intents lacking a key event are dropped.
 */
public class RemoteMediaButtonReceiver extends BroadcastReceiver {
   @Override
   public final void onReceive(Context context, Intent intent) {
      if ("android.intent.action.MEDIA_BUTTON".equals(intent.getAction())) {
         KeyEvent event = (KeyEvent)intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
         if (event != null) {
            Intent remoteIntent = new Intent();
            remoteIntent.putExtra("android.intent.extra.KEY_EVENT", event);
            remoteIntent.setAction("_com.gallalio.android.usbcamera_ACTION_MEDIA_BUTTON_EVENT");
            LocalBroadcastManager.getInstance(context).sendBroadcast(remoteIntent);
         }

      }
   }
}
