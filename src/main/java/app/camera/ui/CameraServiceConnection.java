/*
 * Binds an owner of camera views to the bound camera service and later releases it. On connect,
 * the service comes from the binder, the owner registers as a client under its own hashCode, and
 * the service's view references are replaced with weak references to the owner's views before any
 * preview is refreshed. On disconnect, the same hashCode is removed and the owner's service field
 * is set back to null. Because both callbacks use target.hashCode(), the id removed on disconnect
 * is the one added on connect.
 */
package app.camera.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;

import com.gallalio.android.FloatWindow.FloatingLayout;
import com.gallalio.android.usbcamera.LockScreenActivity;
import com.gallalio.android.usbcamera.MainActivity;
import com.gallalio.android.usbcamera.USBCameraApplication;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import app.ui.ServiceBinder;

public final class CameraServiceConnection implements ServiceConnection {

    // 0: target is a FloatingLayout, 1: a LockScreenActivity, otherwise a MainActivity
    public final int kind;
    /**
     * Typed only as KeyEvent.Callback; each branch casts it to the class that kind selects, so a
     * mismatched pair fails with ClassCastException on the first callback.
     */
    public final KeyEvent.Callback target;

    public CameraServiceConnection(KeyEvent.Callback target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }


    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        switch (kind) {
            case 0: {
                // A null from serviceRef.get() ends handling with the window's service field left
                // null and no client added.
                final ServiceBinder binder = (ServiceBinder) iBinder;
                ((FloatingLayout) target).cameraService = binder.serviceRef.get();
                if (((FloatingLayout) target).cameraService == null) return;

                // While the application counts at least one activity, the floating window drops
                // the service without registering and removes itself from the window manager; only
                // with a count of 0 does it become a client.
                if(((USBCameraApplication)((FloatingLayout)target).cameraService.getApplication()).activityCount > 0) {
                    ((FloatingLayout)target).cameraService = null;
                    ((FloatingLayout)target).windowManager.removeView(((FloatingLayout)target));
                } else {
                    ((FloatingLayout)target).cameraService.addClient(((FloatingLayout)target).hashCode());
                }
                break;
            }
            case 1: {
                final ServiceBinder binder = (ServiceBinder) iBinder;
                ((LockScreenActivity)target).cameraService = binder.serviceRef.get();
                // Either a null service or a camera that is not opened finishes the activity, and
                // in both cases no client is added.
                if(((LockScreenActivity)target).cameraService == null) {
                    ((LockScreenActivity)target).finish();
                } else {
                    if(!((LockScreenActivity)target).cameraService.isCameraOpened()) {
                        ((LockScreenActivity)target).finish();
                    } else {
                        (((LockScreenActivity) target).cameraService).addClient(((LockScreenActivity) target).hashCode());
                        // clear() empties the old Reference object itself, so get() returns null
                        // for anyone still holding it, not only for the service. A null
                        // internalCameraView leaves the service with no preview view at all.
                        final Reference previewRef = (((LockScreenActivity) target).cameraService).previewViewRef;
                        if (previewRef != null) previewRef.clear();
                        if (((LockScreenActivity) target).internalCameraView != null) {
                            (((LockScreenActivity) target).cameraService).previewViewRef = new WeakReference<>(((LockScreenActivity) target).internalCameraView);
                        } else {
                            (((LockScreenActivity) target).cameraService).previewViewRef = null;
                        }

                        // When active, the service refreshes its preview texture and the layout is
                        // recomputed; otherwise the view is made visible only if a preview is
                        // already running.
                        if(((LockScreenActivity)target).active) {
                            (((LockScreenActivity)target).cameraService).updatePreviewTexture();
                            ((LockScreenActivity)target).updateCameraLayout();
                        } else if((((LockScreenActivity)target).cameraService).isPreviewRunning()){
                            ((LockScreenActivity) target).internalCameraView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            }
            default: {
                final ServiceBinder binder = (ServiceBinder) iBinder;
                ((MainActivity)target).cameraService = binder.serviceRef.get();
                if(((MainActivity)target).cameraService == null) return;

                ((MainActivity)target).cameraService.addClient(((MainActivity)target).hashCode());
                // Both preview slots are swapped as in the lock-screen branch: the old Reference
                // is cleared, then it is replaced by a fresh WeakReference to this activity's
                // view, or by null when that view is absent.
                final Reference previewRef = ((MainActivity)target).cameraService.previewViewRef;
                if (previewRef != null) previewRef.clear();
                if (((MainActivity)target).textureView != null)
                    ((MainActivity)target).cameraService.previewViewRef = new WeakReference<>(((MainActivity)target).textureView);
                else
                    ((MainActivity)target).cameraService.previewViewRef = null;
                final Reference secondPreviewRef = ((MainActivity)target).cameraService.secondPreviewViewRef;
                if (secondPreviewRef != null) secondPreviewRef.clear();
                if (((MainActivity)target).secondTextureView != null)
                    ((MainActivity)target).cameraService.secondPreviewViewRef = new WeakReference<>(((MainActivity)target).secondTextureView);
                else
                    ((MainActivity)target).cameraService.secondPreviewViewRef = null;
                // Preview rebinding runs only when a camera device exists, and only after both
                // references above point at this activity's views.
                if (((MainActivity)target).cameraService.cameraDevice != null) {
                    ((MainActivity) target).cameraService.reattachPreview();
                    ((MainActivity) target).cameraService.updatePreview();
                }

                // The VU meter is bound only while visible, and its levels are reset to 0, 0 when
                // it is bound; if hidden, vuMeterRef keeps whatever it held before.
                if (((MainActivity)target).vuMeterView.getVisibility() == View.VISIBLE) {
                    final Reference vuMeterRef = ((MainActivity)target).cameraService.vuMeterRef;
                    if (vuMeterRef != null) vuMeterRef.clear();
                    if (((MainActivity)target).vuMeterView != null) {
                        ((MainActivity)target).vuMeterView.setLevels(0, 0);
                        ((MainActivity)target).cameraService.vuMeterRef = new WeakReference<>(((MainActivity)target).vuMeterView);
                    }
                }
                ((MainActivity)target).cameraService.indicatorViewRef = new WeakReference<>(((MainActivity)target).simpleTextureView);
                ((MainActivity)target).simpleTextureView.setVisibility(
                        ((MainActivity)target).cameraService.isIndicatorAvailable() && ((MainActivity)target).cameraService.indicatorEnabled
                                ? View.VISIBLE : View.GONE);
                ((MainActivity)target).cameraService.snapshotViewRef = new WeakReference<>(((MainActivity)target).snapshotView);
                ((MainActivity)target).cameraService.updateSnapshotView();

                // internalTextureAvailable governs only the internal camera's view and
                // secondTextureAvailable only the second one, so each view follows its own texture.
                if (((MainActivity)target).internalTextureAvailable) ((MainActivity)target).cameraService.updatePreviewTexture();
                else if ((((MainActivity)target).cameraService).isPreviewRunning())
                    ((MainActivity)target).textureView.setVisibility(View.VISIBLE);

                // Without an available second texture, the second view is made visible only if a
                // secondary camera exists.
                if (((MainActivity)target).secondTextureAvailable) ((MainActivity)target).cameraService.updateAuxiliaryTexture();
                else if ((((MainActivity)target).cameraService).secondaryCamera != null)
                    ((MainActivity)target).secondTextureView.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Removal is skipped when connect never produced a service; the field is nulled in every
        // branch either way.
        switch (kind) {
            case 0: {
                if(((FloatingLayout)target).cameraService != null) {
                    (((FloatingLayout) target).cameraService).removeClient(((FloatingLayout) target).hashCode());
                }
                ((FloatingLayout)target).cameraService = null;
                break;
            }
            case 1: {
                if((((LockScreenActivity)target).cameraService) != null) {
                    (((LockScreenActivity)target).cameraService).removeClient(((LockScreenActivity)target).hashCode());
                }
                ((LockScreenActivity)target).cameraService = null;
                break;
            }
            default: {
                if((((MainActivity)target).cameraService) != null) {
                    (((MainActivity) target).cameraService).removeClient(((MainActivity) target).hashCode());
                }
                ((MainActivity)target).cameraService = null;
                break;
            }
        }
    }
}
