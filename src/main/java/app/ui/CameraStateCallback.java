/*
 * Reacts to a camera device's lifecycle on behalf of the service, whose fields it reads and writes
 * directly. On close, disconnect or error it closes any capture session, clears the request
 * builder and device, and wakes a thread waiting on the service's camera lock. On open it stores
 * the device and wakes the waiter. It then builds a two-image YUV reader and a preview request
 * aimed at the reader and, when present, the preview TextureView, and asks for a capture session
 * that CaptureSessionCallback finishes setting up. A status broadcast follows every open, even
 * when setup failed.
 */
package app.ui;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.text.TextUtils;
import android.util.Range;
import android.view.Surface;
import android.view.TextureView;

import com.gallalio.android.usbcamera.USBCameraService;

import java.util.ArrayList;

public final class CameraStateCallback extends CameraDevice.StateCallback {
            public final USBCameraService service;

            public CameraStateCallback(USBCameraService instance) {
                super();
                this.service = instance;
            }

            @Override
            public void onClosed(CameraDevice cameraDevice) {
                // The session is closed and cleared first, so the service holds no session for a
                // device that is gone.
                if (this.service.captureSession != null) {
                    this.service.captureSession.close();
                    this.service.captureSession = null;
                }
                // The device itself is not closed here, since this callback reports a close that
                // has already happened.
                this.service.captureRequestBuilder = null;
                this.service.cameraDevice = null;
                // notify must run while holding the lock's monitor, hence the synchronized block.
                // It wakes one thread blocked in wait on cameraLock.
                synchronized(this.service.cameraLock) {
                    this.service.cameraLock.notify();
                }
            }

            @Override
            public void onDisconnected(CameraDevice cameraDevice) {
                if (this.service.captureSession != null) {
                    this.service.captureSession.close();
                    this.service.captureSession = null;
                }
                // A disconnected device is closed explicitly to release it, and then the same
                // cleanup as in onClosed runs.
                cameraDevice.close();
                this.service.captureRequestBuilder = null;
                this.service.cameraDevice =null;
                synchronized(this.service.cameraLock) {
                    this.service.cameraLock.notify();
                }
            }

            @Override
            public void onError(CameraDevice cameraDevice, int error) {
                if (this.service.captureSession != null) {
                    this.service.captureSession.close();
                    this.service.captureSession = null;
                }
                // Same cleanup as on disconnect. The error message is shown only after the waiting
                // thread has been woken.
                cameraDevice.close();
                this.service.captureRequestBuilder = null;
                this.service.cameraDevice = null;
                synchronized(this.service.cameraLock) {
                    this.service.cameraLock.notify();
                }
                // Error 3 (camera disabled) is not reported to the user
                if (error != 3) this.service.showMessage(1, this.service, "Camera Error #" + error);
            }

            @Override
            public void onOpened(CameraDevice cameraDevice) {
                // Stored before the waiter is woken, so a thread released from cameraLock sees the
                // new device.
                this.service . cameraDevice = cameraDevice;
                synchronized(this.service.cameraLock) {
                    this.service.cameraLock.notify();
                }

                if (service.cameraDevice != null) {
                    service.captureRequestBuilder = null;

                    // A reader left over from an earlier open is closed before a new one is made
                    // at the current preview size.
                    if (service.imageReader != null) {
                        service.imageReader.close();
                        service.imageReader = null;
                    }
                    // Setup needs a camera id and a camera thread. Without them the device stays
                    // open with no request and no session.
                    if (!TextUtils.isEmpty(service.cameraId) && service.cameraThread != null) {
                        // Two buffered images in YUV_420_888. Frames are delivered to
                        // imageAvailableListener on cameraHandler.
                        service.imageReader = ImageReader.newInstance(service.previewWidth, service.previewHeight, ImageFormat.YUV_420_888, 2);
                        service.imageReader.setOnImageAvailableListener(service.imageAvailableListener, service.cameraHandler);
                        Surface readerSurface = service.imageReader.getSurface();

                        CameraDescriptor camera = service.getCameraDescriptor(service.cameraId);
                        try {
                            // Two sets of characteristics are read: the group id's for the FPS
                            // ranges and the primary id's for lens facing.
                            CameraCharacteristics cameraCharacteristicsFull = service.cameraManager.getCameraCharacteristics(camera.group);
                            CameraCharacteristics cameraCharacteristics = service.cameraManager.getCameraCharacteristics(camera.primaryId);
                            Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                            // A missing LENS_FACING value counts as not front facing.
                            service.frontFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;

                            service.captureRequestBuilder = service.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            ArrayList<Surface> surfaces = new ArrayList<>();
                            // The view is held by reference and may be gone. In that case the
                            // request targets only the reader.
                            TextureView view = (TextureView) CameraUtils.getReferent(service.previewViewRef);
                            if (view != null)
                            {
                                SurfaceTexture txtuvc = view.getSurfaceTexture();
                                if (txtuvc != null)
                                {
                                    // The texture's buffer size is set to the preview size before
                                    // a Surface is wrapped around it.
                                    txtuvc.setDefaultBufferSize(service.previewWidth, service.previewHeight);
                                    service.previewSurface = new Surface(txtuvc);
                                    service.captureRequestBuilder.addTarget(service.previewSurface);
                                    surfaces.add(service.previewSurface);
                                }
                            }

                            // The reader surface is always both a target and a session output, so
                            // frames reach the listener even with no view.
                            surfaces.add(readerSurface);
                            service.captureRequestBuilder.addTarget(readerSurface);
                            // Use the last advertised FPS range
                            Range<Integer>[] fps = cameraCharacteristicsFull.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                            // For ranges listed as [15,15] then [30,30], the request gets [30,30].
                            // When none are listed, the preview template's own setting stays.
                            if (fps != null && fps.length > 0) {
                                service.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps[fps.length - 1]);
                            }
                            // A null handler delivers session callbacks on the calling thread's
                            // looper. CaptureSessionCallback starts the repeating request once the
                            // session is configured.
                            service.cameraDevice.createCaptureSession(surfaces, new CaptureSessionCallback(service), null);
                        }
                        catch (Exception e)
                        {
                            // Any failure during setup is only printed. The device stays open and
                            // the status broadcast below still runs.
                            e.printStackTrace();
                        }
                    }
                }

                service . sendStatusBroadcast(27);
            }
        }
