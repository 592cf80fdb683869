/*
 * Reacts to broadcasts for a floating camera window. With kind 0 it removes the window when the
 * hide action or screen-off arrives. Any other kind reads an integer status extra and updates the
 * window's recording label, record button, connection prompt, preview surface and aspect ratio.
 * Status handling is skipped while the window has no service, the extra is absent or the window is
 * not attached, so broadcasts before binding or after removal change nothing.
 */
package app.camera.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.gallalio.android.FloatWindow.FloatingLayout;
import com.gallalio.android.usbcamera.SettingsActivity;
import com.gallalio.android.usbcamerapro.R;

import app.usb.DeviceList;

public final class CameraStatusReceiver extends BroadcastReceiver {
    public final FloatingLayout layout;
    public final int kind;

    public CameraStatusReceiver(FloatingLayout layout, int kind) {
        super();
        this.kind = kind;
        this.layout = layout;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                if ("_FloatingLayout_action_hide".equals(intent.getAction()) ||
                        Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    // removeView throws when the layout is not attached, for example after an
                    // earlier hide; the exception is swallowed, so a repeated hide or screen-off
                    // broadcast does nothing.
                    try {
                        layout.windowManager.removeView(layout);
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            default: {
                if (layout.cameraService == null
                        || !intent.hasExtra("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status")
                        || !layout.isAttachedToWindow())
                    return;

                // The value -1 is the fallback for a missing or unreadable value, and it also ends
                // handling.
                final int status = intent.getIntExtra("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status", -1);
                if (status == -1) return;

                // cameraOpened is sampled once here and reused by every status branch below.
                final boolean cameraOpened = layout.cameraService.isCameraOpened();
                final View viewRecord = layout.findViewById(R.id.viewRecord);
                switch (status) {
                    case 23: {
                        // Each status 23 broadcast alternates the label between REC and empty
                        // text.
                        if (TextUtils.isEmpty(((TextView) (layout.findViewById(R.id.textViewRecording))).getText())) {
                            ((TextView) (layout.findViewById(R.id.textViewRecording))).setText("REC");
                        } else {
                            ((TextView) (layout.findViewById(R.id.textViewRecording))).setText("");
                        }
                        break;
                    }
                    // Status 0 shows the recording label with the record-off icon, and status 1
                    // hides it with the record icon. Both enable the button only while the camera
                    // is open, which undoes the disable done by the click listener.
                    case 0: {
                        layout.findViewById(R.id.textViewRecording).setVisibility(View.VISIBLE);
                        viewRecord.setBackground(context.getResources().getDrawable(R.drawable.ic_record_off_18dp));
                        viewRecord.setEnabled(cameraOpened);
                        break;
                    }
                    case 1: {
                        layout.findViewById(R.id.textViewRecording).setVisibility(View.GONE);
                        viewRecord.setBackground(context.getResources().getDrawable(R.drawable.ic_record_18dp));
                        viewRecord.setEnabled(cameraOpened);
                        break;
                    }
                    case 35: {
                        final TextView promptView = layout.findViewById(R.id.textViewUVCPromptInfo);
                        promptView.setText(R.string.no_device);
                        final DeviceList list;
                        // Without a USB monitor the prompt stays at no_device. The two sizes are
                        // read under each list's own lock, one after the other, so they are not a
                        // single atomic snapshot.
                        if (layout.cameraService != null && (list = (layout.cameraService).usbMonitor) != null) {
                            final int count;
                            synchronized (list.usbDevices) {
                                count = list.usbDevices.size();
                            }
                            final int builtCount;
                            synchronized (list.connectedDevices) {
                                builtCount = list.connectedDevices.size();
                            }
                            // Examples: count 1 with builtCount 0 gives prompt_0; count 3 with
                            // builtCount 3 gives realOutCount 0 and prompt_2 with 3; count 3 with
                            // builtCount 1 gives prompt_1 with 3 and 2; count 0 keeps no_device.
                            if (builtCount == 0 && count == 1) {
                                promptView.setText(R.string.device_connection_prompt_0);
                            } else if (count > 0) {
                                int realOutCount = count - builtCount;
                                if (realOutCount == 0) {
                                    promptView.setText(context.getString(R.string.device_connection_prompt_2, count));
                                } else if (realOutCount == count) {
                                    promptView.setText(R.string.device_connection_prompt_0);
                                } else
                                    promptView.setText(context.getString(R.string.device_connection_prompt_1, count, realOutCount));
                            }
                        }
                        break;
                    }
                    case 18:
                    case 19: {
                        // Statuses 18 and 19 both release the current surface; only 18 hands a new
                        // surface to the service and recomputes the window's shape.
                        layout.textureView.releaseSurface();
                        if (status == 18) {
                            layout.cameraService.setPreviewSurface(layout.textureView.getSurface());

                            int width = layout.cameraService.getVideoWidth();
                            int height = layout.cameraService.getVideoHeight();
                            // The ratio starts from the video size, so 1280 by 720 gives 1.777…;
                            // this is float division, so a zero height yields Infinity or NaN
                            // rather than an exception.
                            layout.aspectRatio = (float) width / height;
                            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                            double aspectRatio = 0.0;
                            // A non-numeric preference or an index outside ASPECT_RATIOS is caught
                            // and leaves aspectRatio at 0.0, which keeps the video's own ratio.
                            try {
                                int id = Integer.parseInt(pref.getString("video_aspect_ratio", "0"));
                                aspectRatio = SettingsActivity.ASPECT_RATIOS[id];
                            } catch (Exception ignored) {
                            }
                            if (aspectRatio > 0.0) {
                                // In portrait the stored ratio is inverted, so 1.777… becomes
                                // 0.5625.
                                if ((layout.cameraService).isPortrait()) {
                                    layout.aspectRatio = 1.0f / (float) aspectRatio;
                                } else {
                                    layout.aspectRatio = (float) aspectRatio;
                                }
                            }
                            layout.textureView.setRatio(layout.aspectRatio, true);
                            layout.applyScale();
                        }
                    }
                    // falls through
                    case 22: {
                        // Status 22, and 18 and 19 by fall-through, show the connection prompt
                        // while the camera is closed and the record button while it is open, never
                        // both.
                        layout.findViewById(R.id.textViewUVCPrompt).setVisibility(cameraOpened ? View.GONE : View.VISIBLE);
                        layout.findViewById(R.id.viewRecord).setVisibility(cameraOpened ? View.VISIBLE : View.GONE);
                        break;
                    }
                }
                break;
            }
        }
    }
}
