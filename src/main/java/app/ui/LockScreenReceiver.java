/*
 * Receives broadcasts for the lock screen activity, and mode decides what it reacts to. Mode 0
 * finishes the activity on the service's finish action and attaches the activity to the service on
 * the attach action. Mode 1 finishes it when the screen goes off or the user unlocks. Any other
 * mode turns service status codes into UI changes, and does nothing while activity.cameraService
 * is null or the activity is finishing.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.gallalio.android.usbcamera.LockScreenActivity;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

public final class LockScreenReceiver extends BroadcastReceiver {
    public final LockScreenActivity activity;
    public final int mode;

    public LockScreenReceiver(LockScreenActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        final LockScreenActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                // The finish check does not return, so the attach check still runs on the same
                // intent.
                if ("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_finish".equals(intent.getAction())) {
                    activity.finish();
                }
                if ("_action_attach_ui".equals(intent.getAction())) {
                    USBCameraService service = activity.cameraService;
                    if (service != null) {
                        // attachUi is given the activity's hashCode; without a service the action
                        // is ignored.
                        service.attachUi(activity.hashCode());
                        return;
                    }
                    return;
                }
                return;
            case 1:
                if (!"android.intent.action.SCREEN_OFF".equals(intent.getAction()) && !"android.intent.action.USER_PRESENT".equals(intent.getAction())) {
                    return;
                }
                activity.finish();
                return;
            default:
                if (activity.cameraService != null && intent.hasExtra("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status") && !activity.isFinishing()) {
                    // status code broadcast by the camera service
                    int intExtra = intent.getIntExtra("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status", -1);
                    // -1 is both the default for a missing value and a code that is ignored.
                    if (intExtra != -1) {
                        // Whether the camera is open decides whether the record button or the
                        // controls are enabled in the branches below.
                        final boolean cameraOpen = activity.cameraService.isCameraOpened();
                        // Handled codes: 0 shows the recording label and the stop icon, 1 resets
                        // and hides them, 18 reconnects the preview surface, 19 only releases it,
                        // 22 finishes, 23 refreshes the recording time and 27 lays out the cameras
                        // again. Any other code is ignored.
                        if (intExtra != 0) {
                            if (intExtra != 1) {
                                if (intExtra != 18) {
                                    if (intExtra != 19) {
                                        if (intExtra != 22) {
                                            if (intExtra != 23) {
                                                if (intExtra != 27) {
                                                    return;
                                                }
                                                activity.updateCameraLayout();
                                                return;
                                            }
                                            ((TextView) activity.findViewById(R.id.textViewRecording)).setText(activity.cameraService.getRecordingTimeText());
                                            return;
                                        }
                                        activity.finish();
                                        return;
                                    }
                                    activity.uvcCameraView.releaseSurface();
                                    LockScreenActivity.setControlsEnabled(activity, cameraOpen);
                                    return;
                                }
                                activity.uvcCameraView.releaseSurface();
                                // The old surface is released before the view's surface is handed
                                // to the service as the preview target.
                                activity.cameraService.setPreviewSurface(activity.uvcCameraView.getSurface());
                                // The view's aspect ratio follows the video: 1280 by 720 gives
                                // 1.777..., computed in float so it is not truncated to 1.
                                activity.uvcCameraView.setRatio((float) activity.cameraService.getVideoWidth() / activity.cameraService.getVideoHeight(), false);
                                LockScreenActivity.setControlsEnabled(activity, cameraOpen);
                                return;
                            }
                            ((TextView) activity.findViewById(R.id.textViewRecording)).setText("00:00:00 REC");
                            // The label text is reset first, so the next recording starts at zero.
                            activity.findViewById(R.id.textViewRecording).setVisibility(View.GONE);
                            activity.recordButton.setImageResource(R.drawable.ic_action_record);
                            activity.recordButton.setEnabled(cameraOpen);
                            return;
                        }
                        activity.findViewById(R.id.textViewRecording).setVisibility(View.VISIBLE);
                        activity.recordButton.setImageResource(R.drawable.ic_action_record_stop);
                        activity.recordButton.setEnabled(cameraOpen);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
