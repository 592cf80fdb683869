package app.ui;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamera.USBCameraService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

/**
 * Runs one of several jobs against the same CameraServer, chosen by kind when the task is built.
 */
public final class StreamTask implements Runnable {
    public final int kind;
    public final CameraServer stream;

    public StreamTask(CameraServer stream, int kind) {
        this.kind = kind;
        this.stream = stream;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Shuts the multicast-DNS responder down; an IOException on close is dropped so the
            // task never throws.
            case 0: {
                CameraServer stream = this.stream;
                try {
                    if (stream.jmdns != null) {
                        stream.jmdns.unregisterAllServices();
                        stream.jmdns.close();
                    }
                } catch (IOException ignored) {
                }

                return;
            }

            case 1: {
                // Cleared before the service lookup, so the flag stays cleared even when the
                // service is gone.
                stream.prepared = false;

                // The service is held weakly; once it has been collected there is nothing to
                // notify and the job ends.
                ServiceHolder holder = (ServiceHolder) CameraUtils.getReferent(stream.serviceRef);
                if (holder == null) {
                    return;
                }

                boolean prepared = stream.prepared;
                USBCameraService service = (USBCameraService) holder;
                service.postCameraTask(new com.github.clans.fab.StatusBroadcastTask(2, service, prepared));
                return;
            }

            case 2: {
                ServiceHolder holder = (ServiceHolder) CameraUtils.getReferent(stream.serviceRef);
                if (holder == null) {
                    return;
                }

                USBCameraService service = (USBCameraService) holder;
                // HTTP /toggle_motion: toggles motion detection only when a camera is open and no
                // delayed start is pending, stopping it when it runs and starting it otherwise.
                if (!service.motionPending && service.isCameraOpened()) {
                    service.motionPending = false;
                    if (service.motionDetection.isRunning()) service.stopMotionDetection();
                    else service.startMotionDetection();
                }

                return;
            }

            case 3: {
                // Push the current JPEG frame to the MJPEG clients and to the one-shot snapshot sockets.
                try {
                    CameraServer stream = this.stream;
                    // jpegLength is the byte length of the JPEG in sendBuffer. Zero or less
                    // means no frame, so nothing is sent and queued snapshot sockets stay queued;
                    // the finally block still clears frameBusy.
                    if (stream.jpegLength <= 0) return;

                    // Reused on each pass to collect the clients whose write failed.
                    stream.pendingClients.clear();
                    for (PeerEndpoint client : stream.mjpegClients) {
                        Socket socket = client.socket;
                        try {
                            OutputStream outputStream = socket.getOutputStream();
                            // Multipart part header; Content-Length is the frame size, e.g. a
                            // 48000-byte frame gives "Content-Length: 48000".
                            String header =
                                    "--" + "BoundaryString" + "\r\n" +
                                            "Content-type: " + "image/jpeg" + "\r\n" +
                                            "Content-Length: " + this.stream.jpegLength + "\r\n"
                                            + "\r\n";
                            outputStream.write(header.getBytes());
                            WritableByteChannel channel = Channels.newChannel(outputStream);
                            ((Buffer) this.stream.sendBuffer).position(0);
                            ((Buffer) this.stream.sendBuffer).limit(this.stream.jpegLength);
                            channel.write(this.stream.sendBuffer);
                            outputStream.write("\r\n\r\n".getBytes());
                        } catch (IOException ignored) {
                            // Failed clients are removed after the loop, so mjpegClients is never
                            // modified while it is being iterated.
                            this.stream.pendingClients.add(client);
                        }
                    }

                    if (!stream.pendingClients.isEmpty()) {
                        this.stream.mjpegClients.removeAll(this.stream.pendingClients);
                        this.stream.scheduleUpdate();
                    }

                    // Each snapshot socket gets exactly one frame with a full header and is then
                    // closed. A socket that fails is logged and closed, and the clear below drops
                    // it.
                    for (Socket socket : this.stream.snapshotSockets) {
                        try {
                            OutputStream outputStream = socket.getOutputStream();
                            outputStream.write(CameraServer
                                    .buildHeader(this.stream.jpegLength, "image/jpeg").getBytes());
                            WritableByteChannel channel = Channels.newChannel(outputStream);
                            ((Buffer) this.stream.sendBuffer).position(0);
                            ((Buffer) this.stream.sendBuffer).limit(this.stream.jpegLength);
                            channel.write(this.stream.sendBuffer);
                            outputStream.flush();
                            outputStream.close();
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }

                    this.stream.snapshotSockets.clear();
                } catch (Exception ignored) {
                } finally {
                    // Runs on every exit, including the early return and swallowed exceptions.
                    this.stream.frameBusy = false;
                }

                return;
            }

            case 4: {
                CameraServer stream = this.stream;
                stream.avcEncoder.counter = 10;
                stream.h264Encoder.count = 10;
                stream.hevcEncoder.counter = 10;
                stream.av1Encoder.counter = 10;

                ServiceHolder holder = (ServiceHolder) CameraUtils.getReferent(stream.serviceRef);
                if (holder != null) {
                    USBCameraService service = (USBCameraService) holder;
                    service.sendStatusBroadcast(4);

                    CameraServer server = service.cameraServer;
                    // Audio capture runs only while some output or Opus client needs it.
                    if (server.hasActiveOutputs() || !server.opusClients.isEmpty()) {
                        service.startAudioCapture();
                    } else {
                        service.releaseAudioCapture();
                    }

                    UVCCamera uvcCamera = service.uvcCamera;
                    if (uvcCamera != null)
                        uvcCamera.setEnableMJPGOutput(service.cameraServer.isStreamingNeeded() && service.streamingFlag);
                }

                // Each encoder that no current output needs is released; the Opus encoder is
                // released only when its handle is non-zero.
                if (!stream.hasActiveOutputs()) stream.aacEncoder.release();
                if (!stream.needsAvc()) stream.stopAvcEncoder();
                if (!stream.needsHevc()) stream.stopHevcEncoder();
                boolean closeOpus = stream.opusClients.isEmpty();
                if (closeOpus && stream.audioCodec.handle != 0L)
                    stream.audioCodec.releaseEncoder();
                return;
            }

            default:
                this.stream.dismissDialog();
        }
    }
}
