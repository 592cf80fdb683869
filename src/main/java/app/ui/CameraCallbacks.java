/*
 * Receives audio, frame, error and raw-stream callbacks from the USB capture libraries and routes
 * each one to the shared USBCameraService. One instance is made per role, chosen by mode, and
 * every handler reads and writes service fields (audio track, decoders, camera server, frame size)
 * rather than keeping state of its own. Audio goes through a lazily created AudioTrack and is then
 * handed to writeAudio. Errors are posted to the main thread and frame-rate broadcasts to a
 * background task. Raw MJPEG frames are copied to the streaming server; H.264 and HEVC frames are
 * decoded into the camera's YUV input only while something needs pictures, then forwarded as they
 * are to stream clients.
 */
package app.ui;

import android.content.Intent;
import android.media.AudioTrack;

import app.codec.UvcVideoDecoder;
import app.http.UriImageSource;
import app.media.MediaScanTask;

import com.gallalio.android.EasyCap.EasyCap;
import com.gallalio.android.EasyCap.IAudioCallback;
import com.gallalio.android.EasyCap.IErrorCallback;
import com.gallalio.android.EasyCap.IFrameCallback;
import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.USBVideo.IRawCallback;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Callback adapter for the EasyCap, USB audio and UVC sources; {@code mode} selects the behaviour.
 */
public final class CameraCallbacks implements
    IErrorCallback, IFrameCallback, IAudioCallback,
    com.gallalio.android.USBAudio.IAudioCallback,
    com.gallalio.android.USBVideo.IFrameCallback, IRawCallback,
    com.gallalio.android.USBVideo.IErrorCallback {

    /**
     * Modes 3 and 4, and any other unlisted value, fall to the default branches: USB audio in
     * onAudio, the USBVideo error path in onError, and HEVC raw handling in onRaw.
     */
    private static final int MODE_EASYCAP_ERROR     = 0;
    private static final int MODE_EASYCAP_FRAME     = 1;
    private static final int MODE_EASYCAP_AUDIO     = 2;
    private static final int MODE_MJPEG_RAW         = 5;
    private static final int MODE_H264_RAW          = 6;

    /**
     * One value serves every interface implemented here, so each callback switches on it to pick
     * its branch.
     */
    public final int mode;
    public final USBCameraService service;

    public CameraCallbacks(USBCameraService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    // ---- IAudioCallback (EasyCap and USBAudio) ----
    @Override
    public void onAudio(ByteBuffer audio) {
        switch (mode) {
            case MODE_EASYCAP_AUDIO: {
                // The chunk's byte count is read before any write, so the same size goes to the
                // track and to writeAudio.
                final int audioSize = audio.remaining();
                if (service.easyCapAudioEnabled) {
                    // The track is created on the first chunk and sized from it: a first chunk of
                    // 3840 bytes gives a 3840-byte size argument, with rate and channel count
                    // taken from the source.
                    if (service.audioTrack == null) {
                        EasyCap easyCap = service.easyCap;
                        // If the source is already gone, the chunk is dropped, and writeAudio is
                        // skipped as well.
                        if (easyCap == null) return;
                        USBCameraService.createAudioTrack(service, easyCap.getSampleRate(), easyCap.getChannelCount(), audioSize);
                    }
                    // WRITE_BLOCKING holds this callback thread until the whole chunk has been
                    // queued for playback.
                    service.audioTrack.write(audio, audioSize, AudioTrack.WRITE_BLOCKING);
                } else {
                    // With playback switched off, the track is released so that a later enable
                    // creates a fresh one through the null check above.
                    service.releaseAudioTrack();
                }
                // Runs whether or not the chunk was played.
                USBCameraService.writeAudio(service, audio, audioSize);
                break;
            }
            default: {
                // Only the USB audio source is checked here; without it the chunk is ignored
                // entirely, writeAudio included.
                USBAudio usbAudio = service.usbAudio;
                if (usbAudio != null) {
                    final int audioSize = audio.remaining();
                    if (service.usbAudioEnabled) {
                        if (service.audioTrack == null) {
                            USBCameraService.createAudioTrack(service, usbAudio.getSampleRate(), usbAudio.getChannelCount(), audioSize);
                        }
                        service.audioTrack.write(audio, audioSize, AudioTrack.WRITE_BLOCKING);
                    } else {
                        service.releaseAudioTrack();
                    }
                    USBCameraService.writeAudio(service, audio, audioSize);
                }
                break;
            }
        }
    }

    // ---- IErrorCallback (EasyCap and USBVideo share this signature) ----
    @Override
    public void onError(final int error, final String info) {
        // Callbacks arrive on library threads, so the error is handed to the main thread; the two
        // branches differ only in the task's mode argument.
        switch (mode) {
            case MODE_EASYCAP_ERROR:
                service.runOnMainThread(new androidx.activity.CameraErrorTask(this, error, info, 4));
                break;
            default:
                service.runOnMainThread(new androidx.activity.CameraErrorTask(this, error, info, 5));
                break;
        }
    }

    // ---- IFrameCallback (EasyCap and USBVideo) ----
    @Override
    public void onFrame(ByteBuffer frame, final int width, final int height) {
        // Both branches make the same call, so every mode hands frames to handleFrame.
        switch (mode) {
            case MODE_EASYCAP_FRAME:
                USBCameraService.handleFrame(service, frame, width, height);
                break;
            default:
                USBCameraService.handleFrame(service, frame, width, height);
                break;
        }
    }

    @Override
    public boolean onFramePreprocess() {
        // Every frame is counted, even one that is then skipped.
        USBCameraService.countFrame(service);
        // A frame is worth processing only while some frame consumer is registered or motion
        // detection is running.
        boolean processNow = service.hasFrameConsumers() || service.motionDetection.isRunning();
        return processNow;
    }

    @Override
    public boolean onFramePreprocess(ByteBuffer frame, int width, int height, int pixelFormat) {
        USBCameraService.countFrame(service);
        boolean processNow = service.hasFrameConsumers() || service.motionDetection.isRunning();
        return processNow;
    }

    @Override
    public void onFrameRateUpdated(final float fps) {
        switch (mode) {
            case MODE_EASYCAP_FRAME: {
                // Nothing is built or sent unless broadcasts are enabled.
                if (service.broadcastEnabled) {
                    final Intent intent = new Intent(service.getPackageName());
                    // The broadcast action is the package name; the status code and the fps value
                    // travel as extras.
                    intent.putExtra("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status", 21);
                    intent.putExtra("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status_fps", fps);
                    intent.putExtra("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status_fps_ex",
                            service.frameRateInfo);
                    service.runInBackground(new androidx.fragment.app.ArgActionRunnable(this, 8, intent));
                }
                break;
            }
            default: {
                if (service.broadcastEnabled) {
                    final Intent intent = new Intent(service.getPackageName());
                    intent.putExtra("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status", 21);
                    intent.putExtra("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status_fps", fps);
                    // The extra text is the format name, plus " HW" or " SW" for H.264 according
                    // to hardwareDecode, then the frame size; an H.264 stream at 1280x720 decoded
                    // in hardware reads "<name> HW 1280x720".
                    String fourccStr = UVCCamera.formatName(service.previewFormat)
                            + (service.previewFormat == UVCCamera.h264Format ? (service.hardwareDecode ? " HW" : " SW") : "");
                    intent.putExtra("com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService_brd_status_fps_ex",
                            fourccStr + " " + service.frameWidth + "x" + service.frameHeight);
                    service.runInBackground(new androidx.fragment.app.ArgActionRunnable(this, 9, intent));
                }
                break;
            }
        }
    }

    @Override
    public void onFrameSizeChanged(int width, int height) {
        // The new size is stored before the status broadcast is sent.
        service.frameWidth = width; service.frameHeight = height;
        service.sendStatusBroadcast(20);
    }

    // ---- IRawCallback ----
    @Override
    public void onRaw(ByteBuffer frameData, long timestamp) {
        switch (mode) {
            case MODE_MJPEG_RAW: {
                // Copies the raw frame for the streaming server when it is idle and has someone to serve
                // (not while something is drawn into the frames: feedServer encodes them then)
                if (service.passesRawJpeg() && service.cameraServer.hasMjpegOrSnapshotClients()) {
                    final CameraServer mSrv = service.cameraServer;
                    // Rewinding makes remaining() cover the whole frame from its start, whatever
                    // the position was left at.
                    frameData.position(0);
                    // frameBusy acts as a single-slot hand-off: while the server still holds a
                    // frame, new ones are dropped, not queued. Clients are checked a second time
                    // on the server's own lists.
                    if (!mSrv.frameBusy && (!mSrv.mjpegClients.isEmpty() || !mSrv.snapshotSockets.isEmpty())) {
                        mSrv.frameBusy = true;
                        // The send buffer only grows. A 200 KB frame after a 150 KB buffer gets a
                        // new 200 KB direct buffer, while smaller frames reuse it.
                        if (mSrv.sendBuffer == null || mSrv.sendBuffer.capacity() < frameData.capacity()) {
                            mSrv.sendBuffer = ByteBuffer.allocateDirect(frameData.capacity());
                        }
                        // jpegLength records how many bytes of sendBuffer are valid, since the
                        // buffer may be larger than the frame.
                        mSrv.jpegLength = frameData.remaining();
                        UVCCamera.nativeDirectByteBufferCopy(frameData, mSrv.sendBuffer, mSrv.jpegLength);
                        // The copy is finished before the server task is queued, so the task sees
                        // a complete frame.
                        mSrv.executor.execute(mSrv.clientCheckTask);
                    }
                }
                break;
            }
            case MODE_H264_RAW: {
                final UVCCamera camera = service.uvcCamera;
                if (camera == null) break;
                int width = camera.previewWidth;
                int height = camera.previewHeight;
                // Decoding runs only while a picture is needed. With the AVC stream enabled, raw
                // H.264 goes to clients directly, so streaming needs decoding only for MJPEG or
                // snapshot clients or an HEVC stream.
                if (service.previewVisible || service.recorder.isActive() || service.motionDetection.isRunning()
                        || (service.avcStreamEnabled ? service.cameraServer.hasMjpegOrSnapshotClients() || service.cameraServer.needsHevc()
                                      : service.cameraServer.isStreamingNeeded())
                        || !service.frameRequests.isEmpty()) {

                    // When hardwareDecode is false, the software decoder below is used instead.
                    if (service.hardwareDecode) {
                        if (service.avcDecoder == null) {
                            service.avcDecoder = new UvcVideoDecoder("video/avc");
                        }
                        final boolean decoderRunning;
                        // running is read under the decoder's own lock, the same lock that
                        // decodeFrame() takes.
                        synchronized (service.avcDecoder) { decoderRunning = service.avcDecoder.running; }
                        // A decoder that is not yet running is set up with the current preview
                        // size and marked running. This frame is not decoded; the next one is.
                        if (!decoderRunning) {
                            final UvcVideoDecoder decoder = service.avcDecoder;
                            final boolean legacyApi = service.preferences.getBoolean("hw_use_legacy_api", false);
                            final FrameProcessor frameProcessor = service.frameProcessor;
                            decoder.running = true;
                            decoder.codec = null;
                            decoder.format = null;
                            decoder.width = width;
                            decoder.height = height;
                            // Setting "hw_use_legacy_api" to true turns useImageApi off.
                            decoder.useImageApi = !legacyApi;
                            decoder.listener = new WeakReference<>(frameProcessor);
                            // The frame that triggered the setup is not decoded itself.
                            camera.requestFrame();
                        } else {
                            try {
                                synchronized (service.avcDecoder) { service.avcDecoder.decodeFrame(frameData); }
                            } catch (Exception ignored) {
                                // A decode failure releases the hardware decoder and turns
                                // hardwareDecode off, so later frames take the software path.
                                service.avcDecoder.release();
                                service.hardwareDecode = false;
                            }
                        }
                    } else {
                        if (service.softwareDecoder == null) {
                            Decoder decoder = new Decoder();
                            // A handle of 0 marks a decoder that is not yet open; the branch below
                            // opens it on the first frame.
                            decoder.handle = 0L;
                            service.softwareDecoder = decoder;
                        }
                        // Decoding starts from the frame after the one that opened the decoder.
                        if (service.softwareDecoder.handle != 0) {
                            ByteBuffer[] yuv = service.softwareDecoder.decode(frameData, frameData.remaining());
                            if (yuv != null) {
                                final int decodedWidth = service.softwareDecoder.getWidth();
                                final int decodedHeight = service.softwareDecoder.getHeight();
                                // Row strides come from plane sizes, assuming 4:2:0 planes of half
                                // height. At 1280x720, a 921600-byte Y plane gives 1280 and a
                                // 230400-byte U plane gives 230400/360 = 640.
                                int chromaHeight = decodedHeight >> 1;
                                camera.drawYuv(yuv[0], yuv[1], yuv[2],
                                    yuv[0].remaining() / decodedHeight, yuv[1].remaining() / chromaHeight, yuv[2].remaining() / chromaHeight,
                                    1, 1, 1, 0, 0, decodedWidth, decodedHeight, timestamp);
                            }
                        } else {
                            // This frame is skipped, and camera.requestFrame() is called after the
                            // open.
                            service.softwareDecoder.open();
                            camera.requestFrame();
                        }
                    }
                } else {
                    // When nothing needs pictures, both decoders are released and nulled, so the
                    // next need builds them afresh.
                    if (service.avcDecoder != null) { service.avcDecoder.release(); service.avcDecoder = null; }
                    if (service.softwareDecoder != null) { service.softwareDecoder.close(); service.softwareDecoder = null; }
                }

                if (service.avcStreamEnabled && service.cameraServer.needsAvc()) {
                    // The buffer is rewound because decoding may have moved its position, and the
                    // full frame must be forwarded.
                    frameData.position(0);
                    // When the frame carries SPS/PPS, they are passed along with the flag set;
                    // otherwise a null buffer, a length of 0 and false are sent.
                    final ByteBuffer spspps = UVCCamera.nativeExtractSpspps(frameData, frameData.remaining());
                    service.cameraServer.sendAvcFrame(frameData, frameData.remaining(), spspps,
                            spspps != null ? spspps.remaining() : 0, spspps != null,
                            width, height, timestamp);
                }
                break;
            }
            default:
            {
                final UVCCamera camera = service.uvcCamera;
                if (camera == null) break;
                int width = camera.previewWidth;
                int height = camera.previewHeight;
                // The same rule as for H.264, with the roles swapped: with the HEVC stream
                // enabled, decoding serves MJPEG or snapshot clients or an AVC stream.
                if (service.previewVisible || service.recorder.isActive() || service.motionDetection.isRunning()
                        || (service.hevcStreamEnabled ? service.cameraServer.hasMjpegOrSnapshotClients() || service.cameraServer.needsAvc()
                                      : service.cameraServer.isStreamingNeeded())
                        || !service.frameRequests.isEmpty()) {

                    if (service.hevcDecoder == null) {
                        service.hevcDecoder = new UvcVideoDecoder("video/hevc");
                    }
                    final boolean decoderRunning;
                    synchronized (service.hevcDecoder) { decoderRunning = service.hevcDecoder.running; }
                    // The setup matches the H.264 path; HEVC has only a hardware decoder here.
                    if (!decoderRunning) {
                        final UvcVideoDecoder decoder = service.hevcDecoder;
                        final boolean legacyApi = service.preferences.getBoolean("hw_use_legacy_api", false);
                        final FrameProcessor frameProcessor = service.frameProcessor;
                        decoder.running = true;
                        decoder.codec = null;
                        decoder.format = null;
                        decoder.width = width;
                        decoder.height = height;
                        decoder.useImageApi = !legacyApi;
                        decoder.listener = new WeakReference<>(frameProcessor);
                        camera.requestFrame();
                    } else {
                        try {
                            synchronized (service.hevcDecoder) { service.hevcDecoder.decodeFrame(frameData); }
                        } catch (Exception ignored) {
                            // On failure the decoder is released but stays in place, and
                            // hardwareDecode is left as it was.
                            service.hevcDecoder.release();
                        }
                    }
                } else {
                    // When nothing needs pictures, the decoder is released and nulled, so it is
                    // rebuilt when a picture is needed again.
                    if (service.hevcDecoder != null) { service.hevcDecoder.release(); service.hevcDecoder = null; }
                }

                // The raw frame, together with any VPS/SPS/PPS found in it, is forwarded, whether
                // or not it was decoded above.
                if (service.hevcStreamEnabled && service.cameraServer.needsHevc()) {
                    frameData.position(0);
                    final ByteBuffer vpsspspps = UVCCamera.nativeExtractVpsspspps(frameData, frameData.remaining());
                    service.cameraServer.sendHevcFrame(frameData, frameData.remaining(), vpsspspps,
                            vpsspspps != null ? vpsspspps.remaining() : 0, vpsspspps != null,
                            width, height, timestamp);
                }
                break;
            }
        }
    }

    @Override
    public void onStillFrame(ByteBuffer frameData, int width, int height) {
        // Emptiness is checked before the lock is taken, so still frames with no pending request
        // cost no locking; the removal itself happens under the lock.
        if (!service.pendingSnapshots.isEmpty()) {
            synchronized (service.pendingSnapshots) {
                // Each still frame completes exactly one pending snapshot request.
                final PhotoSaver photoSaver = service.pendingSnapshots.remove();
                if (photoSaver.writeFrame(frameData, frameData.remaining())) {
                    // A saver whose scanMedia is set is left out of this batch scan.
                    if (service.mediaScanEnabled && !photoSaver.scanMedia) {
                        if (photoSaver.uri != null) {
                            final UriImageSource imageInfo = new UriImageSource(
                                    service.getApplicationContext(), photoSaver.uri, photoSaver.fileName);
                            service.scanQueue.add(imageInfo);
                        }
                        // Scans are batched: entries gather in scanQueue until no snapshot is
                        // pending, then all of them go into one MediaScanTask and the queue is
                        // cleared.
                        if (service.pendingSnapshots.isEmpty()) {
                            final UriImageSource[] imageInfos = new UriImageSource[service.scanQueue.size()];
                            service.scanQueue.toArray(imageInfos);
                            service.scanQueue.clear();
                            new MediaScanTask(service).execute(imageInfos);
                        }
                    }
                } else {
                    // A failed write still removes its request, so the next still frame goes to
                    // the next saver.
                    service.showMessage(0, service, service.getString(R.string.snapshot_error));
                }
            }
        }
    }
}
