/*
 * Handles touches on the camera preview, for the lock screen activity in mode 0 and the main
 * activity in any other mode. A down stores its position, and an up within 10 px of it on both
 * axes counts as a tap. A tap acts on the view under the finger, or shows and hides the on-screen
 * controls. Most events are then passed on, while the camera is open, to the volume gesture view
 * or the zoomable preview views. Every path returns true, so the listener always consumes the
 * event.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.http.PipOverlay;
import com.github.clans.fab.FloatingActionButton;
import com.gallalio.android.UI.ZoomableSurfaceView;
import com.gallalio.android.UI.ZoomableTextureView;
import com.gallalio.android.usbcamera.DualSurfaceView;
import com.gallalio.android.usbcamera.DualTextureView;
import com.gallalio.android.usbcamera.LockScreenActivity;
import com.gallalio.android.usbcamera.MainActivity;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

public final class PreviewTouchListener implements View.OnTouchListener {
    public final AppCompatActivity activity;
    public final int mode;
    /**
     * Position of the last ACTION_DOWN in view coordinates, read at ACTION_UP; both start at 0
     * until the first down.
     */
    public float downX;
    public float downY;

    public PreviewTouchListener(AppCompatActivity appCompatActivity, int i) {
        this.mode = i;
        this.activity = appCompatActivity;
        this.downX = 0.0f;
        this.downY = 0.0f;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (this.mode) {
            case 0:
                LockScreenActivity lockScreenActivity = (LockScreenActivity) this.activity;
                int actionMasked = event.getActionMasked();
                // A tap is an up within 10 px of the down point on both axes; longer moves are
                // left to the gesture views.
                if (actionMasked != MotionEvent.ACTION_DOWN) {
                    if (actionMasked == MotionEvent.ACTION_UP && Math.abs(event.getX() - this.downX) < 10.0f && Math.abs(event.getY() - this.downY) < 10.0f) {
                        // Tap distance uses view coordinates, but the hit test uses raw screen
                        // coordinates from getRawX and getRawY.
                        if (lockScreenActivity.internalCameraView.getVisibility() == View.VISIBLE && CameraUtils.isPointInView(lockScreenActivity.internalCameraView, (int) event.getRawX(), (int) event.getRawY())) {
                            USBCameraService service = lockScreenActivity.cameraService;
                            if (service != null) {
                                PipOverlay pipOverlay = service.pipOverlay;
                                // Each tap on the internal camera view moves the PipOverlay to the
                                // next of nine position modes, 0 to 8, wrapping: 7 goes to 8, and
                                // 8 goes to 9 and is then reset to 0.
                                int position = pipOverlay.positionMode + 1;
                                pipOverlay.positionMode = position;
                                if (position > 8) {
                                    pipOverlay.positionMode = 0;
                                }
                                lockScreenActivity.updateCameraLayout();
                            }
                            // This tap returns before forwarding, so the camera views never see
                            // its up event.
                            return true;
                        }
                        FloatingActionButton recordFab = (FloatingActionButton) lockScreenActivity.findViewById(R.id.floating_action_record);
                        FloatingActionButton closeFab = (FloatingActionButton) lockScreenActivity.findViewById(R.id.floating_action_close);
                        FloatingActionButton snapshotFab = (FloatingActionButton) lockScreenActivity.findViewById(R.id.floating_action_snapshot);
                        Window window = lockScreenActivity.getWindow();
                        // The close button's hidden state stands for all three buttons: hidden
                        // means show the controls and the system bars, shown means hide them.
                        if (closeFab.isHidden()) {
                            recordFab.show(true);
                            closeFab.show(true);
                            snapshotFab.show(true);
                            lockScreenActivity.findViewById(com.serenegiant.common.R.id.title).animate().alpha(1.0f).setDuration(200L).setListener(null);
                            // Clearing FLAG_FULLSCREEN brings back the status bar along with the
                            // controls.
                            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            Window insetsWindow = lockScreenActivity.getWindow();
                            insetsWindow.getInsetsController().show(WindowInsets.Type.systemBars() & ~WindowInsets.Type.ime());
                        } else {
                            recordFab.hide(true);
                            closeFab.hide(true);
                            snapshotFab.hide(true);
                            lockScreenActivity.findViewById(com.serenegiant.common.R.id.title).animate().alpha(0.0f).setDuration(200L).setListener(null);
                            // Hiding mirrors the show branch: FLAG_FULLSCREEN is set, and the
                            // system bars are hidden through the insets controller, which needs
                            // API 30.
                            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            Window insetsWindow = lockScreenActivity.getWindow();
                            insetsWindow.getInsetsController().hide(WindowInsets.Type.systemBars() & ~WindowInsets.Type.ime());
                        }
                    }
                } else {
                    this.downX = event.getX();
                    this.downY = event.getY();
                }
                // All other events, including the down and the up of an ordinary tap, reach the
                // gesture views while the camera is open.
                USBCameraService lockService = lockScreenActivity.cameraService;
                if (lockService != null && lockService.isCameraOpened()) {
                    // When gestureControl is set, the volume view gets the event first, and the
                    // preview gets it only if the volume view returns false.
                    if (lockScreenActivity.cameraService.gestureControl == null || !lockScreenActivity.volumeView.handleTouch(event)) {
                        if (lockScreenActivity.uvcCameraView.getVisibility() == View.VISIBLE) {
                            lockScreenActivity.uvcCameraView.handleTouch(event);
                        }
                    }
                }
                return true;
            default:
                MainActivity mainActivity = (MainActivity) this.activity;
                int action = event.getActionMasked();
                if (action != MotionEvent.ACTION_DOWN) {
                    if (action == MotionEvent.ACTION_UP && Math.abs(event.getX() - this.downX) < 10.0f && Math.abs(event.getY() - this.downY) < 10.0f) {
                        USBCameraService tapService = mainActivity.cameraService;
                        // With the camera open, tap targets are tried in order: simpleTextureView,
                        // snapshotView, secondTextureView, textureView. The first hit wins and
                        // returns at once, without forwarding.
                        if (tapService != null && tapService.isCameraOpened()) {
                            if (CameraUtils.isPointInView(mainActivity.simpleTextureView, (int) event.getRawX(), (int) event.getRawY())) {
                                // null is passed here, while the snapshot view passes
                                // watermark_overlay.
                                mainActivity.openOverlaySettings(null);
                                return true;
                            } else if (CameraUtils.isPointInView(mainActivity.snapshotView, (int) event.getRawX(), (int) event.getRawY())) {
                                mainActivity.openOverlaySettings("watermark_overlay");
                                return true;
                            } else if (CameraUtils.isPointInView(mainActivity.secondTextureView, (int) event.getRawX(), (int) event.getRawY())) {
                                mainActivity.selectSecondaryView(true);
                                return true;
                            } else if (CameraUtils.isPointInView(mainActivity.textureView, (int) event.getRawX(), (int) event.getRawY())) {
                                // 0 is PackageManager.PERMISSION_GRANTED. Without the camera
                                // permission the tap is still consumed but does nothing.
                                if (mainActivity.checkSelfPermission("android.permission.CAMERA") == 0) {
                                    mainActivity.showInternalCameraOptions(true);
                                }
                                return true;
                            } else {
                                // A tap on none of the targets toggles the controls and, unlike
                                // the target taps, still falls through to forwarding.
                                mainActivity.toggleControls();
                            }
                        } else {
                            // With no open camera, hidden controls are brought back before
                            // onIdleTap.
                            if (mainActivity.controlsHidden) {
                                mainActivity.toggleControls();
                            }
                            mainActivity.onIdleTap();
                        }
                    }
                } else {
                    this.downX = event.getX();
                    this.downY = event.getY();
                }
                USBCameraService touchService = mainActivity.cameraService;
                // Forwarding goes to the first preview present: zoomSurfaceView, then both halves
                // of dualSurfaceView, then zoomTextureView, then both halves of dualTextureView.
                // With none of them, the event is dropped.
                if (touchService != null && touchService.isCameraOpened() && (mainActivity.cameraService.gestureControl == null || !mainActivity.volumeView.handleTouch(event))) {
                    ZoomableSurfaceView zoomableSurfaceView = mainActivity.zoomSurfaceView;
                    if (zoomableSurfaceView != null) {
                        zoomableSurfaceView.handleTouch(event);
                    } else {
                        DualSurfaceView dualSurfaceView = mainActivity.dualSurfaceView;
                        if (dualSurfaceView != null) {
                            dualSurfaceView.leftSurfaceView.handleTouch(event);
                            dualSurfaceView.rightSurfaceView.handleTouch(event);
                        } else {
                            ZoomableTextureView zoomableTextureView = mainActivity.zoomTextureView;
                            if (zoomableTextureView != null) {
                                zoomableTextureView.handleTouch(event);
                            } else {
                                DualTextureView dualTextureView = mainActivity.dualTextureView;
                                if (dualTextureView != null) {
                                    dualTextureView.leftTextureView.handleTouch(event);
                                    dualTextureView.rightTextureView.handleTouch(event);
                                }
                            }
                        }
                    }
                }
                return true;
        }
    }
}
