/*
 * Hosts the preference screen, a MainFragment placed in the content container, and holds static
 * helpers for settings-derived values: the live push URL list, the legacy save folder path and the
 * storage folder chosen for output. ASPECT_RATIOS is indexed by the "video_aspect_ratio"
 * preference, as MainActivity.readAspectRatioSetting does. The Up button walks back through nested
 * preference fragments before it finishes the activity.
 */
package com.gallalio.android.usbcamera;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.fragment.app.PopBackStackState;
import androidx.fragment.app.FragmentManager;

import com.gallalio.android.Other.AppEdgeToEdgeActivity;
import com.gallalio.android.usbcamera.PrefFragment.MainFragment;
import com.gallalio.android.usbcamerapro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import androidx.documentfile.provider.DocumentFile;
import androidx.documentfile.provider.RawDocumentFile;
import androidx.documentfile.provider.TreeDocumentFile;

import app.ui.CameraUtils;
import app.ui.StreamEntry;

@SuppressLint({"ApplySharedPref"})
public class SettingsActivity extends AppEdgeToEdgeActivity {
   public static final String appDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/USBCamera";
   // Index 0 (0.0) keeps the video's own ratio, and MainActivity.getPreviewRatio reads -1.0 and
   // -2.0 as crop and fill. Positive entries are width/height ratios stored at float precision,
   // such as 1.7777777910232544 for 16:9.
   public static final double[] ASPECT_RATIOS = new double[]{0.0D, 1.7777777910232544D, 1.3333333730697632D, 1.0D, -1.0D, -2.0D, 2.3333332538604736D, 0.5625D, 0.75D, 0.4285714328289032D};

   public static ArrayList getLivePushUrls(Context context) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      Set urlSet;
      // A saved set wins, in whatever order the Set iterates. Without one, only the first entry of
      // the saved stream list is converted, and an empty list comes back when there are none.
      if ((urlSet = preferences.getStringSet("live_push_urls", null)) != null) {
         return new ArrayList(urlSet);
      } else {
         ArrayList urls = new ArrayList();
         ArrayList streams = LivePushListActivity.parseStreams(LivePushListActivity.loadSavedList(context));
         if (!streams.isEmpty()) {
            urls.add(CameraUtils.toPushUrl((StreamEntry)streams.get(0)));
         }

         return urls;
      }
   }

   public static String ensureSaveDir() {
      File appDir;
      // The path string is returned whether or not the folder could be created.
      if (!(appDir = new File(appDirPath)).exists()) {
         appDir.mkdirs();
      }

      return appDirPath;
   }

   public static DocumentFile getStorageFolder(Context context) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      // Folders are tried in order. First the SD card tree, when enabled, with its permission
      // still persisted and the folder existing. Then, if CameraUtils.isScopedStorage is false,
      // the app folder under external storage; otherwise the result is null.
      if (preferences.getBoolean("save_to_sdcard", false)) {
         String treeUri = preferences.getString("sdcard_path_uri", "");
         if (MainFragment.hasPersistedUriPermission(context, treeUri)) {
            TreeDocumentFile documentFile = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
            if (documentFile.exists()) {
               return documentFile;
            }
         }
      }

      if (!CameraUtils.isScopedStorage(context)) {
         // Without the permission, null is returned before the folder is created.
         if (context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            return null;
         }

         File appDir;
         if (!(appDir = new File(appDirPath)).exists()) {
            appDir.mkdirs();
         }

         return new RawDocumentFile(null, appDir);
      }

      return null;
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_settings);
      ActionBar actionBar;
      if ((actionBar = getSupportActionBar()) != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setHomeButtonEnabled(true);
      }

      FragmentManager fragmentManager = getSupportFragmentManager();
      androidx.fragment.app.BackStackRecord fragmentTransaction = new androidx.fragment.app.BackStackRecord(fragmentManager);
      fragmentTransaction.replace(com.serenegiant.common.R.id.content, new MainFragment());
      // A fresh MainFragment replaces whatever the container holds, on every onCreate.
      fragmentTransaction.commitInternal(false);
   }

   @Override
   public final boolean onOptionsItemSelected(MenuItem item) {
      FragmentManager manager;
      if (item.getItemId() == android.R.id.home) {
         manager = this.getSupportFragmentManager();
         ArrayList backStack = manager.mBackStack;
         int backStackSize;
         // A null back stack counts as empty.
         if (backStack != null) {
            backStackSize = backStack.size();
         } else {
            backStackSize = 0;
         }

         if (backStackSize > 0) {
            // Id -1 with flags 0 pops only the top entry, as popBackStack() does; with nothing to
            // pop, the activity finishes instead.
            manager.enqueueAction(new PopBackStackState(manager, -1, 0), false);
            return true;
         } else {
            this.finish();
            return true;
         }
      } else {
         return super.onOptionsItemSelected(item);
      }
   }
}
