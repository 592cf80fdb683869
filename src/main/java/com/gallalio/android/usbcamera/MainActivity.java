package com.gallalio.android.usbcamera;

import ApplicazioniCR0.ApplicazioniCR;
import ApplicazioniCR0.hidden.Hidden0;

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
 * All behaviour is in native methods bound by the static initializer. Only field defaults and
 * listener construction run as Java here.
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

   static {
      // Runs once at class initialization, so the natives are registered before any instance
      // method can be called.
      ApplicazioniCR.registerNativesForClass(4, MainActivity.class);
      Hidden0.special_clinit_4_480(MainActivity.class);
   }

   public static native String B();

   public final native void A(boolean enabled);

   public final native double C();

   public final native Rational D();

   public final native String E();

   public final native void F();

   public final native void G();

   public final native void H(String text);

   public final native void I();

   public final native void J();

   public final native void K(UsbDeviceHandle device, boolean enabled);

   public final native void L(boolean enabled);

   public final native void M(String message, DialogInterface.OnClickListener listener, String buttonText);

   public final native void N(boolean enabled);

   public final native void O();

   public final native void P(boolean enabled);

   public final native void Q(String text);

   public final native void R(AlertDialog dialog);

   public final native void S();

   public final native void T();

   public final native void U(boolean enabled);

   /**
    * Overrides a member declared by BaseAppActivity or HostActivity.
    */
   @Override
   public final native void o();

   @Override
   public final native void onActivityResult(int requestCode, int resultCode, Intent data);

   @Override
   public final native void onConfigurationChanged(Configuration newConfig);

   @Override
   public final native void onCreate(Bundle savedInstanceState);

   @Override
   public final native boolean onCreateOptionsMenu(Menu menu);

   @Override
   public final native void onDestroy();

   @Override
   public final native boolean onKeyUp(int keyCode, KeyEvent event);

   @Override
   public final native boolean onOptionsItemSelected(MenuItem item);

   @Override
   public final native void onPause();

   @Override
   public final native void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig);

   @Override
   public final native boolean onPrepareOptionsMenu(Menu menu);

   @Override
   public final native void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

   @Override
   public final native void onResume();

   @Override
   public final native void onStart();

   @Override
   public final native void onStop();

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
}
