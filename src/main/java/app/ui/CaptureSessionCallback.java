/*
 * Completes camera setup once a capture session is ready: the service's pending preview request is
 * built and started as a repeating request on the new session, which the service then keeps.
 */
package app.ui;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import com.gallalio.android.usbcamera.USBCameraService;

public final class CaptureSessionCallback extends CameraCaptureSession.StateCallback {

            public final USBCameraService service;

            public CaptureSessionCallback(USBCameraService instance) {
                super();
                this.service = instance;
            }

            @Override
            public void onConfigured(CameraCaptureSession session) {
                try {
                    CaptureRequest.Builder request = service.captureRequestBuilder;
                    // If the builder was cleared, for example by a device close in between, the
                    // session is neither stored nor started.
                    if (request != null)
                    {
                        CaptureRequest req = request.build();
                        service.captureSession = session;
                        // With a null listener and handler, no per-frame results are delivered.
                        // Failures here are only printed.
                        service.captureSession.setRepeatingRequest(req, null, null);
                        }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {

            }
        }
