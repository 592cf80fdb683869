package com.gallalio.android.RTMPPublisher;

import com.gallalio.android.NativeHandles;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;

/**
 * Stand-in for the SRT side of libRTMPPublisher.so behind SRTPublisher's natives (a Robolectric
 * shadow). It does not speak the SRT protocol (nor MPEG-TS): nativeStartPublish parses
 * srt://host:port[?query], and a thread sends a start datagram to host:port over UDP until the
 * receiver echoes it (5 tries, 1 s apart). Framing, one datagram per chunk, all numbers big-endian:
 * <pre>
 *   byte 0      kind: 'S' start (body = the URL's query), 'V' video access unit (Annex-B),
 *               'C' video access unit the app flagged as config / key frame, 'A' audio (ADTS),
 *               'E' end of stream
 *   bytes 1-8   timestamp in µs
 *   bytes 9-12  length of the whole packet
 *   bytes 13-16 offset of this chunk in the packet
 *   bytes 17-   at most 1316 bytes of the packet
 * </pre>
 * The far side is LocalIngestServer; the states reported are PushConnection's (a send fails e.g.
 * when the port became unreachable).
 */
@Implements(value = SRTPublisher.class, isInAndroidSdk = false)
public class ShadowSRTPublisher {
    static final int CHUNK = 1316;
    static final NativeHandles<Publisher> PUBLISHERS = new NativeHandles<>();

    static final class Publisher extends PushConnection {
        DatagramSocket socket;
        boolean connected;

        void connect(int mine, DatagramSocket s, String query) {
            byte[] ack = new byte[CHUNK + 17];
            for (int i = 0; i < 5; i++) {
                try {
                    send(s, 'S', 0, query.getBytes());
                    s.setSoTimeout(1000);
                    DatagramPacket reply = new DatagramPacket(ack, ack.length);
                    s.receive(reply);
                    if (ack[0] != 'S') continue;
                    synchronized (this) {
                        if (mine != session) return;
                        connected = true;
                    }
                    report(0, "connected to " + s.getRemoteSocketAddress());
                    return;
                } catch (IOException e) {
                    if (s.isClosed()) return;
                }
            }
            connectFailed(mine, "connect failed: " + s.getRemoteSocketAddress());
        }

        void packet(char kind, ByteBuffer buf, int len, long timestampUs) {
            trySend(() -> {
                if (connected) send(socket, kind, timestampUs, FlvMuxer.bytes(buf, len));
            });
        }

        static void send(DatagramSocket s, char kind, long timestampUs, byte[] data) throws IOException {
            int offset = 0;
            do {
                int n = Math.min(CHUNK, data.length - offset);
                ByteBuffer d = ByteBuffer.allocate(17 + n);
                d.put((byte) kind).putLong(timestampUs).putInt(data.length).putInt(offset).put(data, offset, n);
                s.send(new DatagramPacket(d.array(), d.position()));
                offset += n;
            } while (offset < data.length);
        }

        /** Ends the stream ('E' if it was connected) and closes the socket. */
        @Override
        synchronized void close() {
            running = false;
            if (socket == null) return;
            try {
                if (connected) send(socket, 'E', 0, new byte[0]);
            } catch (IOException ignored) {
            }
            socket.close();
            socket = null;
            connected = false;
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
    protected static void nativeSetErrorCallback(long handle, IErrorCallback cb) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null) p.callback = cb;
    }

    @Implementation
    protected static boolean nativeStartPublish(long handle, String url, int videoBitrate, int videoWidth, int videoHeight, int audioSampleRate, int audioChannels) {
        Publisher p = PUBLISHERS.get(handle);
        if (p == null || url == null) return false;
        URI uri;
        DatagramSocket s;
        try {
            uri = URI.create(url.trim());
            if (!"srt".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getPort() <= 0) return false;
            s = new DatagramSocket();
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        int mine;
        synchronized (p) {
            mine = p.begin();
            p.socket = s;
        }
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        PushConnection.connectOn("SRTPublisher-" + handle, () -> p.connect(mine, s, query));
        return true;
    }

    @Implementation
    protected static boolean nativeIsRunning(long handle) {
        Publisher p = PUBLISHERS.get(handle);
        return p != null && p.running;
    }

    @Implementation
    protected static void nativeSendAdtsPacket(long handle, ByteBuffer buf, int len, long timestamp) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null) p.packet('A', buf, len, timestamp);
    }

    @Implementation
    protected static void nativeSendH26XPacket(long handle, ByteBuffer buf, int len, boolean isCfg, long timestamp) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null) p.packet(isCfg ? 'C' : 'V', buf, len, timestamp);
    }

    @Implementation
    protected static void nativeStopPublish(long handle) {
        Publisher p = PUBLISHERS.get(handle);
        if (p != null) p.stop();
    }
}
