/*
 * Shows the USB camera preview and its controls over the lock screen, waking the display and
 * keeping it on, and works with USBCameraService through a bound connection. onCreate registers
 * two receivers for the whole lifetime of the activity. It wires the views only when both
 * CameraUtils lock-screen checks pass, and otherwise finishes at once. onResume and onPause form a
 * pair: onResume registers localServiceReceiver and binds the service, and onPause unregisters it,
 * removes this activity as a client, unbinds and drops cameraService. updateCameraLayout reads the
 * service's video and internal-camera sizes to place the internal camera view inside the scaled
 * UVC preview.
 */
package com.gallalio.android.usbcamera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Size;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.navigation.PreviewLayoutListener;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.VolumeView.VolumeView;
import com.gallalio.android.usbcamerapro.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import app.camera.ui.CameraServiceConnection;
import app.http.PipOverlay;

import app.ui.LockScreenClickListener;
import app.ui.LockScreenLongClickListener;
import app.ui.LockScreenReceiver;
import app.ui.TextureSurfaceListener;
import app.ui.PreviewTouchListener;
import app.ui.CameraUtils;

@SuppressLint({"ApplySharedPref", "SetTextI18n"})
public final class LockScreenActivity extends AppCompatActivity {
   public static final int DEFAULT_ROTATION = 0;
   public TextureView internalCameraView;
   public VolumeView volumeView;
   public FloatingActionButton recordButton;
   public ZoomableTextureView uvcCameraView;
   // Cleared in onPause; updateCameraLayout does nothing while this is null.
   public USBCameraService cameraService;
   public boolean active = false;
   /** Set while serviceConnection is bound (onResume to onPause). */
   public boolean bound;
   public LockScreenReceiver localServiceReceiver;
   public final PreviewLayoutListener layoutChangeListener = new PreviewLayoutListener(2, this);
   public final TextureSurfaceListener internalSurfaceListener = new TextureSurfaceListener(this, 0);
   // Both receivers are registered in onCreate before the lock-screen checks and unregistered in
   // onDestroy, so these instances live as long as the activity, even when it finishes at once.
   public final LockScreenReceiver localBroadcastReceiver = new LockScreenReceiver(this, 0);
   public final LockScreenReceiver screenStateReceiver = new LockScreenReceiver(this, 1);
   // The same instance goes to bindService and unbindService, since the framework matches a
   // binding by its connection object.
   public final CameraServiceConnection serviceConnection = new CameraServiceConnection(this, 1);
   public final TextureSurfaceListener uvcSurfaceListener = new TextureSurfaceListener(this, 1);

   // Only disabling touches the volume control: it hides R.id.volume, and enabling leaves it as it
   // is. Any exception is swallowed and skips the remaining steps, for example volumeView being
   // null because setup stopped early.
   public static void setControlsEnabled(LockScreenActivity activity, boolean enabled) {
      try {
         activity.findViewById(R.id.floating_action_record).setEnabled(enabled);
         activity.findViewById(R.id.floating_action_snapshot).setEnabled(enabled);
         if (!enabled) {
            activity.volumeView.findViewById(R.id.volume).setVisibility(View.GONE);
         }
      } catch (Exception ignored) {
      }
   }

   // Because super is not called, the back key does not finish the activity.
   @Override
   public final void onBackPressed() {
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The window shows over the keyguard, turns the screen on when it starts and keeps it on
      // while visible.
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
              WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      EdgeToEdge.enable(this);
      WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
      // With edge-to-edge enabled, the content may also draw into display cutouts. The inset
      // listeners below are set after setContentView because they need the inflated views.
      layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
      this.getWindow().setAttributes(layoutParams);
      this.setContentView(R.layout.activity_lock_screen);
      this.findViewById(R.id.layout_title).setOnApplyWindowInsetsListener(new insets.ApplyInsetsListener(19));
      this.findViewById(R.id.layout_control).setOnApplyWindowInsetsListener(new insets.ApplyInsetsListener(20));
      IntentFilter localIntentFilter = new IntentFilter();
      // Both actions arrive through LocalBroadcastManager, so only broadcasts sent inside this
      // process reach this receiver.
      localIntentFilter.addAction("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_finish");
      localIntentFilter.addAction("_action_attach_ui");
      LocalBroadcastManager.getInstance(this).registerReceiver(this.localBroadcastReceiver, localIntentFilter);
      localIntentFilter = new IntentFilter();
      // Screen-state changes come from the system, so this filter goes to the context's
      // registerReceiver rather than to LocalBroadcastManager.
      localIntentFilter.addAction("android.intent.action.SCREEN_OFF");
      localIntentFilter.addAction("android.intent.action.USER_PRESENT");
      this.registerReceiver(this.screenStateReceiver, localIntentFilter);
      // If either check fails, the activity finishes with the view fields left null and
      // localServiceReceiver unset.
      if (CameraUtils.isLockScreenEnabled(this)) {
         if (CameraUtils.canShowOnLockScreen(this)) {
            this.volumeView = this.findViewById(R.id.volume_view);
            this.uvcCameraView = this.findViewById(R.id.uvcCameraTextureView);
            this.uvcCameraView.setSurfaceTextureListener(uvcSurfaceListener);
            this.internalCameraView = this.findViewById(R.id.internal_camera_view);
            this.internalCameraView.setSurfaceTextureListener(this.internalSurfaceListener);
            this.updateCameraLayout();
            this.uvcCameraView.addOnLayoutChangeListener(this.layoutChangeListener);
            this.volumeView.setOnTouchListener(new PreviewTouchListener(this, 0));
            this.recordButton = this.findViewById(R.id.floating_action_record);
            this.recordButton.setOnClickListener(new LockScreenClickListener(this, 0));
            this.findViewById(R.id.floating_action_snapshot).setOnClickListener(new LockScreenClickListener(this, 1));
            FloatingActionButton floatingActionButton = this.findViewById(R.id.floating_action_close);
            floatingActionButton.setOnClickListener(new LockScreenClickListener(this, 2));
            floatingActionButton.setOnLongClickListener(new LockScreenLongClickListener(this));
            // Created only on this path. onPause and onResume treat a non-null value as proof that
            // setup completed.
            this.localServiceReceiver = new LockScreenReceiver(this, 2);
         } else {
            this.finish();
         }
      } else {
         this.finish();
      }
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      LocalBroadcastManager.getInstance(this).unregisterReceiver(this.localBroadcastReceiver);
      this.unregisterReceiver(this.screenStateReceiver);
   }

   @Override
   public final void onPause() {
      // When setup never ran, nothing was registered or bound, so unregistering and unbinding are
      // skipped.
      if (this.localServiceReceiver != null) {
         LocalBroadcastManager.getInstance(this).unregisterReceiver(this.localServiceReceiver);
         if (this.cameraService != null) {
            this.cameraService.removeClient(this.hashCode());
         }
         // A resume that finished at once (lock screen turned off) bound nothing.
         if (this.bound) {
            this.unbindService(this.serviceConnection);
            this.bound = false;
         }
         // Dropping the reference makes updateCameraLayout return early until cameraService is set
         // again.
         this.cameraService = null;
      }
      this.uvcCameraView.releaseSurface();
      super.onPause();
   }

   @Override
   public final void onResume() {
      LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
      Intent localIntent = new Intent("_FloatingLayout_action_hide");
      // sendBroadcast only queues delivery and returns true when some receiver matched.
      // executePendingBroadcasts then delivers it right away, so the hide request is handled
      // before the service is bound below.
      if (localBroadcastManager.sendBroadcast(localIntent)) {
         localBroadcastManager.executePendingBroadcasts();
      }
      if (CameraUtils.isLockScreenEnabled(this)) {
         if (CameraUtils.canShowOnLockScreen(this)) {
            // The receiver listens for broadcasts whose action is the package name.
            if (this.localServiceReceiver != null) {
               IntentFilter localIntentFilter = new IntentFilter();
               localIntentFilter.addAction(this.getPackageName());
               LocalBroadcastManager.getInstance(this).registerReceiver(this.localServiceReceiver, localIntentFilter);
               this.bindService(new Intent(this, USBCameraService.class), this.serviceConnection, BIND_IMPORTANT);
               this.bound = true;
            }
            // Every branch calls super.onResume before any finish, as the framework requires on
            // each resume.
            super.onResume();
         } else {
            super.onResume();
            this.finish();
         }
      } else {
         super.onResume();
         this.finish();
      }
   }

   // Sizes and places the internal camera overlay inside the scaled UVC preview.
   public final void updateCameraLayout() {
      // Layout needs a service with its internal camera active; otherwise the current layout is
      // left untouched.
      if (cameraService != null && cameraService.isInternalCameraActive()) {
         PipOverlay pipOverlay = cameraService.pipOverlay;
         int videoWidth = cameraService.getVideoWidth();
         int videoHeight = cameraService.getVideoHeight();
         int pipSize = pipOverlay.sizePercent;
         int pipPadding = pipOverlay.marginPercent;
         int internalW = cameraService.internalCameraWidth;
         int internalH = cameraService.internalCameraHeight;
         Size internalRes = new Size(internalW, internalH);
         // Zero sizes would divide by zero in the scale and in pipH, so in that case the layout is
         // skipped.
         if (videoWidth > 0 && videoHeight > 0 && internalRes.getWidth() != 0 && internalRes.getHeight() != 0) {
            ViewGroup container = (ViewGroup)this.uvcCameraView.getParent();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.internalCameraView.getLayoutParams();
            int containerW = container.getWidth();
            int containerH = container.getHeight();
            float scaleW = (float)containerW / (float)videoWidth;
            float scaleH = (float)containerH / (float)videoHeight;
            // The scale fits the video inside the container. For a 1080x2000 container and
            // 1920x1080 video, scaleW 0.5625 and scaleH about 1.85 give 0.5625, so the preview is
            // 1080x608 with empty bands above and below.
            float scale = Math.min(scaleW, scaleH);
            int scaledVideoW = Math.round((float)videoWidth * scale);
            int scaledVideoH = Math.round((float)videoHeight * scale);
            int internalRatioW = internalRes.getWidth();
            int internalRatioH = internalRes.getHeight();
            // Rotations 1 and 3 are quarter turns, so the overlay's width and height swap before
            // its shape is compared with the video's.
            if ((pipOverlay.rotation == 1 || pipOverlay.rotation == 3) && cameraService.isInternalCameraActive()) {
               int temp = internalRatioW;
               internalRatioW = internalRatioH;
               internalRatioH = temp;
            }
            boolean sameOrientation = (scaledVideoW >= scaledVideoH && internalRatioW >= internalRatioH) ||
                    (scaledVideoW < scaledVideoH && internalRatioW < internalRatioH);
            // refSize is the video's width when preview and overlay are both landscape or both
            // portrait, and its height otherwise.
            int refSize = sameOrientation ? scaledVideoW : scaledVideoH;
            // Halving comes before the percentage, with integer truncation: refSize 1080 and
            // pipSize 50 give 540*50/100 = 270. A 640x480 source then gives pipH 480*270/640 =
            // 202.
            int pipW = refSize / 2 * pipSize / 100;
            int pipH = internalRatioH * pipW / internalRatioW;
            // The margin is pipPadding percent of a quarter of refSize, so 1080 with 10 gives 27.
            int margin = refSize / 4 * pipPadding / 100;
            int pos = pipOverlay.positionMode;
            int marginH = margin;
            int marginV = margin;
            int hDiff = containerW - scaledVideoW;
            int vDiff = containerH - scaledVideoH;
            // Only the axis with the larger letterbox gap gets half of that gap added, which
            // places the overlay relative to the video rather than the container. hDiff 0 and
            // vDiff 1392 make marginV 27 + 696 = 723.
            if (Math.abs(hDiff) < Math.abs(vDiff)) {
               marginV += vDiff / 2;
            } else {
               marginH += hDiff / 2;
            }
            // Margins are cleared first so values from an earlier position mode don't carry over.
            params.setMargins(0, 0, 0, 0);
            // Modes 0 to 3 are corners, 4 to 7 are edge centres using one margin, and 8 is centred
            // with none. Any other value keeps the existing gravity with zero margins.
            switch (pos) {
               case 0:
                  params.gravity = Gravity.TOP | Gravity.START;
                  params.leftMargin = marginH;
                  params.topMargin = marginV;
                  break;
               case 1:
                  params.gravity = Gravity.TOP | Gravity.END;
                  params.rightMargin = marginH;
                  params.topMargin = marginV;
                  break;
               case 2:
                  params.gravity = Gravity.BOTTOM | Gravity.START;
                  params.leftMargin = marginH;
                  params.bottomMargin = marginV;
                  break;
               case 3:
                  params.gravity = Gravity.BOTTOM | Gravity.END;
                  params.rightMargin = marginH;
                  params.bottomMargin = marginV;
                  break;
               case 4:
                  params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                  params.topMargin = marginV;
                  break;
               case 5:
                  params.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
                  params.leftMargin = marginH;
                  break;
               case 6:
                  params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
                  params.rightMargin = marginH;
                  break;
               case 7:
                  params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                  params.bottomMargin = marginV;
                  break;
               case 8:
                  params.gravity = Gravity.CENTER;
                  break;
               default:
                  break;
            }
            params.width = pipW;
            params.height = pipH;
            this.internalCameraView.setLayoutParams(params);
            if (cameraService.isInternalCameraActive()) {
               // The transform gets the unswapped source size plus the rotation and mirror flag,
               // while pipW and pipH already reflect the swap.
               CameraUtils.applyPreviewTransform(this.internalCameraView, pipW, pipH, internalRes.getWidth(), internalRes.getHeight(), pipOverlay.rotation, cameraService.internalCameraMirror);
            } else {
               this.internalCameraView.setTransform(null);
            }
         }
      }
   }

}
