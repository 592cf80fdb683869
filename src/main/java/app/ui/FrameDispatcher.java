package app.ui;

import com.gallalio.android.RTMPPublisher.RTMPPublisher;

import java.nio.ByteBuffer;

/**
 * kind 0 forwards AVC frames and kind 1 HEVC frames; any other kind feeds the FLV and RTMP
 * publishers.
 */
public final class FrameDispatcher {
    public final int kind;
    public final CameraServer stream;

    public FrameDispatcher(CameraServer stream, int kind) {
        this.kind = kind;
        this.stream = stream;
    }

    public final void dispatchFrame(ByteBuffer data, int length, ByteBuffer csd, int csdLength,
                                    boolean keyFrame, int surfaceWidth, int surfaceHeight,
                                    long timestampUs) {
        switch (kind) {
            case 0:
                stream.sendAvcFrame(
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
                stream.sendHevcFrame(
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
                // Null or empty frames are dropped before any publisher sees them.
                if (data == null) return;
                if (length <= 0) return;

                CameraServer stream = this.stream;
                if (stream.flvFormat == 2) {
                    if (!stream.flvClients.isEmpty()) {
                        // Config is re-sent before every key frame, so a client that joins
                        // mid-stream gets it before the next frame it can decode.
                        if (keyFrame) {
                            stream.flvPublisher.setAv1Metadata(
                                    csd,
                                    csdLength,
                                    surfaceWidth,
                                    surfaceHeight,
                                    stream.videoWidth,
                                    stream.videoHeight);
                        }

                        stream.flvPublisher.sendAv1Packet(data, length, timestampUs, keyFrame);
                    } else {
                        // With no FLV clients the publisher is reset, so the next client starts
                        // from a fresh state.
                        stream.flvPublisher.reset();
                    }
                }

                if (stream.rtmpFormat == 2 && stream.hasRtmpPublisherConnected()) {
                    // Every connected publisher gets the same frame, with config before key
                    // frames.
                    for (RTMPPublisher publisher : stream.rtmpPublishers) {
                        if (keyFrame) {
                            publisher.setAv1Metadata(csd, csdLength, surfaceWidth,
                                    surfaceHeight, stream.videoWidth, stream.videoHeight);
                        }

                        publisher.sendAv1Packet(data, length, timestampUs, keyFrame);
                    }
                }
        }
    }
}
