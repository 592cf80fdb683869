/*
 * Runs one camera-server job, chosen by kind, on whichever thread executes it. The jobs are
 * shutting down multicast DNS, clearing and broadcasting the prepared flag, and toggling motion
 * detection. Others push the current JPEG to MJPEG and snapshot clients, re-check which encoders
 * and audio capture are needed, or dismiss a dialog. Branches that need the service read it
 * through the server's weak reference and stop when it is gone.
 */
package app.ui;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamera.USBCameraService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

public final class StreamTask implements Runnable {
    /**
     * 0 to 4 pick specific jobs; any other value dismisses the server's dialog.
     */
    public final int kind;
    public final CameraServer server;

    public StreamTask(CameraServer server, int kind) {
        this.kind = kind;
        this.server = server;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Shuts the multicast-DNS responder down; an IOException on close is dropped so the
            // task never throws.
            case 0: {
                CameraServer server = this.server;
                try {
                    if (server.jmdns != null) {
                        server.jmdns.unregisterAllServices();
                        server.jmdns.close();
                    }
                } catch (IOException ignored) {
                }

                return;
            }

            case 1: {
                // The flag is read back after being cleared, so the broadcast carries false unless
                // another thread set it in between.
                server.prepared = false;

                ServiceHolder holder = (ServiceHolder) CameraUtils.getReferent(server.serviceRef);
                // With the service gone, the flag stays cleared but no broadcast is sent.
                if (holder == null) {
                    return;
                }

                boolean prepared = server.prepared;
                USBCameraService service = (USBCameraService) holder;
                service.postCameraTask(new com.github.clans.fab.StatusBroadcastTask(2, service, prepared));
                return;
            }

            case 2: {
                ServiceHolder holder = (ServiceHolder) CameraUtils.getReferent(server.serviceRef);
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
                    CameraServer server = this.server;
                    // jpegLength is the byte length of the JPEG in sendBuffer. Zero or less
                    // means no frame, so nothing is sent and queued snapshot sockets stay queued;
                    // the finally block still clears frameBusy.
                    if (server.jpegLength <= 0) return;

                    // Reused as the list of MJPEG clients whose write failed for this frame.
                    server.pendingClients.clear();
                    for (PeerEndpoint client : server.mjpegClients) {
                        Socket socket = client.socket;
                        try {
                            OutputStream outputStream = socket.getOutputStream();
                            // One part of the multipart stream: boundary, content type, length and
                            // a blank line, then the JPEG and a trailing blank line. For a
                            // 5000-byte frame the length line reads Content-Length: 5000.
                            String header =
                                    "--" + "BoundaryString" + "\r\n" +
                                            "Content-type: " + "image/jpeg" + "\r\n" +
                                            "Content-Length: " + this.server.jpegLength + "\r\n"
                                            + "\r\n";
                            outputStream.write(header.getBytes());
                            WritableByteChannel channel = Channels.newChannel(outputStream);
                            ((Buffer) this.server.sendBuffer).position(0);
                            ((Buffer) this.server.sendBuffer).limit(this.server.jpegLength);
                            channel.write(this.server.sendBuffer);
                            outputStream.write("\r\n\r\n".getBytes());
                        } catch (IOException ignored) {
                            // Failed clients are removed after the loop rather than inside it, so
                            // the list is not changed while it is being iterated.
                            this.server.pendingClients.add(client);
                        }
                    }

                    if (!server.pendingClients.isEmpty()) {
                        this.server.mjpegClients.removeAll(this.server.pendingClients);
                        // Runs only when at least one client was dropped.
                        this.server.scheduleUpdate();
                    }

                    // Each snapshot socket gets exactly one frame with a full header and is then
                    // closed. A socket that fails is logged and closed, and the clear below drops
                    // it.
                    for (Socket socket : this.server.snapshotSockets) {
                        try {
                            OutputStream outputStream = socket.getOutputStream();
                            outputStream.write(CameraServer
                                    .buildHeader(this.server.jpegLength, "image/jpeg").getBytes());
                            WritableByteChannel channel = Channels.newChannel(outputStream);
                            ((Buffer) this.server.sendBuffer).position(0);
                            ((Buffer) this.server.sendBuffer).limit(this.server.jpegLength);
                            channel.write(this.server.sendBuffer);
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

                    // Cleared even after failures, so each snapshot socket is answered at most
                    // once.
                    this.server.snapshotSockets.clear();
                } catch (Exception ignored) {
                } finally {
                    this.server.frameBusy = false;
                }

                return;
            }

            // Re-evaluates outputs after clients change, in this order: reset the encoder
            // counters, update audio capture and the camera's MJPEG output, then stop unused
            // encoders.
            case 4: {
                CameraServer server = this.server;
                server.avcEncoder.counter = 10;
                server.h264Encoder.count = 10;
                server.hevcEncoder.counter = 10;
                server.av1Encoder.counter = 10;

                ServiceHolder holder = (ServiceHolder) CameraUtils.getReferent(server.serviceRef);
                if (holder != null) {
                    USBCameraService service = (USBCameraService) holder;
                    service.sendStatusBroadcast(4);

                    CameraServer currentServer = service.cameraServer;
                    // Audio capture runs while any output or Opus client is active and is released
                    // otherwise.
                    if (currentServer.hasActiveOutputs() || !currentServer.opusClients.isEmpty()) {
                        service.startAudioCapture();
                    } else {
                        service.releaseAudioCapture();
                    }

                    UVCCamera uvcCamera = service.uvcCamera;
                    if (uvcCamera != null)
                        uvcCamera.setEnableMJPGOutput(service.cameraServer.isStreamingNeeded() && service.streamingFlag);
                }

                // These steps use this task's server rather than service.cameraServer, and they
                // still run when the service is gone.
                if (!server.hasActiveOutputs()) server.aacEncoder.release();
                if (!server.needsAvc()) server.stopAvcEncoder();
                if (!server.needsHevc()) server.stopHevcEncoder();
                boolean closeOpus = server.opusClients.isEmpty();
                // A handle of 0 is taken as no encoder, so releaseEncoder is called only on a live
                // one.
                if (closeOpus && server.audioCodec.handle != 0L)
                    server.audioCodec.releaseEncoder();
                return;
            }

            default:
                this.server.dismissDialog();
        }
    }
}
