package com.gallalio.android.usbcamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Rational;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.w1_2;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.gallalio.android.UI.SimpleTextureView;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.UI.ZoomableSurfaceView;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.VolumeView.VolumeView;

import java.lang.ref.WeakReference;

import app.camera.ui.CameraServiceConnection;
import app.http.PipOverlay;

import app.usb.HostActivity;
import app.usb.UsbDeviceHandle;

import app.ui.SurfaceCallback;
import app.ui.TextureListener;
import app.ui.UsbCameraStatusReceiver;

/**
 * The behaviour other classes rely on is in the Java methods below; the remaining native
 * declarations are unbound leftovers that nothing calls.
 */
public final class MainActivity extends BaseAppActivity implements HostActivity {
   /**
    * Static, so the value is shared by every instance and survives recreation of the activity.
    */
   public static boolean recordingActive;
   public ZoomableTextureView zoomTextureView;
   public ZoomableSurfaceView zoomSurfaceView;
   public Surface previewSurface;
   public DualTextureView dualTextureView;
   public DualSurfaceView dualSurfaceView;
   public TextureView textureView;
   public TextureView secondTextureView;
   public SimpleTextureView simpleTextureView;
   public ImageView snapshotView;
   public TextView titleText;
   public TextView statusText;
   public FloatingActionMenu actionMenu;
   public VUMeterView vuMeterView;
   public WeakReference viewReference;
   public Menu optionsMenu;
   public FloatingActionButton snapshotButton;
   public FloatingActionButton recordButton;
   public FloatingActionButton closeButton;
   public TextView elapsedText;
   public CheckBox audioCheckBox;
   public WeakReference dialogReference;
   public UsbCameraStatusReceiver usbDeviceListener;
   public USBCameraService cameraService;
   public VolumeView volumeView;
   public SharedPreferences preferences;
   /**
    * All state flags start false except controlsVisible. zoomLevel starts at 0.
    */
   public boolean paused = false;
   public boolean stopped = false;
   public boolean serviceBound = false;
   public boolean surfaceReady = false;
   public boolean permissionRequested = false;
   public boolean controlsVisible = true;
   public boolean fullscreen = false;
   public double zoomLevel = 0.0D;
   public boolean pipRequested = false;
   public boolean restartPending = false;
   public boolean exitPending = false;
   /**
    * Read by the status receiver, the touch and layout-animation listeners: controls hidden
    * (fullscreen preview), finishing because the screen went off in PiP, service started by this
    * activity, keep the service running after finish, preview surface deliberately not handed to
    * the service.
    */
   public boolean controlsHidden = false;
   public boolean screenOffExit = false;
   public boolean serviceStarted = false;
   public boolean keepServiceRunning = false;
   public boolean previewDetached = false;
   /**
    * Listeners are built with this activity at construction. The integer picks which variant of
    * the same listener class handles events.
    */
   public final UsbCameraStatusReceiver statusReceiver = new UsbCameraStatusReceiver(this, 0);
   public final UsbCameraStatusReceiver secondaryStatusReceiver = new UsbCameraStatusReceiver(this, 1);
   public final w1_2 menuListener = new w1_2(3, this);
   public final SurfaceCallback surfaceCallback = new SurfaceCallback(this);
   public final TextureListener mainTextureListener = new TextureListener(this, 0);
   public final TextureListener secondTextureListener = new TextureListener(this, 1);
   public final TextureListener simpleTextureListener = new TextureListener(this, 2);
   public final CameraServiceConnection serviceConnection = new CameraServiceConnection(this, 2);

   /** This device's address on its own Wi-Fi hotspot (e.g. "192.168.43.1"). */
   public static String getHotspotAddress() {
      throw new UnsupportedOperationException("SKELETON");
   }

   public final native void A(boolean enabled);

   /** Preview aspect ratio for the zoomable views' setRatio (from "video_aspect_ratio" /
    * SettingsActivity.ASPECT_RATIOS, else the video's own ratio). */
   public final double getZoomScale() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Aspect ratio for picture-in-picture (the video's, clamped to what PiP allows). */
   public final Rational getAspectRatio() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** SSID of the connected Wi-Fi, or "" when unknown. */
   public final String getWifiSsid() {
      throw new UnsupportedOperationException("SKELETON");
   }

   public final native void F();

   public final native void G();

   public final native void H(String text);

   public final native void I();

   public final native void J();

   /** Opens the chosen device (item of the device-choice dialog) through the service. */
   public final void openDevice(UsbDeviceHandle device, boolean enabled) {
      throw new UnsupportedOperationException("SKELETON");
   }

   public final native void L(boolean enabled);

   /** Prompt dialog with a "don't show again" check box stored under buttonText (a preference
    * key, via DialogClickListener2 kind 4); listener handles the positive button. */
   public final void showPrompt(String message, DialogInterface.OnClickListener listener, String buttonText) {
      throw new UnsupportedOperationException("SKELETON");
   }

   public final native void N(boolean enabled);

   public final native void O();

   public final native void P(boolean enabled);

   public final native void Q(String text);

   /** Shows dialog, dismissing the one in dialogReference first and keeping this one there. */
   public final void showDialog(AlertDialog dialog) {
      throw new UnsupportedOperationException("SKELETON");
   }

   public final native void S();

   public final native void T();

   public final native void U(boolean enabled);

   /**
    * Overrides a member declared by BaseAppActivity or HostActivity.
    */
   @Override
   public final native void o();

   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // SKELETON
   }

   @Override
   public final void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // SKELETON
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // SKELETON
   }

   @Override
   public final boolean onCreateOptionsMenu(Menu menu) {
      // SKELETON
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      // SKELETON
   }

   @Override
   public final boolean onKeyUp(int keyCode, KeyEvent event) {
      // SKELETON
      return super.onKeyUp(keyCode, event);
   }

   @Override
   public final boolean onOptionsItemSelected(MenuItem item) {
      // SKELETON
      return super.onOptionsItemSelected(item);
   }

   @Override
   public final void onPause() {
      super.onPause();
      // SKELETON
   }

   @Override
   public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
      super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
      // SKELETON
   }

   @Override
   public final boolean onPrepareOptionsMenu(Menu menu) {
      // SKELETON
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // SKELETON
   }

   @Override
   public final void onResume() {
      super.onResume();
      // SKELETON
   }

   @Override
   public final void onStart() {
      super.onStart();
      // SKELETON
   }

   @Override
   public final void onStop() {
      super.onStop();
      // SKELETON
   }

   @Override
   public final native void p();

   public final native void q();

   public final native void r(View view, int left, int top, int right, int bottom, int oldWidth, int oldHeight);

   public final native void s();

   /**
    * Receives the overlay settings plus the source size, mirroring, rotation flag and target
    * dimensions.
    */
   public final native void t(TextureView textureView, PipOverlay overlay, Size size, boolean mirrored, boolean rotated, int width, int height);

   public final native void u();

   public final native Toolbar v();

   public final native void w(String[] permissions);

   public final native void x();

   public final native void y();

   public final native void z();

   // ---- Members other classes call (bodies to be written) ----

   /** Unbinds the service connection (serviceConnection). */
   public final void disconnectService() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Stops the service (stopService) after disconnecting. */
   public final void stopCameraService() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Hides the control panels (fullscreen preview). */
   public final void hideControls() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Shows or hides the control panels. */
   public final void toggleControls() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Lays the control panels out again after their animation. */
   public final void updateControlsLayout() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Enables or disables the camera control buttons. */
   public final void setControlsEnabled(boolean enabled) {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Shows or hides the camera control panel. */
   public final void setCameraControlVisible(boolean visible) {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Refreshes the state shown by the activity (service state). */
   public final void refreshState() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Refreshes the enabled / visible state of the controls. */
   public final void refreshControls() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Refreshes the status texts. */
   public final void refreshStatus() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Re-lays out the internal-camera PiP view after its options changed. */
   public final void refreshInternalCameraState() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Re-lays out the secondary-camera view after its options changed. */
   public final void refreshSecondaryState() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Resets the preview views after a camera disconnect (status 22). */
   public final void resetPreview() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Status 27: lays the camera views out again (internal camera opened). */
   public final void onRecordRequested() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Status 28. */
   public final void onStopRequested() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Status 31. */
   public final void onCaptureRequested() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Tap on the preview with no camera open. */
   public final void onIdleTap() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Selects the secondary (true) or main view as the big preview. */
   public final void selectSecondaryView(boolean secondary) {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Opens (true) or closes the internal camera options. */
   public final void openInternalCamera(boolean open) {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Opens SettingsActivity, scrolled to key ("_extra_scroll_to_key"; null = top). */
   public final void openSettings(String key) {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Opens the video-overlay settings, scrolled to key (null = top). */
   public final void openOverlaySettings(String key) {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Asks for RECORD_AUDIO. */
   public final void requestMicrophonePermission() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Opens the overlay (draw over other apps) permission screen. */
   public final void requestOverlayPermission() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Starts recording (after a confirmation dialog). */
   public final void startRecording() {
      throw new UnsupportedOperationException("SKELETON");
   }

   /** Starts or stops recording. */
   public final void toggleRecording() {
      throw new UnsupportedOperationException("SKELETON");
   }
}
