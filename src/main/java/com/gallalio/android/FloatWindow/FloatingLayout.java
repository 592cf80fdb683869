/*
 * Shows the camera preview in a floating overlay window that can be dragged and resized, built
 * from the WindowManager parameters that loadLayoutParams reads from default shared preferences.
 * When the view is attached it registers its broadcast receivers, binds USBCameraService, shows
 * the button row and schedules hideButtonsTask to hide it after 1800 ms. onTouchEvent decides on
 * each press whether to move or resize the window, and it changes the shared layoutParams object,
 * keeping the window on screen. onDetachedFromWindow undoes those registrations, releases the
 * texture surface and saves the window's size and position under the same preference keys, so the
 * next window opens where this one closed.
 */
package com.gallalio.android.FloatWindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.ActionRunnable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.camera.ui.CameraServiceConnection;
import app.camera.ui.CameraStatusReceiver;
import app.camera.ui.FloatingLayoutClickListener;
import app.camera.ui.ZoomGestureListener;

import app.ui.TextureSurfaceListener;

import com.github.clans.fab.FloatingGestureListener;
import com.gallalio.android.UI.AspectRatioTextureView;
import com.gallalio.android.usbcamera.MainActivity;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

import java.lang.ref.WeakReference;

@SuppressLint({"ApplySharedPref", "SetTextI18n"})
public final class FloatingLayout extends FrameLayout {

    public static WeakReference instanceRef;
    public AspectRatioTextureView textureView;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    // Equal to 160 dp in pixels; applyScale uses it as the width at scale 1.
    public final int defaultSize;
    // Zoom multiplier used by applyScale; onConfigurationChanged resets it to 1.
    public float scale = 1.0f;
    public WindowManager.LayoutParams layoutParams;
    public final WindowManager windowManager;
    // Pointer and window origin captured on ACTION_DOWN for a drag; each move offsets the window
    // by how far the pointer travelled since then.
    public float touchStartX, touchStartY;
    public float windowStartX, windowStartY;
    // Pointer and window size captured on ACTION_DOWN for a resize; each move adds the pointer
    // delta to these starting sizes.
    public float downRawX, downRawY;
    public int startWidth, startHeight;
    public USBCameraService cameraService;
    public CameraStatusReceiver statusReceiver;
    // applyScale divides by this to get the height: at density 2 and scale 1 the width is 320 and
    // the height is (int)(320 / 0.75) = 426.
    public float aspectRatio = 3 / 4f;
    public final CameraServiceConnection serviceConnection = new CameraServiceConnection(this, 0);
    public final TextureSurfaceListener surfaceListener = new TextureSurfaceListener(this, 2);
    // Registered on attach for the local "_FloatingLayout_action_hide" action and for the system
    // ACTION_SCREEN_OFF broadcast.
    public final CameraStatusReceiver screenOffReceiver = new CameraStatusReceiver(this, 0);
    // Posted 1800 ms after attach and after each touch release, and cancelled on each ACTION_DOWN,
    // so the buttons stay up while a finger is down.
    public final ActionRunnable hideButtonsTask = new ActionRunnable(14, this);

    // Set on each ACTION_DOWN; it decides whether ACTION_MOVE resizes or moves the window, and
    // whether ACTION_UP may show the hint toast.
    public boolean resizing = false;

    // Both constructors do the same setup; the layoutParams loaded here are replaced in onLayout
    // by the params the window actually uses.
    public FloatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ZoomGestureListener(this, 0));
        gestureDetector = new GestureDetector(context, new FloatingGestureListener(this, 3));
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = loadLayoutParams(context);
        float density = context.getResources().getDisplayMetrics().density;
        defaultSize = (int)(160 * density);
    }

    public FloatingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleDetector = new ScaleGestureDetector(context, new ZoomGestureListener(this, 0));
        gestureDetector = new GestureDetector(context, new FloatingGestureListener(this, 3));
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = loadLayoutParams(context);
        float density = context.getResources().getDisplayMetrics().density;
        defaultSize = (int)(160 * density);
    }

    // Builds the overlay window parameters from saved preferences; with nothing saved at density 2
    // the window is 320 × 240 at (50, 50), anchored top-left.
    public static WindowManager.LayoutParams loadLayoutParams(Context context) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        float density = context.getResources().getDisplayMetrics().density;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // FLAG_NOT_FOCUSABLE keeps key focus with the windows underneath, and FLAG_KEEP_SCREEN_ON
        // stops the display from sleeping while the overlay is shown.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.TOP | Gravity.LEFT;

        final float defaultSize = 160 * density;
        // onDetachedFromWindow writes these same four keys.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        params.width = sharedPreferences.getInt("_float_window_width", (int) defaultSize);
        params.height = sharedPreferences.getInt("_float_window_height", (int)(defaultSize * 3 / 4));
        params.x = sharedPreferences.getInt("_float_window_x", 50);
        params.y = sharedPreferences.getInt("_float_window_y", 50);

        return params;
    }

    // Removes this layout's client entry from the service (keyed by hashCode, as on detach), takes
    // the overlay off the screen and brings MainActivity to the front.
    public final void closeToMain() {
        if (cameraService != null) {
            cameraService.removeClient(hashCode());
        }
        // The exception is swallowed so that a view that is no longer in the window manager still
        // lets the activity launch.
        try {windowManager.removeView(this);}
        catch (Exception exc){/*ignore*/}
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(getContext(), MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because a view's context need not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        getContext().startActivity(intent);
    }

    // Resizes the live window from scale and aspectRatio; the new size takes effect at once
    // through updateViewLayout.
    public final void applyScale() {
        layoutParams.width = (int)(defaultSize * scale);
        layoutParams.height = (int)(defaultSize * scale / aspectRatio);
        windowManager.updateViewLayout(this, layoutParams);
    }

    // Every registration here is undone in onDetachedFromWindow. screenOffReceiver is registered
    // both locally and system-wide, so both must be unregistered. statusReceiver is created once
    // and reused on later attaches.
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (statusReceiver == null) statusReceiver = new CameraStatusReceiver(this, 1);
        final Context context = getContext();
        // statusReceiver only receives local broadcasts whose action equals the app's package
        // name.
        LocalBroadcastManager.getInstance(context).registerReceiver(statusReceiver, new IntentFilter(context.getPackageName()));
        LocalBroadcastManager.getInstance(context).registerReceiver(screenOffReceiver, new IntentFilter("_FloatingLayout_action_hide"));
        context.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        context.bindService(new Intent(context, USBCameraService.class), serviceConnection, Context.BIND_IMPORTANT);

        // Each attach makes the button row fully visible, then cancels any pending hide before
        // posting a new one, so only one hide is queued.
        final View layoutButtons = findViewById(R.id.layoutButtons);
        layoutButtons.setVisibility(VISIBLE);
        layoutButtons.setAlpha(1f);
        removeCallbacks(hideButtonsTask);
        postDelayed(hideButtonsTask, 1800);
    }

    // After a configuration change such as a rotation, the window goes back to scale 1 before
    // super handles the change.
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        scale = 1.0f;
        applyScale();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        final Context context = getContext();
        if (statusReceiver != null) LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(screenOffReceiver);
        // unregisterReceiver throws if the receiver is not registered, so the failure is ignored
        // and the rest of the teardown still runs.
        try {context.unregisterReceiver(screenOffReceiver);}
        catch (Exception exc){/*ignore*/}

        if (cameraService != null) {
            cameraService.removeClient(hashCode());
        }
        // Ignored for the same reason: unbinding a connection that is not bound throws.
        try {context.unbindService(serviceConnection);}
        catch (Exception exc){/*ignore*/}
        cameraService = null;
        // textureView is set in onFinishInflate, so the layout must have been inflated before it
        // is detached.
        textureView.releaseSurface();
        // Saves the current geometry under the keys loadLayoutParams reads; commit writes it
        // synchronously.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (layoutParams != null) {
            editor.putInt("_float_window_width", layoutParams.width);
            editor.putInt("_float_window_height", layoutParams.height);
            editor.putInt("_float_window_x", layoutParams.x);
            editor.putInt("_float_window_y", layoutParams.y);
        }
        editor.commit();
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        textureView = findViewById(R.id.uvcCameraTextureView);
        textureView.setSurfaceTextureListener(surfaceListener);

        findViewById(R.id.viewClose).setOnClickListener(new FloatingLayoutClickListener(this, 0));
        findViewById(R.id.viewRecord).setOnClickListener(new FloatingLayoutClickListener(this, 1));
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Keeps layoutParams pointing at the object the window manager applied, so edits in
        // onTouchEvent and applyScale start from the window's real geometry.
        layoutParams = (WindowManager.LayoutParams) getLayoutParams();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch on the resize handle resizes the window, anywhere else drags it
                final View viewResize = findViewById(R.id.viewResize);

                // Raw screen coordinates are compared with the handle's drawing rect after
                // shifting it to its on-screen location.
                final int x = (int)event.getRawX();
                final int y = (int)event.getRawY();
                final Rect rect = new Rect();
                final int[] viewLoc = new int[2];
                viewResize.getDrawingRect(rect);
                viewResize.getLocationOnScreen(viewLoc);
                rect.offset(viewLoc[0], viewLoc[1]);
                resizing = rect.contains(x, y);
                if (resizing) {
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    startWidth = layoutParams.width;
                    startHeight = layoutParams.height;
                } else {
                    touchStartX = event.getRawX();
                    touchStartY = event.getRawY();
                    windowStartX = layoutParams.x;
                    windowStartY = layoutParams.y;
                }
                removeCallbacks(hideButtonsTask);
                return true;

            case MotionEvent.ACTION_MOVE:
                final Point point = new Point();
                windowManager.getDefaultDisplay().getSize(point);

                int maxWidth, maxHeight;
                // Resize example: starting width 400 and a drag of +50 gives 450; the result is
                // held between 256 and the display width minus 64 (1016 on a 1080-pixel display).
                if (resizing) {
                    layoutParams.width = startWidth + (int)(event.getRawX() - downRawX);
                    layoutParams.height = startHeight + (int)(event.getRawY() - downRawY);
                    if (layoutParams.width < 256) layoutParams.width = 256;
                    if (layoutParams.height < 256) layoutParams.height = 256;
                    maxWidth = point.x - 64;
                    if (layoutParams.width > maxWidth) layoutParams.width = maxWidth;
                    maxHeight = point.y - 64;
                    if (layoutParams.height > maxHeight) layoutParams.height = maxHeight;
                } else {
                    // Drag example: on a 1080-pixel-wide display with a 400-pixel window, x is
                    // held between 32 and 1080 - 400 - 32 = 648.
                    float newX = event.getRawX() - touchStartX + windowStartX;
                    float newY = event.getRawY() - touchStartY + windowStartY;
                    if (newX < 32) newX = 32;
                    if (newY < 32) newY = 32;
                    maxWidth = point.x - layoutParams.width - 32;
                    if (newX > maxWidth) newX = maxWidth;
                    maxHeight = point.y - layoutParams.height - 32;
                    if (newY > maxHeight) newY = maxHeight;
                    layoutParams.x = (int)newX;
                    layoutParams.y = (int)newY;
                }
                windowManager.updateViewLayout(this, layoutParams);
                return true;

            case MotionEvent.ACTION_UP:
                postDelayed(hideButtonsTask, 1800);
                // A press on the resize handle that moves under 10 px on both axes (for example dx
                // 4, dy 7) counts as a tap, and a hint tells the user to hold and move.
                if (resizing && Math.abs(event.getRawX() - downRawX) < 10 && Math.abs(event.getRawY() - downRawY) < 10) {
                    Toast.makeText(getContext(), R.string.hold_and_move, Toast.LENGTH_SHORT).show();
                }
                return true;
        }

        // Other actions, such as ACTION_CANCEL, are consumed without changing the window.
        return true;
    }
}
