package app.net;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Multicast-DNS responder that answers for the server's ".local" host name
 * (CameraServer.getHostName) on one local address; created by HostResolveTask as
 * CameraServer.streamer and shut down by StreamTask kind 0 when the server stops. What it
 * advertises is the host's A record: it is announced at start, sent in answer to A / ANY queries
 * for the name, and withdrawn (TTL 0) by unregisterAllServices.
 */
public final class MdnsResponder implements Closeable {
    private static final String GROUP = "224.0.0.251";
    private static final int PORT = 5353;
    private static final int TTL = 120;

    private final String hostName;
    private final Inet4Address address;
    private final MulticastSocket socket;
    private final InetSocketAddress group;
    private volatile boolean announced;

    /** Joins the mDNS group on address's interface, announces hostName -> address and starts
     *  answering queries on a daemon thread. */
    public MdnsResponder(String hostName, Inet4Address address) throws IOException {
        this.hostName = hostName.endsWith(".") ? hostName.substring(0, hostName.length() - 1) : hostName;
        this.address = address;
        this.group = new InetSocketAddress(InetAddress.getByName(GROUP), PORT);
        final NetworkInterface nif = NetworkInterface.getByInetAddress(address);
        socket = new MulticastSocket(PORT);
        try {
            if (nif != null) {
                socket.setNetworkInterface(nif);
            }
            socket.joinGroup(group, nif);
            socket.setTimeToLive(255);
            send(TTL, 0, null, group);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        announced = true;
        final Thread thread = new Thread(this::receiveLoop, "MdnsResponder");
        thread.setDaemon(true);
        thread.start();
    }

    private void receiveLoop() {
        final byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            final DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
                handleQuery(ByteBuffer.wrap(buf, 0, packet.getLength()), (InetSocketAddress) packet.getSocketAddress());
            } catch (IOException e) {
                // closed, or one bad packet
            } catch (RuntimeException e) {
                // malformed packet
            }
        }
    }

    /** Answers a query that asks for our name's A record (or ANY). */
    private void handleQuery(ByteBuffer in, InetSocketAddress from) throws IOException {
        if (!announced) return;
        final int id = in.getShort() & 0xffff;
        final int flags = in.getShort() & 0xffff;
        final int questions = in.getShort() & 0xffff;
        in.position(12);
        if ((flags & 0x8000) != 0) return;
        for (int i = 0; i < questions; i++) {
            final String name = readName(in);
            final int type = in.getShort() & 0xffff;
            final int qclass = in.getShort() & 0xffff;
            if ((type == 1 || type == 255) && name.equalsIgnoreCase(hostName)) {
                // Legacy resolvers (source port not 5353) get a unicast reply echoing id and
                // question; unicast-response (QU) questions get a unicast reply too.
                final boolean legacy = from.getPort() != PORT;
                send(legacy ? 10 : TTL, legacy ? id : 0, legacy ? name : null,
                        legacy || (qclass & 0x8000) != 0 ? from : group);
                return;
            }
        }
    }

    /** Sends a response carrying our A record with ttl (0 = goodbye), optionally echoing a question. */
    private void send(int ttl, int id, String question, InetSocketAddress to) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(64);
        writeShort(out, id);
        writeShort(out, 0x8400);
        writeShort(out, question != null ? 1 : 0);
        writeShort(out, 1);
        writeShort(out, 0);
        writeShort(out, 0);
        if (question != null) {
            writeName(out, question);
            writeShort(out, 1);
            writeShort(out, 1);
        }
        writeName(out, hostName);
        writeShort(out, 1);
        // cache-flush bit: this is the only record for the name
        writeShort(out, question != null ? 1 : 0x8001);
        writeShort(out, ttl >>> 16);
        writeShort(out, ttl & 0xffff);
        writeShort(out, 4);
        out.write(address.getAddress());
        final byte[] data = out.toByteArray();
        socket.send(new DatagramPacket(data, data.length, to));
    }

    private static String readName(ByteBuffer in) {
        final StringBuilder name = new StringBuilder();
        int resume = -1;
        int len;
        while ((len = in.get() & 0xff) != 0) {
            if ((len & 0xc0) == 0xc0) {
                final int offset = ((len & 0x3f) << 8) | (in.get() & 0xff);
                if (resume < 0) resume = in.position();
                in.position(offset);
                continue;
            }
            final byte[] label = new byte[len];
            in.get(label);
            if (name.length() > 0) name.append('.');
            name.append(new String(label, java.nio.charset.StandardCharsets.UTF_8));
        }
        if (resume >= 0) in.position(resume);
        return name.toString();
    }

    private static void writeName(ByteArrayOutputStream out, String name) {
        for (String label : name.toLowerCase(Locale.US).split("\\.")) {
            final byte[] bytes = label.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value >>> 8);
        out.write(value);
    }

    /** Withdraws every advertised service (sends goodbye records). */
    public void unregisterAllServices() {
        if (!announced) return;
        announced = false;
        try {
            send(0, 0, null, group);
        } catch (IOException e) {
            // the network is gone: the records expire on their own
        }
    }

    /** Stops answering and closes the multicast socket. */
    @Override
    public void close() throws IOException {
        announced = false;
        try {
            socket.leaveGroup(group, NetworkInterface.getByInetAddress(address));
        } finally {
            socket.close();
        }
    }
}
