package com.gallalio.android.RTMPPublisher;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands for the far-side ingest server (the RTMP / SRT server a live push goes to) in tests and
 * the start: on 127.0.0.1:port it accepts the stand-in RTMP publishers on TCP (a plain FLV byte
 * stream, see ShadowRTMPPublisher) and the stand-in SRT publishers on UDP (the datagram framing in
 * ShadowSRTPublisher, whose start datagram it echoes), parses what arrives and counts the
 * publishers, the sequence headers and the key frames.
 */
public final class LocalIngestServer implements Closeable {
    public final AtomicInteger publishers = new AtomicInteger(), sequenceHeaders = new AtomicInteger(),
            keyFrames = new AtomicInteger();
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();

    /** Listens on 127.0.0.1:port, TCP and UDP (port 0: a free port, see getPort). */
    public LocalIngestServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(port, 10, loopback);
        udp = new DatagramSocket(tcp.getLocalPort(), loopback);
        start(this::acceptLoop);
        start(this::datagramLoop);
    }

    public int getPort() {
        return tcp.getLocalPort();
    }

    /** Stops listening and drops the publishers' connections. */
    @Override
    public void close() {
        try {
            tcp.close();
            for (Socket s : connections) s.close();
        } catch (IOException ignored) {
        }
        udp.close();
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "LocalIngestServer");
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket s = tcp.accept();
                connections.add(s);
                start(() -> readFlv(s));
            }
        } catch (IOException ignored) {
        }
    }

    /** FLV header, then tags until the stream ends or a PreviousTagSize does not match. */
    private void readFlv(Socket s) {
        try (Socket socket = s; DataInputStream in = new DataInputStream(socket.getInputStream())) {
            byte[] header = new byte[13];
            in.readFully(header);
            if (header[0] != 'F' || header[1] != 'L' || header[2] != 'V') return;
            publishers.incrementAndGet();
            while (true) {
                int type = in.readUnsignedByte();
                int size = in.readUnsignedShort() << 8 | in.readUnsignedByte();
                in.skipBytes(7);
                byte[] body = new byte[size];
                in.readFully(body);
                if (in.readInt() != size + 11) return;
                if (type == 8 && body[1] == 0) sequenceHeaders.incrementAndGet();
                else if (type == 9) {
                    boolean ex = (body[0] & 0x80) != 0;
                    if (ex ? (body[0] & 0x0f) == 0 : body[1] == 0) sequenceHeaders.incrementAndGet();
                    else if ((body[0] >> 4 & 7) == 1) keyFrames.incrementAndGet();
                }
            }
        } catch (IOException ignored) {
        }
    }

    private void datagramLoop() {
        byte[] buf = new byte[ShadowSRTPublisher.CHUNK + 17];
        int received = 0;
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                ByteBuffer d = ByteBuffer.wrap(buf, 0, p.getLength());
                char kind = (char) d.get();
                d.getLong();
                int total = d.getInt(), offset = d.getInt();
                if (kind == 'S') {
                    publishers.incrementAndGet();
                    udp.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
                    continue;
                }
                received = offset == 0 ? d.remaining() : received + d.remaining();
                if (kind == 'C' && received >= total) keyFrames.incrementAndGet();
            }
        } catch (IOException ignored) {
        }
    }
}
