/*
 * Keeps the service in step with a running screen capture. A change in captured size is stored and
 * forwarded. The end of the capture tears down the projection and audio capture, refreshes the
 * status and shows a message.
 */
package app.ui;

import android.media.projection.MediaProjection;

import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

public final class ProjectionCallback extends MediaProjection.Callback {

            public final USBCameraService service;

            public ProjectionCallback(USBCameraService instance) {
                super();
                this.service = instance;
            }

            @Override
            public void onCapturedContentResize(int width, int height) {
                super.onCapturedContentResize(width, height);
                // Only a real size change is forwarded. The new size is stored before
                // onCapturedContentResized runs, so that method sees current values.
                if (
                        width != service.capturedWidth ||
                                height != service.capturedHeight) {
                    service.capturedWidth = width;
                    service.capturedHeight = height;
                    service.onCapturedContentResized(width, height);
                }
            }

            @Override
            public void onStop() {
                super.onStop();

                if (service.mediaProjection != null)
                {
                    // Unregistering before stop means this callback receives no further events
                    // from this projection.
                    service.mediaProjection.unregisterCallback(service.projectionCallback);
                    service.mediaProjection.stop();
                    service.mediaProjection = null;
                }
                service.stopAudioCapture();
                service.refreshStatus();
                service.showMessage(1, service, service.getString(R.string.stop_capture_system_audio_output));
            }
        }
