package app.net;

import android.content.Context;

import app.ui.CameraServer;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * Runs on CameraServer.ioExecutor when the server starts on a network: on the local address
 * (ipVersion 4 = IPv4) the server found, starts the multicast-DNS responder that answers for
 * CameraServer.getHostName(context) and stores it in server.streamer (closed by StreamTask kind 0).
 */
public final class HostResolveTask implements Runnable {
    public final CameraServer server;
    public final String address;
    public final Context context;
    public final int ipVersion;

    public HostResolveTask(CameraServer server, String address, Context context, int ipVersion) {
        this.server = server;
        this.address = address;
        this.context = context;
        this.ipVersion = ipVersion;
    }

    @Override
    public final void run() {
        // A responder of an earlier network (the receiver re-runs setupPortMapping) is replaced.
        final MdnsResponder previous = server.streamer;
        server.streamer = null;
        if (previous != null) {
            previous.unregisterAllServices();
            try {
                previous.close();
            } catch (IOException ignored) {
            }
        }
        if (!server.running) return;
        try {
            final InetAddress inetAddress = InetAddress.getByName(address);
            // The responder answers A records only.
            if (!(inetAddress instanceof Inet4Address)) return;
            server.streamer = new MdnsResponder(CameraServer.getHostName(context), (Inet4Address) inetAddress);
        } catch (IOException e) {
            // No multicast on this network: the host name is not announced, the server still runs.
        }
        server.scheduleUpdate();
    }
}
