package com.gallalio.android.usbcamera;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Rational;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.RefreshHolder;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.gallalio.android.UI.SimpleTextureView;
import com.gallalio.android.UI.VUMeterView;
import com.gallalio.android.UI.ZoomableSurfaceView;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.VolumeView.VolumeView;
import com.gallalio.android.usbcamerapro.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeSet;

import audio.AudioInfo;

import app.camera.ui.CameraServiceConnection;
import app.http.PipOverlay;

import app.usb.HostActivity;
import app.usb.UsbDeviceDialog;
import app.usb.UsbDeviceHandle;

import app.ui.AudioFormatSpec;
import app.ui.CameraDescriptor;
import app.ui.CameraUtils;
import app.ui.CameraOptionsClickListener;
import app.ui.ChoiceClickListener;
import app.ui.ControlButtonListener;
import app.ui.DialogActionListener;
import app.ui.DialogActionListener2;
import app.ui.DialogClickListener;
import app.ui.DialogClickListener2;
import app.ui.LayoutAnimatorListener;
import app.ui.MainMenuClickListener;
import app.ui.PreviewTouchListener;
import app.ui.ProjectionCallback;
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
   public UsbCameraStatusReceiver statusReceiver;
   public USBCameraService cameraService;
   public VolumeView volumeView;
   public SharedPreferences preferences;
   /**
    * All state flags start false except controlsVisible. aspectRatioSetting starts at 0.
    */
   public boolean internalTextureAvailable = false;
   public boolean secondTextureAvailable = false;
   public boolean serviceBound = false;
   public boolean surfaceReady = false;
   public boolean permissionRequested = false;
   public boolean controlsVisible = true;
   public boolean inPictureInPicture = false;
   public double aspectRatioSetting = 0.0D;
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
   public final UsbCameraStatusReceiver finishReceiver = new UsbCameraStatusReceiver(this, 0);
   public final UsbCameraStatusReceiver screenOffReceiver = new UsbCameraStatusReceiver(this, 1);
   public final RefreshHolder menuListener = new RefreshHolder(3, this);
   public final SurfaceCallback surfaceCallback = new SurfaceCallback(this);
   public final TextureListener mainTextureListener = new TextureListener(this, 0);
   public final TextureListener secondTextureListener = new TextureListener(this, 1);
   public final TextureListener simpleTextureListener = new TextureListener(this, 2);
   public final CameraServiceConnection serviceConnection = new CameraServiceConnection(this, 2);
   /** Options menu items and the request code of the video-overlay settings screen. */
   private static final int MENU_MOTION_DETECTION = 1, MENU_SNAPSHOT = 2, MENU_SERVER_INFO = 3, MENU_DEVICES = 4, MENU_SETTINGS = 5;
   private static final int MENU_VIDEO_FORMAT = 6, MENU_STILL_SIZE = 7, MENU_VIDEO_OPTIONS = 8, MENU_CAMERA_INFO = 9,
           MENU_SAFELY_REMOVE = 10, MENU_USB_AUDIO_INPUT = 11, MENU_EXIT = 12;
   /** The audio items of the options menu. */
   private static final int MENU_MIX_VOLUME = 20, MENU_AUDIO_FORMAT = 21, MENU_AUDIO_INPUT = 22, MENU_AUDIO_OUTPUT = 23, MENU_AUDIO_PLAYBACK = 24, MENU_GESTURE_CONTROL = 25;
   /** Options menu item of the open EasyCap grabber's settings. */
   private static final int MENU_EASYCAP_SETTINGS = 30;
   private static final int REQUEST_OVERLAY_SETTINGS = 1;

   /** This device's address on its own Wi-Fi hotspot (e.g. "192.168.43.1"). */
   public static String getHotspotAddress() {
      // The access point runs on an interface of its own (ap0, swlan0, softap0; wlan on older
      // devices): the first IPv4 address found, trying the names in that order, is the one.
      try {
         final Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
         final ArrayList<NetworkInterface> interfaces = all != null ? Collections.list(all) : new ArrayList<>();
         for (String prefix : new String[]{"ap", "swlan", "softap", "wlan"})
            for (NetworkInterface networkInterface : interfaces)
               if (networkInterface.getName().startsWith(prefix) && networkInterface.isUp())
                  for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                     if (address instanceof Inet4Address)
                        return address.getHostAddress();
      } catch (SocketException ignored) {
      }
      // Android's own tethering address, used when no such interface can be read.
      return "192.168.43.1";
   }

   public final native void A(boolean enabled);

   /** Preview aspect ratio for the zoomable views' setRatio (from "video_aspect_ratio" /
    * SettingsActivity.ASPECT_RATIOS, else the video's own ratio). */
   public final double getPreviewRatio() {
      final USBCameraService service = this.cameraService;
      double ratio = 0.0;
      if (service != null && service.getVideoWidth() > 0 && service.getVideoHeight() > 0)
         ratio = (double) service.getVideoWidth() / service.getVideoHeight();
      // aspectRatioSetting holds the chosen SettingsActivity.ASPECT_RATIOS entry: a positive ratio
      // replaces the video's own (inverted for portrait video), -2 fills the view (ratio 0), and -1
      // keeps the video's ratio while the callers crop to the view (aspectRatioSetting == -1).
      if (this.aspectRatioSetting > 0.0)
         ratio = service != null && service.isPortrait() ? 1.0 / this.aspectRatioSetting : this.aspectRatioSetting;
      else if (this.aspectRatioSetting == -2.0)
         ratio = 0.0;
      return ratio;
   }

   /** Aspect ratio for picture-in-picture (the video's, clamped to what PiP allows). */
   public final Rational getAspectRatio() {
      double ratio = this.getPreviewRatio();
      // Ratio 0 follows the view, so the window's own shape is used.
      if (ratio <= 0.0) {
         final View root = this.getWindow().getDecorView();
         ratio = (double) root.getWidth() / Math.max(1, root.getHeight());
      }
      // Picture-in-picture accepts ratios from 1:2.39 to 2.39:1 only.
      if (ratio > 2.39)
         return new Rational(239, 100);
      if (ratio < 100.0 / 239.0)
         return new Rational(100, 239);
      return new Rational((int) Math.round(ratio * 1000.0), 1000);
   }

   /** SSID of the connected Wi-Fi, or "" when unknown. */
   public final String getWifiSsid() {
      final WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      final WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
      String ssid = info != null ? info.getSSID() : null;
      // Without a connection or the location permission the framework answers "<unknown ssid>".
      if (ssid == null || "<unknown ssid>".equals(ssid))
         return "";
      // A UTF-8 SSID comes back in double quotes.
      if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
         ssid = ssid.substring(1, ssid.length() - 1);
      return ssid;
   }

   public final native void F();

   public final native void G();

   public final native void H(String text);

   public final native void I();

   public final native void J();

   /** Takes the USB audio from the chosen handle (item of the audio-input dialog, DialogClickListener
    *  kind 3) through the service; the USB audio of another device is closed first. */
   public final void openDevice(UsbDeviceHandle device, boolean enabled) {
      final USBCameraService service = this.cameraService;
      if (service != null)
         service.postCameraTask(() -> {
            final USBAudio current = service.usbAudio;
            if (current != null && !device.getUsbDevice().equals(current.getDevice())) {
               service.usbAudio = null;
               current.release();
            }
            service.openDevice(device, enabled);
         });
   }

   public final native void L(boolean enabled);

   /** Prompt dialog with a "don't show again" check box stored under buttonText (a preference
    * key, via DialogClickListener2 kind 4); listener handles the positive button. */
   public final void showPrompt(String message, DialogInterface.OnClickListener listener, String buttonText) {
      // The key holds false once the user asked not to see the prompt again.
      if (!this.preferences.getBoolean(buttonText, true))
         return;
      final View layout = LayoutInflater.from(this).inflate(R.layout.dialog_prompt, null);
      ((TextView) layout.findViewById(R.id.textView)).setText(message);
      final CheckBox dontShow = layout.findViewById(R.id.checkBoxDontShow);
      final DialogClickListener2 dontShowListener = new DialogClickListener2(this, 4, buttonText);
      final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setView(layout)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, null).create();
      // The box is honoured however the dialog closes.
      dialog.setOnDismissListener(closed -> {
         if (dontShow.isChecked())
            dontShowListener.onClick(closed, DialogInterface.BUTTON_NEUTRAL);
      });
      this.showDialog(dialog);
   }

   public final native void N(boolean enabled);

   public final native void O();

   public final native void P(boolean enabled);

   public final native void Q(String text);

   /** Shows dialog, dismissing the one in dialogReference first and keeping this one there. */
   public final void showDialog(AlertDialog dialog) {
      this.keepDialog(dialog);
      if (!this.isFinishing())
         dialog.show();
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
      final USBCameraService service = this.cameraService;
      switch (requestCode) {
         case 0:
            // Back from the intent DialogClickListener2 started after stopping the service.
            if (!this.serviceStarted)
               this.startCameraService();
            break;
         case 29:
         case 30:
            // Screen-capture grant asked for by status 29 / 30: the service captures the system
            // audio through the projection.
            if (service != null && resultCode == RESULT_OK && data != null) {
               final MediaProjectionManager manager = (MediaProjectionManager) this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
               service.mediaProjection = manager.getMediaProjection(resultCode, data);
               if (service.projectionCallback == null)
                  service.projectionCallback = new ProjectionCallback(service);
               service.mediaProjection.registerCallback(service.projectionCallback, service.handler);
               service.stopAudioCapture();
               service.startAudioCapture();
               service.refreshStatus();
            }
            break;
         case REQUEST_OVERLAY_SETTINGS:
            // OK on the overlay screen: the service shows the new watermark and text.
            if (service != null && resultCode == RESULT_OK) {
               service.updateSnapshotView();
               this.simpleTextureView.setVisibility(service.isIndicatorAvailable() && service.indicatorEnabled ? View.VISIBLE : View.GONE);
               service.refreshStatus();
            }
            break;
      }
   }

   @Override
   public final void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // The new size is known only after the next layout pass.
      this.getWindow().getDecorView().post(() -> {
         final USBCameraService service = this.cameraService;
         if (service != null && service.isCameraOpened())
            this.zoomTextureView.setRatio(this.getPreviewRatio(), this.aspectRatioSetting == -1);
         this.refreshInternalCameraState();
         this.refreshSecondaryState();
      });
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      // BaseAppActivity.onCreate starts the licence check; its refusal closes this activity.
      super.onCreate(savedInstanceState);
      this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
      this.setContentView(R.layout.activity_main);
      final String title = this.preferences.getString("custom_app_title", "");
      this.setTitle(TextUtils.isEmpty(title) ? this.getString(R.string.app_name) : title);
      this.aspectRatioSetting = this.readAspectRatioSetting();
      this.pipRequested = this.preferences.getBoolean("pip_startup", false);

      // The texture preview is the one in use; the other preview variants of the layout stay gone
      // and their fields null, since the callers take the first non-null one.
      this.zoomTextureView = this.findViewById(R.id.zoomTextureView);
      this.zoomTextureView.setSurfaceTextureListener(this.mainTextureListener);
      // The picture-in-picture views: the internal camera (internalTextureAvailable) and the
      // secondary camera (secondTextureAvailable).
      this.textureView = this.findViewById(R.id.textureView);
      this.textureView.setSurfaceTextureListener(this.secondTextureListener);
      this.secondTextureView = this.findViewById(R.id.secondTextureView);
      this.secondTextureView.setSurfaceTextureListener(this.simpleTextureListener);
      this.simpleTextureView = this.findViewById(R.id.simpleTextureView);
      this.snapshotView = this.findViewById(R.id.snapshotView);
      this.titleText = this.findViewById(R.id.titleText);
      this.statusText = this.findViewById(R.id.statusText);
      this.elapsedText = this.findViewById(R.id.elapsedText);
      this.vuMeterView = this.findViewById(R.id.vuMeterView);
      this.audioCheckBox = this.findViewById(R.id.audioCheckBox);
      this.volumeView = this.findViewById(R.id.volumeView);
      this.actionMenu = this.findViewById(R.id.actionMenu);
      this.snapshotButton = this.findViewById(R.id.snapshotButton);
      this.recordButton = this.findViewById(R.id.recordButton);
      this.closeButton = this.findViewById(R.id.closeButton);

      // Taps and gestures on the preview come through the full-screen touch layer.
      this.volumeView.setOnTouchListener(new PreviewTouchListener(this, 1));
      this.snapshotButton.setOnClickListener(new MainMenuClickListener(this, 0));
      this.recordButton.setOnClickListener(new MainMenuClickListener(this, 3));
      this.closeButton.setOnClickListener(new MainMenuClickListener(this, 1));
      this.findViewById(R.id.buttonSnapshot).setOnClickListener(new MainMenuClickListener(this, 2));
      this.findViewById(R.id.buttonStop).setOnClickListener(new MainMenuClickListener(this, 4));
      final FloatingActionButton serverButton = this.findViewById(R.id.floating_action_server);
      serverButton.setOnClickListener(new ControlButtonListener(this, serverButton, 0));
      this.findViewById(R.id.buttonClient).setOnClickListener(new MainMenuClickListener(this, 6));
      final View shareButton = this.findViewById(R.id.buttonShare);
      shareButton.setOnClickListener(new ControlButtonListener(this, shareButton, 1));
      this.audioCheckBox.setOnClickListener(new MainMenuClickListener(this, 7));

      // Status broadcasts of the service, and its finish broadcast.
      this.statusReceiver = new UsbCameraStatusReceiver(this, 2);
      final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
      localBroadcastManager.registerReceiver(this.statusReceiver, new IntentFilter(this.getPackageName()));
      localBroadcastManager.registerReceiver(this.finishReceiver, new IntentFilter("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_finish"));

      this.startCameraService();

      // Camera (USB video on Android 9+), microphone when enabled, notifications on Android 13+.
      final ArrayList<String> permissions = new ArrayList<>();
      if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
         permissions.add(Manifest.permission.CAMERA);
      if (this.preferences.getBoolean("enable_mic", true) && this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
         permissions.add(Manifest.permission.RECORD_AUDIO);
      if (Build.VERSION.SDK_INT >= 33 && this.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
         permissions.add(Manifest.permission.POST_NOTIFICATIONS);
      if (!permissions.isEmpty())
         this.requestPermissions(permissions.toArray(new String[0]), 200);
   }

   @Override
   public final boolean onCreateOptionsMenu(Menu menu) {
      menu.add(Menu.NONE, MENU_MOTION_DETECTION, 0, R.string.turn_on_motion_detection);
      menu.add(Menu.NONE, MENU_SNAPSHOT, 1, R.string.snapshot);
      menu.add(Menu.NONE, MENU_SERVER_INFO, 2, R.string.svr_info);
      menu.add(Menu.NONE, MENU_DEVICES, 3, R.string.select);
      menu.add(Menu.NONE, MENU_SETTINGS, 4, R.string.settings);
      menu.add(Menu.NONE, MENU_VIDEO_FORMAT, 5, R.string.video_format);
      menu.add(Menu.NONE, MENU_STILL_SIZE, 6, R.string.still_size);
      menu.add(Menu.NONE, MENU_VIDEO_OPTIONS, 7, R.string.video_options);
      menu.add(Menu.NONE, MENU_CAMERA_INFO, 8, R.string.camera_info);
      menu.add(Menu.NONE, MENU_USB_AUDIO_INPUT, 9, R.string.usb_audio_prompt_title);
      menu.add(Menu.NONE, MENU_SAFELY_REMOVE, 10, R.string.safely_remove);
      menu.add(Menu.NONE, MENU_MIX_VOLUME, MENU_MIX_VOLUME, R.string.mix_volume);
      menu.add(Menu.NONE, MENU_AUDIO_FORMAT, MENU_AUDIO_FORMAT, R.string.audio_format);
      menu.add(Menu.NONE, MENU_AUDIO_INPUT, MENU_AUDIO_INPUT, R.string.audio_input);
      menu.add(Menu.NONE, MENU_AUDIO_OUTPUT, MENU_AUDIO_OUTPUT, R.string.audio_output);
      menu.add(Menu.NONE, MENU_AUDIO_PLAYBACK, MENU_AUDIO_PLAYBACK, R.string.audio_playback).setCheckable(true);
      menu.add(Menu.NONE, MENU_GESTURE_CONTROL, MENU_GESTURE_CONTROL, R.string.gesture_control).setCheckable(true);
      menu.add(Menu.NONE, MENU_EXIT, 40, R.string.exit);
      menu.add(Menu.NONE, MENU_EASYCAP_SETTINGS, 30, R.string.easycap_settings);
      this.optionsMenu = menu;
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
      localBroadcastManager.unregisterReceiver(this.statusReceiver);
      localBroadcastManager.unregisterReceiver(this.finishReceiver);
      if (this.inPictureInPicture)
         this.unregisterReceiver(this.screenOffReceiver);
      // Leaving keeps the service only when asked to (exit dialog) or when the screen went off in
      // picture-in-picture.
      if (!this.keepServiceRunning && !this.screenOffExit && !this.isChangingConfigurations())
         this.stopCameraService();
      else
         this.disconnectService();
   }

   @Override
   public final boolean onKeyUp(int keyCode, KeyEvent event) {
      // Media keys go to the service the way RemoteMediaButtonReceiver sends them; it records or
      // takes a snapshot as the media_*_button_control settings say.
      switch (keyCode) {
         case KeyEvent.KEYCODE_HEADSETHOOK:
         case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
         case KeyEvent.KEYCODE_MEDIA_PLAY:
         case KeyEvent.KEYCODE_MEDIA_PAUSE:
         case KeyEvent.KEYCODE_MEDIA_RECORD:
         case KeyEvent.KEYCODE_MEDIA_NEXT:
         case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("_com.gallalio.android.usbcamera_ACTION_MEDIA_BUTTON_EVENT")
                    .putExtra("android.intent.extra.KEY_EVENT", event));
            return true;
      }
      return super.onKeyUp(keyCode, event);
   }

   @Override
   public final boolean onOptionsItemSelected(MenuItem item) {
      final USBCameraService service = this.cameraService;
      switch (item.getItemId()) {
         case MENU_MOTION_DETECTION:
            if (service != null && service.isCameraOpened()) {
               if (service.motionDetection.isRunning() || service.motionPending)
                  service.stopMotionDetection();
               else
                  service.startMotionDetection();
            }
            return true;
         case MENU_SNAPSHOT:
            if (service != null && service.isCameraOpened())
               service.takeSnapshot();
            return true;
         case MENU_SERVER_INFO:
            new MainMenuClickListener(this, 5).onClick(null);
            return true;
         case MENU_DEVICES:
            this.showDeviceList();
            return true;
         case MENU_SETTINGS:
            this.openSettings(null);
            return true;
         case MENU_VIDEO_FORMAT:
            if (service != null && service.uvcCamera != null) {
               final VideoFormatView formatView = new VideoFormatView(this, null);
               this.showDialog(new AlertDialog.Builder(this).setTitle(R.string.video_format).setView(formatView)
                       .setPositiveButton(android.R.string.ok, new DialogClickListener(this, formatView, service.uvcCamera.getCurrentSize(), 0))
                       .setNegativeButton(android.R.string.cancel, null).create());
            }
            return true;
         case MENU_STILL_SIZE:
            if (service != null && service.uvcCamera != null)
               this.showStillSizes(service.uvcCamera);
            return true;
         case MENU_VIDEO_OPTIONS:
            if (service != null && service.uvcCamera != null) {
               final VideoOptionsView optionsView = new VideoOptionsView(this, null);
               optionsView.serviceRef = new WeakReference<>(service);
               optionsView.updateControlsFromCamera();
               final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.video_options).setView(optionsView)
                       .setPositiveButton(android.R.string.ok, null).create();
               // The options are set on the camera as they are picked, and kept for the device.
               dialog.setOnDismissListener(closed -> service.saveCameraSettings());
               this.showDialog(dialog);
            }
            return true;
         case MENU_CAMERA_INFO:
            if (service != null && service.uvcCamera != null)
               new DialogClickListener2(this, 7, service.uvcCamera).onClick(null, DialogInterface.BUTTON_POSITIVE);
            return true;
         case MENU_USB_AUDIO_INPUT:
            this.showUsbAudioInputs();
            return true;
         case MENU_SAFELY_REMOVE:
            if (service != null && service.isCameraOpened())
               this.safelyRemove();
            return true;
         case MENU_EXIT:
            this.showExitDialog();
            return true;
         case MENU_MIX_VOLUME:
            this.showMixVolume();
            return true;
         case MENU_AUDIO_FORMAT:
            this.showAudioFormat();
            return true;
         case MENU_AUDIO_INPUT:
            this.showAudioRoutes(true);
            return true;
         case MENU_AUDIO_OUTPUT:
            this.showAudioRoutes(false);
            return true;
         case MENU_AUDIO_PLAYBACK:
            // The open source's own audio: the callback plays it from its next chunk on, or
            // releases the track.
            if (service != null && service.easyCap != null)
               service.easyCapAudioEnabled = !item.isChecked();
            else if (service != null)
               service.usbAudioEnabled = !item.isChecked();
            return true;
         case MENU_GESTURE_CONTROL:
            // While set, drags on the preview go to the volume view first.
            if (service != null)
               service.gestureControl = item.isChecked() ? null : Boolean.TRUE;
            return true;
         case MENU_EASYCAP_SETTINGS:
            this.showEasyCapSettings();
            return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public final void onPause() {
      super.onPause();
      // Leaving with picture-in-picture at start asked for shows the preview in a small window.
      if (this.pipRequested && !this.isFinishing() && !this.isInPictureInPictureMode()) {
         this.pipRequested = false;
         try {
            this.enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(this.getAspectRatio()).build());
         } catch (Exception ignore) {
         }
      }
   }

   @Override
   public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
      super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
      // In picture-in-picture the window shows the preview only; a screen turned off there closes
      // the activity (UsbCameraStatusReceiver kind 1).
      if (isInPictureInPictureMode && !this.inPictureInPicture)
         this.registerReceiver(this.screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
      else if (!isInPictureInPictureMode && this.inPictureInPicture)
         this.unregisterReceiver(this.screenOffReceiver);
      this.inPictureInPicture = isInPictureInPictureMode;
      if (isInPictureInPictureMode)
         this.hideControls();
      else if (!this.controlsHidden)
         this.updateControlsLayout();
      this.findViewById(R.id.textViewRecording).setVisibility(!isInPictureInPictureMode && this.cameraService != null && this.cameraService.isRecording() ? View.VISIBLE : View.GONE);
   }

   @Override
   public final boolean onPrepareOptionsMenu(Menu menu) {
      final USBCameraService service = this.cameraService;
      final boolean opened = service != null && service.isCameraOpened();
      final MenuItem motion = menu.findItem(MENU_MOTION_DETECTION);
      motion.setEnabled(opened);
      motion.setTitle(opened && (service.motionDetection.isRunning() || service.motionPending) ? R.string.turn_off_motion_detection : R.string.turn_on_motion_detection);
      menu.findItem(MENU_SNAPSHOT).setEnabled(opened);
      menu.findItem(MENU_SERVER_INFO).setEnabled(service != null && service.cameraServer != null && service.cameraServer.running);
      menu.findItem(MENU_DEVICES).setEnabled(service != null);
      final boolean uvc = service != null && service.uvcCamera != null;
      menu.findItem(MENU_VIDEO_FORMAT).setEnabled(uvc);
      menu.findItem(MENU_STILL_SIZE).setEnabled(uvc);
      menu.findItem(MENU_VIDEO_OPTIONS).setEnabled(uvc);
      menu.findItem(MENU_CAMERA_INFO).setEnabled(uvc);
      menu.findItem(MENU_USB_AUDIO_INPUT).setEnabled(uvc && this.findExternalAudioDevice() != null);
      menu.findItem(MENU_SAFELY_REMOVE).setEnabled(opened);
      final boolean cameraAudio = service != null && (service.usbAudio != null || service.easyCap != null);
      menu.findItem(MENU_MIX_VOLUME).setEnabled(cameraAudio);
      menu.findItem(MENU_AUDIO_FORMAT).setEnabled(service != null && service.usbAudio != null);
      menu.findItem(MENU_AUDIO_INPUT).setEnabled(service != null);
      menu.findItem(MENU_AUDIO_OUTPUT).setEnabled(service != null && service.audioTrack != null);
      menu.findItem(MENU_AUDIO_PLAYBACK).setEnabled(cameraAudio).setChecked(cameraAudio && (service.easyCap != null ? service.easyCapAudioEnabled : service.usbAudioEnabled));
      menu.findItem(MENU_GESTURE_CONTROL).setEnabled(service != null).setChecked(service != null && service.gestureControl != null);
      menu.findItem(MENU_EASYCAP_SETTINGS).setVisible(service != null && service.easyCap != null);
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public final void onBackPressed() {
      this.showExitDialog();
   }

   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      String refused = null;
      for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
         final boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
         if (!granted && refused == null)
            refused = permissions[i];
         // A refused microphone (start-up 200, or 202) turns the microphone setting off, as the
         // settings screen does.
         if (Manifest.permission.RECORD_AUDIO.equals(permissions[i]) && !granted) {
            this.preferences.edit().putBoolean("enable_mic", false).apply();
            Toast.makeText(this, R.string.mic_disable_by_permission, Toast.LENGTH_LONG).show();
         }
         // Location (301, asked for by the server panel) lets it show the Wi-Fi name: status 12
         // fills the panel again.
         if (requestCode == 301 && granted && this.cameraService != null)
            this.cameraService.sendStatusBroadcast(12);
      }
      if (refused != null)
         this.showPermissionPrompt(refused);
   }

   @Override
   public final void onResume() {
      super.onResume();
      // The aspect-ratio setting may have changed in the settings screen.
      this.aspectRatioSetting = this.readAspectRatioSetting();
      this.previewDetached = false;
      // Runs after a pending service connection: refreshState, refreshControls, refreshStatus.
      new Handler(Looper.getMainLooper()).post(new androidx.activity.ActionRunnable(25, this.menuListener));
   }

   @Override
   public final void onStart() {
      super.onStart();
      this.bindCameraService();
   }

   @Override
   public final void onStop() {
      super.onStop();
      // Not shown any more (picture-in-picture closed, another app in front): the preview is no
      // longer handed to this window and the client is removed, so the service can show its own
      // floating preview.
      if (!this.isChangingConfigurations()) {
         this.previewDetached = true;
         final USBCameraService service = this.cameraService;
         if (service != null) {
            service.setPreviewSurface(null);
            // Left with the service kept running (exit dialog): the service shows its floating
            // preview, now that no activity of the app is started.
            if (this.isFinishing() && this.keepServiceRunning) {
               service.overlayRequested = true;
               if (service.isCameraOpened())
                  service.showPreview();
            }
         }
         this.disconnectService();
      }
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

   /** Unbinds the service connection (serviceConnection). */
   public final void disconnectService() {
      // The client goes first, under the key it was added with; the connection is not told of an
      // unbind.
      if (this.cameraService != null) {
         this.cameraService.removeClient(this.hashCode());
         this.cameraService = null;
      }
      if (this.serviceBound) {
         this.serviceBound = false;
         this.unbindService(this.serviceConnection);
      }
   }

   /** Stops the service (stopService) after disconnecting. */
   public final void stopCameraService() {
      this.disconnectService();
      this.stopService(new Intent(this, USBCameraService.class));
      this.serviceStarted = false;
   }

   /** Hides the control panels (fullscreen preview). */
   public final void hideControls() {
      // Only the preview stays: status lines, camera panel, server button, action menu and the
      // system bars go.
      this.findViewById(R.id.statusBar).setVisibility(View.GONE);
      this.findViewById(R.id.cameraControl).setVisibility(View.GONE);
      ((FloatingActionButton) this.findViewById(R.id.floating_action_server)).hide(true);
      this.actionMenu.setVisibility(View.GONE);
      this.getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
   }

   /** Shows or hides the control panels. */
   public final void toggleControls() {
      this.controlsHidden = !this.controlsHidden;
      final LinearLayout statusBar = this.findViewById(R.id.statusBar);
      final LinearLayout cameraControl = this.findViewById(R.id.cameraControl);
      final float alpha = this.controlsHidden ? 0.0f : 1.0f;
      if (!this.controlsHidden)
         statusBar.setVisibility(View.VISIBLE);
      // When the fades end, LayoutAnimatorListener hides the panels or lays them out again,
      // following controlsHidden as it is then.
      statusBar.animate().alpha(alpha).setDuration(200L).setListener(new LayoutAnimatorListener(this, statusBar, 0));
      cameraControl.animate().alpha(alpha).setDuration(200L).setListener(new LayoutAnimatorListener(this, cameraControl, 1));
   }

   /** Lays the control panels out again after their animation. */
   public final void updateControlsLayout() {
      final View statusBar = this.findViewById(R.id.statusBar);
      statusBar.setVisibility(View.VISIBLE);
      statusBar.setAlpha(1.0f);
      ((FloatingActionButton) this.findViewById(R.id.floating_action_server)).show(true);
      this.actionMenu.setVisibility(View.VISIBLE);
      this.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
      this.refreshControls();
   }

   /** Enables or disables the camera control buttons. */
   public final void setControlsEnabled(boolean enabled) {
      this.snapshotButton.setEnabled(enabled);
      this.recordButton.setEnabled(enabled);
      this.closeButton.setEnabled(enabled);
      this.findViewById(R.id.buttonSnapshot).setEnabled(enabled);
      this.findViewById(R.id.buttonStop).setEnabled(enabled);
   }

   /** Shows or hides the camera control panel. */
   public final void setCameraControlVisible(boolean visible) {
      this.findViewById(R.id.cameraControl).setVisibility(visible ? View.VISIBLE : View.GONE);
   }

   /** Refreshes the state shown by the activity (service state). */
   public final void refreshState() {
      final USBCameraService service = this.cameraService;
      final boolean opened = service != null && service.isCameraOpened();
      // The device prompt shows while no camera is open.
      this.statusText.setVisibility(opened ? View.GONE : View.VISIBLE);
      // Back in front with a camera open: the preview goes to this window's texture again.
      if (opened && !this.previewDetached && this.zoomTextureView.isAvailable()) {
         service.setPreviewSurface(this.zoomTextureView.getSurface());
         this.zoomTextureView.setRatio(this.getPreviewRatio(), this.aspectRatioSetting == -1);
      }
      this.findViewById(R.id.textViewMotionDetection).setVisibility(
              service != null && (service.motionDetection.isRunning() || service.motionPending) ? View.VISIBLE : View.GONE);
      this.invalidateOptionsMenu();
   }

   /** Refreshes the enabled / visible state of the controls. */
   public final void refreshControls() {
      final USBCameraService service = this.cameraService;
      this.setControlsEnabled(service != null && service.isRecordAvailable());
      final boolean recording = service != null && service.isRecording();
      this.snapshotButton.setImageResource(recording ? R.drawable.ic_action_record_stop : R.drawable.ic_action_record);
      this.recordButton.setVisibility(recording && !service.recorder.isPauseUnsupported() ? View.VISIBLE : View.GONE);
      this.recordButton.setImageResource(recording && service.isRecordingPaused() ? R.drawable.ic_action_resume : R.drawable.ic_action_pause);
      this.closeButton.setImageResource(service != null && service.isLivePushing() ? R.drawable.ic_action_rtmp_off : R.drawable.ic_action_rtmp);
      final boolean serverRunning = service != null && service.cameraServer != null && service.cameraServer.running;
      ((FloatingActionButton) this.findViewById(R.id.floating_action_server)).setImageResource(serverRunning ? R.drawable.ic_action_server_off : R.drawable.ic_action_server);
      this.findViewById(R.id.server_content).setVisibility(serverRunning && !this.controlsHidden && !this.isInPictureInPictureMode() ? View.VISIBLE : View.GONE);
   }

   /** Refreshes the status texts: the service sends its statuses again (recording, server
    * addresses, live push, motion detection) and the status receiver shows them. */
   public final void refreshStatus() {
      final USBCameraService service = this.cameraService;
      if (service != null) {
         service.refreshStatus();
         return;
      }
      this.findViewById(R.id.textViewRecording).setVisibility(View.GONE);
      this.elapsedText.setVisibility(View.GONE);
   }

   /** Re-lays out the internal-camera PiP view after its options changed. */
   public final void refreshInternalCameraState() {
      final USBCameraService service = this.cameraService;
      if (service == null)
         return;
      // No camera chosen: the view goes; a chosen one keeps it, so its texture can be made.
      if (service.selectedCameraId == null) {
         this.textureView.setVisibility(View.GONE);
         return;
      }
      if (service.isInternalCameraActive())
         this.layoutPip(this.textureView, service.pipOverlay, service.internalCameraWidth, service.internalCameraHeight, service.internalCameraMirror);
   }

   /** Re-lays out the secondary-camera view after its options changed. */
   public final void refreshSecondaryState() {
      final USBCameraService service = this.cameraService;
      if (service == null)
         return;
      if (!service.secondaryEnabled && service.secondaryCamera == null) {
         this.secondTextureView.setVisibility(View.GONE);
         return;
      }
      // The secondary camera is opened at the service's camera2 preview size, never rotated.
      if (service.secondaryCamera != null)
         this.layoutPip(this.secondTextureView, service.secondaryOverlay, service.internalCameraWidth, service.internalCameraHeight, false);
   }

   /** Resets the preview views after a camera disconnect (status 22). */
   public final void resetPreview() {
      // The camera is gone: its surface is dropped and the screen goes back to "no camera".
      this.zoomTextureView.releaseSurface();
      this.textureView.setVisibility(View.GONE);
      this.secondTextureView.setVisibility(View.GONE);
      this.vuMeterView.setLevels(0, 0);
      this.titleText.setText("");
      this.statusText.setText(R.string.no_device);
      this.statusText.setVisibility(View.VISIBLE);
      this.invalidateOptionsMenu();
   }

   /** Status 27: lays the camera views out again (internal camera opened). */
   public final void onInternalCameraOpened() {
      this.refreshInternalCameraState();
      this.refreshSecondaryState();
   }

   /** Status 28: the secondary camera opened; its view is laid out. */
   public final void onSecondaryCameraOpened() {
      this.refreshSecondaryState();
   }

   /** Status 31: a camera2 camera closed; views whose camera is no longer open go. */
   public final void onCameraClosed() {
      final USBCameraService service = this.cameraService;
      if (service == null)
         return;
      if (!service.isInternalCameraActive())
         this.textureView.setVisibility(View.GONE);
      if (service.secondaryCamera == null)
         this.secondTextureView.setVisibility(View.GONE);
   }

   /** Tap on the preview with no camera open. */
   public final void onIdleTap() {
      this.showDeviceList();
   }

   /** Tap on a picture-in-picture view: the options of the secondary camera (true) or of the
    * internal camera (false). */
   public final void selectSecondaryView(boolean secondary) {
      this.showCameraOptions(secondary);
   }

   /** Tap on the internal camera's view (true): its picture-in-picture options. */
   public final void showInternalCameraOptions(boolean open) {
      if (open)
         this.showCameraOptions(false);
   }

   /** Opens SettingsActivity, scrolled to key ("_extra_scroll_to_key"; null = top). */
   public final void openSettings(String key) {
      final Intent intent = new Intent(this, SettingsActivity.class);
      if (key != null)
         intent.putExtra("_extra_scroll_to_key", key);
      this.startActivity(intent);
   }

   /** Opens the video-overlay settings, scrolled to key (null = top). */
   public final void openOverlaySettings(String key) {
      final Intent intent = new Intent(this, VideoOverlayActivity.class);
      if (key != null)
         intent.putExtra("_extra_scroll_to_key", key);
      this.startActivityForResult(intent, REQUEST_OVERLAY_SETTINGS);
   }

   /** Asks for RECORD_AUDIO. */
   public final void requestMicrophonePermission() {
      this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 202);
   }

   /** Opens the overlay (draw over other apps) permission screen. */
   public final void requestOverlayPermission() {
      this.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName())));
   }

   /** Starts recording (after a confirmation dialog). */
   public final void startRecording() {
      final USBCameraService service = this.cameraService;
      if (service != null && service.isCameraOpened() && !service.isRecording())
         service.startRecording(false);
   }

   /** Starts or stops recording. */
   public final void toggleRecording() {
      final USBCameraService service = this.cameraService;
      if (service == null || !service.isCameraOpened())
         return;
      // When the free space of the save folder cannot be read, recording starts only once
      // confirmed (DialogActionListener 0).
      if (!service.isRecording() && service.getFreeSpace() < 0)
         this.showDialog(new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.get_free_space_failed_prompt)
                 .setPositiveButton(android.R.string.ok, new DialogActionListener(this, 0))
                 .setNegativeButton(android.R.string.cancel, null).create());
      else
         service.toggleRecording(false);
   }

   /** Starts the service; onStart binds to it. */
   private void startCameraService() {
      startForegroundService(new Intent(this, USBCameraService.class));
      this.serviceStarted = true;
   }

   /** Binds serviceConnection to the running service (CameraServiceConnection kind 2). */
   private void bindCameraService() {
      if (!this.serviceBound)
         this.serviceBound = this.bindService(new Intent(this, USBCameraService.class), this.serviceConnection, BIND_IMPORTANT);
   }

   /** The SettingsActivity.ASPECT_RATIOS entry chosen as "video_aspect_ratio" (0 = the video's). */
   private double readAspectRatioSetting() {
      try {
         return SettingsActivity.ASPECT_RATIOS[Integer.parseInt(this.preferences.getString("video_aspect_ratio", "0"))];
      } catch (Exception ignored) {
         return 0.0;
      }
   }

   /** The USB device chooser, with the open camera checked; kept in dialogReference. */
   private void showDeviceList() {
      final USBCameraService service = this.cameraService;
      if (service == null)
         return;
      final ArrayList<UsbDevice> selected = new ArrayList<>();
      final UsbDevice device = (UsbDevice) CameraUtils.getReferent(service.videoDeviceRef);
      if (device != null)
         selected.add(device);
      this.keepDialog(UsbDeviceDialog.show(this, false, selected));
   }

   /** The still image sizes of the camera ("none" first), the one in use checked. */
   private void showStillSizes(UVCCamera camera) {
      final ArrayList<com.gallalio.android.USBVideo.Size> sizes = camera.getStillSizes();
      final String[] names = new String[sizes.size() + 1];
      names[0] = this.getString(R.string.none);
      int checked = 0;
      for (int i = 0; i < sizes.size(); i++) {
         names[i + 1] = sizes.get(i).width + "x" + sizes.get(i).height;
         if (sizes.get(i).width == camera.stillWidth && sizes.get(i).height == camera.stillHeight)
            checked = i + 1;
      }
      this.showDialog(new AlertDialog.Builder(this).setTitle(R.string.still_size)
              .setSingleChoiceItems(names, checked, new DialogActionListener2(this, camera, sizes, 3))
              .setNegativeButton(android.R.string.cancel, null).create());
   }

   /** A permitted USB audio device other than the open camera, or null. */
   private UsbDevice findExternalAudioDevice() {
      final USBCameraService service = this.cameraService;
      for (UsbDevice device : USBCameraService.listAudioDevices(service))
         if (!device.equals(service.uvcCamera.getUsbDevice()) && service.usbMonitor.hasPermission(device))
            return device;
      return null;
   }

   /** The USB audio of the camera itself or of another USB audio device: the two handles. */
   private void showUsbAudioInputs() {
      final USBCameraService service = this.cameraService;
      final UsbDevice external = service != null && service.uvcCamera != null ? this.findExternalAudioDevice() : null;
      if (external == null)
         return;
      final UsbDevice camera = service.uvcCamera.getUsbDevice();
      final UsbDeviceHandle cameraHandle = service.usbMonitor.getHandle(camera);
      final UsbDeviceHandle externalHandle = service.usbMonitor.openDevice(external);
      if (cameraHandle == null || externalHandle == null)
         return;
      this.showDialog(new AlertDialog.Builder(this).setTitle(R.string.usb_audio_prompt_title)
              .setItems(new String[]{service.getDeviceName(camera), service.getDeviceName(external)},
                      new DialogClickListener(this, cameraHandle, externalHandle, 3))
              .setNegativeButton(android.R.string.cancel, null).create());
   }

   /** Closes the camera so it can be unplugged, after a warning until it is not wanted any more. */
   private void safelyRemove() {
      final DialogActionListener remove = new DialogActionListener(this, 6);
      if (this.preferences.getBoolean("remove_device_warning_shown", false)) {
         remove.onClick(null, DialogInterface.BUTTON_POSITIVE);
         return;
      }
      final DialogActionListener dontShowAgain = new DialogActionListener(this, 5);
      this.showDialog(new AlertDialog.Builder(this).setTitle(R.string.safely_remove).setMessage(R.string.remove_device_warning)
              .setPositiveButton(android.R.string.ok, remove)
              .setNeutralButton(R.string.dont_show_again, (dialog, which) -> {
                 dontShowAgain.onClick(dialog, which);
                 remove.onClick(dialog, which);
              })
              .setNegativeButton(android.R.string.cancel, null).create());
   }

   /** Leaving the main screen: with a camera open, stop the service or keep it running (asking for
    *  the overlay permission its floating preview needs first); else just leave. */
   private void showExitDialog() {
      final USBCameraService service = this.cameraService;
      final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.app_name)
              .setNegativeButton(android.R.string.cancel, null);
      if (service != null && service.isCameraOpened())
         builder.setMessage(R.string.exit_service_prompt).setPositiveButton(R.string.exit, new DialogActionListener(this, 10))
                 .setNeutralButton(R.string.keep_on_background, new DialogActionListener(this, Settings.canDrawOverlays(this) ? 14 : 17));
      else
         builder.setMessage(R.string.exit_prompt).setPositiveButton(R.string.exit, new DialogActionListener(this, 13));
      this.showDialog(builder.create());
   }

   /** A refused permission: while the system still asks, the prompt asks again; else it leads to
    *  the app's settings (for the camera with the service stopped and started again on return, for
    *  storage leaving the app). */
   private void showPermissionPrompt(String permission) {
      final boolean ask = this.shouldShowRequestPermissionRationale(permission);
      final int message;
      final DialogInterface.OnClickListener listener;
      switch (permission) {
         case Manifest.permission.CAMERA:
            message = R.string.camera_permission_prompt;
            listener = ask ? new DialogClickListener2(this, 2, new String[]{permission})
                    : new DialogClickListener2(this, 3, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", this.getPackageName(), null)));
            break;
         case Manifest.permission.RECORD_AUDIO:
            message = R.string.mic_disable_by_permission;
            listener = new DialogActionListener(this, ask ? 11 : 2);
            break;
         case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            message = R.string.storage_permission_prompt;
            listener = new DialogActionListener(this, ask ? 1 : 12);
            break;
         case Manifest.permission.POST_NOTIFICATIONS:
            message = R.string.notification_permission_prompt;
            listener = new DialogActionListener(this, ask ? 4 : 2);
            break;
         default:
            return;
      }
      this.showDialog(new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message)
              .setPositiveButton(ask ? android.R.string.ok : R.string.settings, listener)
              .setNegativeButton(android.R.string.cancel, null).create());
   }

   /** The open EasyCap grabber's settings at their saved positions: the input and deinterlacer
    * apply as they are picked, OK saves all three (a new video standard reopens the grabber at its
    * size), Cancel puts the saved input and deinterlacer back. */
   private void showEasyCapSettings() {
      final USBCameraService service = this.cameraService;
      if (service == null || service.easyCap == null)
         return;
      final SparseIntArray saved = service.getEasyCapSettings();
      final EasyCapSettingsView view = new EasyCapSettingsView(this, null);
      view.standardSpinner.setSelection(saved.get(0));
      view.inputSpinner.setSelection(saved.get(1));
      view.deinterlaceSpinner.setSelection(saved.get(2));
      view.serviceRef = new WeakReference<>(service);
      // DialogClickListener's modes past 4 are the EasyCap settings.
      this.showDialog(new AlertDialog.Builder(this).setTitle(R.string.easycap_settings).setView(view)
              .setPositiveButton(android.R.string.ok, new DialogClickListener(this, view, saved, 5))
              .setNegativeButton(android.R.string.cancel, new DialogClickListener2(this, 6, saved)).create());
   }

   /** Dismisses the dialog in dialogReference and keeps dialog there instead. */
   private void keepDialog(DialogInterface dialog) {
      final DialogInterface previous = (DialogInterface) CameraUtils.getReferent(this.dialogReference);
      if (previous != null)
         previous.dismiss();
      this.dialogReference = new WeakReference<>(dialog);
   }

   /** The mix dialog: its sliders set the service's gains as they move (MixVolumeView); OK saves
    * them for the open device (DialogActionListener 7). */
   private void showMixVolume() {
      final USBCameraService service = this.cameraService;
      if (service == null)
         return;
      final MixVolumeView view = new MixVolumeView(this, null);
      view.serviceRef = new WeakReference<>(service);
      final float[] gains = {service.usbAudioMixVolume, service.builtInMicMixVolume, service.outputMixVolume};
      final SeekBar[] bars = {view.usbAudioSeekBar, view.builtInMicSeekBar, view.audioOutputSeekBar};
      final TextView[] texts = {view.usbAudioVolText, view.builtInMicVolText, view.audioOutputVolText};
      for (int i = 0; i < bars.length; i++) {
         bars[i].setProgress(Math.round(gains[i] * 100));
         texts[i].setText(bars[i].getProgress() + "%");
      }
      this.showDialog(new AlertDialog.Builder(this).setTitle(R.string.mix_volume).setView(view)
              .setPositiveButton(android.R.string.ok, new DialogActionListener(this, 7)).create());
   }

   /** The USB audio format dialog: bits, rates and channels the device offers, the current ones
    * chosen; OK applies a changed choice (DialogClickListener 1). */
   private void showAudioFormat() {
      final USBCameraService service = this.cameraService;
      final AudioInfo[] infos = service != null && service.usbAudio != null ? service.usbAudio.getAudioInfos() : null;
      if (infos == null)
         return;
      final TreeSet<Integer> bits = new TreeSet<>(), rates = new TreeSet<>(), channels = new TreeSet<>();
      for (AudioInfo info : infos) {
         bits.add(info.bitResolution);
         channels.add(info.channels);
         for (int rate : info.sampleRates)
            rates.add(rate);
      }
      final AudioFormatSpec current = new AudioFormatSpec(service.audioBits, service.audioSampleRate, service.audioChannels);
      final AudioFormatView view = new AudioFormatView(this, null);
      this.fillSpinner(view.bitSpinner, bits, current.bits);
      this.fillSpinner(view.sampleRateSpinner, rates, current.sampleRate);
      this.fillSpinner(view.channelSpinner, channels, current.channels);
      this.showDialog(new AlertDialog.Builder(this).setTitle(R.string.audio_format).setView(view)
              .setPositiveButton(android.R.string.ok, new DialogClickListener(this, view, current, 1))
              .setNegativeButton(android.R.string.cancel, null).create());
   }

   /** Integer entries for spinner, selected chosen when it is one of them. */
   private void fillSpinner(Spinner spinner, TreeSet<Integer> values, int selected) {
      final ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>(values));
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spinner.setAdapter(adapter);
      spinner.setSelection(Math.max(0, adapter.getPosition(selected)));
   }

   /** The microphone's input route (DialogClickListener2 9: the tapped row's entry, null first for
    * the default), or the playing track's output route (8: row 0 the default, then the devices). */
   private void showAudioRoutes(boolean input) {
      final USBCameraService service = this.cameraService;
      final AudioTrack track = service != null ? service.audioTrack : null;
      if (service == null || (!input && track == null))
         return;
      final AudioDeviceInfo[] devices = ((AudioManager) this.getSystemService(Context.AUDIO_SERVICE)).getDevices(input ? AudioManager.GET_DEVICES_INPUTS : AudioManager.GET_DEVICES_OUTPUTS);
      final AudioDeviceInfo current = input ? service.audioInputDevice : track.getPreferredDevice();
      final AudioDeviceInfo[] rows = new AudioDeviceInfo[devices.length + 1];
      final String[] names = new String[rows.length];
      names[0] = this.getString(R.string.default_route);
      int checked = 0;
      for (int i = 0; i < devices.length; i++) {
         rows[i + 1] = devices[i];
         names[i + 1] = devices[i].getProductName() + " (" + devices[i].getType() + ")";
         if (current != null && current.getId() == devices[i].getId())
            checked = i + 1;
      }
      this.showDialog(new AlertDialog.Builder(this).setTitle(input ? R.string.audio_input : R.string.audio_output)
              .setSingleChoiceItems(names, checked, input ? new DialogClickListener2(this, 9, rows) : new DialogClickListener2(track, 8, devices))
              .setPositiveButton(android.R.string.ok, null).create());
   }

   /** The picture-in-picture options of the internal camera, or of the secondary camera. */
   private void showCameraOptions(boolean secondary) {
      final USBCameraService service = this.cameraService;
      if (service == null)
         return;
      final InternalCameraOptionsView view = new InternalCameraOptionsView(this);
      final PipOverlay overlay = secondary ? service.secondaryOverlay : service.pipOverlay;
      view.positionSpinner.setSelection(overlay.positionMode);
      view.overlayQualitySpinner.setSelection(overlay.quality);
      view.rotateSpinner.setSelection(overlay.rotation);
      view.pipWidthSeekBar.setProgress(overlay.sizePercent);
      view.paddingSeekBar.setProgress(overlay.marginPercent);
      view.opacitySeekBar.setProgress(overlay.uiOpacity);
      view.keepOnBackgroundCheckBox.setChecked(overlay.keepOnBackground);
      final DialogInterface.OnClickListener listener;
      if (secondary) {
         // The switch turns the secondary camera on and off.
         view.screenSwitch.setChecked(service.secondaryEnabled);
         view.cameraSpinner.setVisibility(View.GONE);
         listener = new CameraOptionsClickListener(this, view, service.secondaryEnabled);
      } else {
         // Item 0 is "no camera", then the service's cameras; ChoiceClickListener gets the chosen
         // camera's index (-1 for none).
         final ArrayList<String> names = new ArrayList<>();
         names.add("-");
         int selected = -1;
         for (int i = 0; i < service.cameraDescriptors.size(); i++) {
            final CameraDescriptor descriptor = service.cameraDescriptors.get(i);
            names.add(descriptor.description);
            if (descriptor.equals(service.selectedCameraId))
               selected = i;
         }
         final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
         adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         view.cameraSpinner.setAdapter(adapter);
         view.cameraSpinner.setSelection(selected + 1);
         view.screenSwitch.setVisibility(View.GONE);
         listener = new ChoiceClickListener(this, view, selected);
      }
      this.showDialog(new AlertDialog.Builder(this).setView(view)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, null).create());
   }

   /**
    * Sizes and places a picture-in-picture view over the video as fitted into the preview area:
    * width sizePercent of half the video's reference side, margin marginPercent of a quarter of it,
    * at one of nine positions (corners, edge centres, centre).
    */
   private void layoutPip(TextureView view, PipOverlay overlay, int sourceWidth, int sourceHeight, boolean mirror) {
      final USBCameraService service = this.cameraService;
      final int videoWidth = service.getVideoWidth();
      final int videoHeight = service.getVideoHeight();
      final ViewGroup container = (ViewGroup) view.getParent();
      if (videoWidth <= 0 || videoHeight <= 0 || sourceWidth <= 0 || sourceHeight <= 0 || container.getWidth() <= 0)
         return;
      final float scale = Math.min((float) container.getWidth() / videoWidth, (float) container.getHeight() / videoHeight);
      final int fittedWidth = Math.round(videoWidth * scale);
      final int fittedHeight = Math.round(videoHeight * scale);
      // Quarter turns swap the overlay's sides.
      final boolean quarterTurn = overlay.rotation == 1 || overlay.rotation == 3;
      final int ratioWidth = quarterTurn ? sourceHeight : sourceWidth;
      final int ratioHeight = quarterTurn ? sourceWidth : sourceHeight;
      final int reference = (fittedWidth >= fittedHeight) == (ratioWidth >= ratioHeight) ? fittedWidth : fittedHeight;
      final int pipWidth = reference / 2 * overlay.sizePercent / 100;
      final int pipHeight = ratioHeight * pipWidth / ratioWidth;
      final int margin = reference / 4 * overlay.marginPercent / 100;
      // Margins count from the fitted video, not from the letterboxed area.
      final int horizontal = margin + (container.getWidth() - fittedWidth) / 2;
      final int vertical = margin + (container.getHeight() - fittedHeight) / 2;
      final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
      params.setMargins(0, 0, 0, 0);
      switch (overlay.positionMode) {
         case 0: params.gravity = Gravity.TOP | Gravity.LEFT; params.leftMargin = horizontal; params.topMargin = vertical; break;
         case 1: params.gravity = Gravity.TOP | Gravity.RIGHT; params.rightMargin = horizontal; params.topMargin = vertical; break;
         case 2: params.gravity = Gravity.BOTTOM | Gravity.LEFT; params.leftMargin = horizontal; params.bottomMargin = vertical; break;
         case 3: params.gravity = Gravity.BOTTOM | Gravity.RIGHT; params.rightMargin = horizontal; params.bottomMargin = vertical; break;
         case 4: params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; params.topMargin = vertical; break;
         case 5: params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT; params.leftMargin = horizontal; break;
         case 6: params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT; params.rightMargin = horizontal; break;
         case 7: params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; params.bottomMargin = vertical; break;
         default: params.gravity = Gravity.CENTER; break;
      }
      params.width = pipWidth;
      params.height = pipHeight;
      view.setLayoutParams(params);
      CameraUtils.applyPreviewTransform(view, pipWidth, pipHeight, sourceWidth, sourceHeight, overlay.rotation, mirror);
   }
}
