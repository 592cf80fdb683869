/*
 * Routes each encoded video frame to the camera server according to the kind fixed at
 * construction. Kind 0 goes to the AVC sender and kind 1 to the HEVC sender, each with its
 * arguments unchanged. Any other kind sends AV1 packets to the FLV publisher and to every RTMP
 * publisher, each only when its format value is 2.
 */
package app.ui;

import com.gallalio.android.RTMPPublisher.RTMPPublisher;

import java.nio.ByteBuffer;

public final class FrameDispatcher {
    public final int kind;
    public final CameraServer server;

    public FrameDispatcher(CameraServer server, int kind) {
        this.kind = kind;
        this.server = server;
    }

    /**
     * csd holds csdLength bytes of codec configuration. Only the default branch rejects a null
     * buffer or a length of 0 or less; the first two pass them on as given.
     */
    public final void dispatchFrame(ByteBuffer data, int length, ByteBuffer csd, int csdLength,
                                    boolean keyFrame, int surfaceWidth, int surfaceHeight,
                                    long timestampUs) {
        switch (kind) {
            case 0:
                server.sendAvcFrame(
                        data,
                        length,
                        csd,
                        csdLength,
                        keyFrame,
                        surfaceWidth,
                        surfaceHeight,
                        timestampUs);
                return;

            case 1:
                server.sendHevcFrame(
                        data,
                        length,
                        csd,
                        csdLength,
                        keyFrame,
                        surfaceWidth,
                        surfaceHeight,
                        timestampUs);
                return;

            default:
                if (data == null) return;
                if (length <= 0) return;

                CameraServer server = this.server;
                // The FLV check and the RTMP check are independent, so one frame can go to both.
                if (server.flvFormat == 2) {
                    if (!server.flvClients.isEmpty()) {
                        // Metadata is set only on key frames and before the packet, so each key
                        // frame carries fresh codec parameters. Non-key frames are sent without
                        // it.
                        if (keyFrame) {
                            server.flvPublisher.setAv1Metadata(
                                    csd,
                                    csdLength,
                                    surfaceWidth,
                                    surfaceHeight,
                                    server.videoWidth,
                                    server.videoHeight);
                        }

                        server.flvPublisher.sendAv1Packet(data, length, timestampUs, keyFrame);
                    } else {
                        // With no FLV clients, every frame resets the publisher instead of being
                        // sent.
                        server.flvPublisher.reset();
                    }
                }

                if (server.rtmpFormat == 2 && server.hasRtmpPublisherConnected()) {
                    // Every publisher gets the same buffer and metadata in turn on the calling
                    // thread.
                    for (RTMPPublisher publisher : server.rtmpPublishers) {
                        if (keyFrame) {
                            publisher.setAv1Metadata(csd, csdLength, surfaceWidth,
                                    surfaceHeight, server.videoWidth, server.videoHeight);
                        }

                        publisher.sendAv1Packet(data, length, timestampUs, keyFrame);
                    }
                }
        }
    }
}
