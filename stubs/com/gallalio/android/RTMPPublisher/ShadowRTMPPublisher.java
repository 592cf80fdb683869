package com.gallalio.android.RTMPPublisher;

import com.gallalio.android.NativeHandles;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;

/**
 * Stand-in for the RTMP side of libRTMPPublisher.so behind RTMPPublisher's natives (a Robolectric
 * shadow), plus its two public helpers nativeMicroTime and nativeAnnexToAVCC. It does not speak the
 * RTMP protocol: nativeStartPublish parses rtmp://host[:port]/app/key (port 1935 by default),
 * connects a TCP socket to host:port on a thread (up to maxRetries attempts, one second apart) and
 * then writes a plain FLV byte stream: the FLV header, then every tag FlvMuxer builds (the stored
 * onMetaData / sequence headers first if they were set before the connection came up). The far
 * side is LocalIngestServer; the states reported are PushConnection's.
 */
@Implements(value = RTMPPublisher.class, isInAndroidSdk = false)
public class ShadowRTMPPublisher {
    static final NativeHandles<Publisher> PUBLISHERS = new NativeHandles<>();

    static final class Publisher extends PushConnection {
        final FlvMuxer muxer = new FlvMuxer();
        Socket socket;
        OutputStream out;

        void connect(int mine, String host, int port, int attempts) {
            for (int i = 0; i < Math.max(1, attempts); i++) {
                Socket s = new Socket();
                try {
                    if (i > 0) Thread.sleep(1000);
                    synchronized (this) {
                        if (mine != session) return;
                        socket = s;
                    }
                    s.connect(new InetSocketAddress(host, port), 5000);
                    synchronized (this) {
                        if (mine != session) return;
                        out = s.getOutputStream();
                        out.write(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
                        for (ByteBuffer tag : new ByteBuffer[]{muxer.meta, muxer.videoHeader, muxer.audioHeader}) write(tag);
                    }
                    report(0, "connected to " + host + ":" + port);
                    return;
                } catch (IOException | InterruptedException e) {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            connectFailed(mine, "connect failed: " + host + ":" + port);
        }

        synchronized void write(ByteBuffer tag) throws IOException {
            if (out != null && tag != null) out.write(FlvMuxer.bytes(tag, tag.limit()));
        }

        /** Writes one tag if connected. */
        void send(ByteBuffer tag) {
            trySend(() -> write(tag));
        }

        @Override
        synchronized void close() {
            running = false;
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
            out = null;
        }
    }

    @Implementation
    protected static long nativeCreate() {
        return PUBLISHERS.add(new Publisher());
    }

    @Implementation
    protected static void nativeDestroy(long handle) {
        nativeStopPublish(handle);
        PUBLISHERS.remove(handle);
    }

    @Implementation
    protected static void nativeSetErrorCallback(long handle, IErrorCallback errorCallback) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null) p.callback = errorCallback;
    }

    @Implementation
    protected static boolean nativeStartPublish(long handle, String publishUrl, int maxRetries) {
        Publisher p = PUBLISHERS.get(handle);
        if (p == null || publishUrl == null) return false;
        URI uri;
        try {
            uri = URI.create(publishUrl.trim());
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (!"rtmp".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) return false;
        String host = uri.getHost();
        int port = uri.getPort() > 0 ? uri.getPort() : 1935;
        int mine;
        synchronized (p) {
            mine = p.begin();
            p.muxer.meta = p.muxer.videoHeader = p.muxer.audioHeader = null;
        }
        PushConnection.connectOn("RTMPPublisher-" + handle, () -> p.connect(mine, host, port, maxRetries));
        return true;
    }

    @Implementation
    protected static void nativeStopPublish(long handle) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null) p.stop();
    }

    @Implementation
    protected static boolean nativeIsRunning(long handle) {
        Publisher p = PUBLISHERS.get(handle);
        return p != null && p.running;
    }

    @Implementation
    protected static void nativeSendMetaPacket(long handle, int videoWidth, int videoHeight, int audioSampleRate, int audioChannels, int codec) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null) p.send(p.muxer.setMeta(videoWidth, videoHeight, audioSampleRate, audioChannels, codec));
    }

    @Implementation
    protected static void nativeSendH264Header(long handle, ByteBuffer header, int length) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null) p.send(p.muxer.setVideoHeader(header, length));
    }

    @Implementation
    protected static void nativeSendHEVCHeader(long handle, ByteBuffer header, int length) {
        nativeSendH264Header(handle, header, length);
    }

    @Implementation
    protected static void nativeSendAV1Header(long handle, ByteBuffer header, int length) {
        nativeSendH264Header(handle, header, length);
    }

    @Implementation
    protected static void nativeSendAACHeader(long handle, int audioSampleRate, int audioChannels) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null) p.send(p.muxer.setAacHeader(audioSampleRate, audioChannels));
    }

    @Implementation
    protected static void nativeSendH264AVCCPacket(long handle, ByteBuffer frame, int length, boolean isKeyFrame, long timeStampUs) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null && p.running) synchronized (p) {
            p.send(p.muxer.video(frame, length, isKeyFrame, timeStampUs));
        }
    }

    @Implementation
    protected static void nativeSendHEVCHVCCPacket(long handle, ByteBuffer frame, int length, boolean isKeyFrame, long timeStampUs) {
        nativeSendH264AVCCPacket(handle, frame, length, isKeyFrame, timeStampUs);
    }

    @Implementation
    protected static void nativeSendAV1Packet(long handle, ByteBuffer frame, int length, boolean isKeyFrame, long timeStampUs) {
        nativeSendH264AVCCPacket(handle, frame, length, isKeyFrame, timeStampUs);
    }

    @Implementation
    protected static void nativeSendAdtsPacket(long handle, ByteBuffer frame, int length, long timeStampUs) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null && p.running) synchronized (p) {
            p.send(p.muxer.audio(frame, length, timeStampUs));
        }
    }

    /** Monotonic µs, the clock of the encoders' presentation times. */
    @Implementation
    protected static long nativeMicroTime() {
        return System.nanoTime() / 1000;
    }

    @Implementation
    protected static int nativeAnnexToAVCC(ByteBuffer rawH264Data, int rawH264DataLength, ByteBuffer outputBuffer) {
        return FlvMuxer.annexToAvcc(rawH264Data, rawH264DataLength, outputBuffer);
    }
}
