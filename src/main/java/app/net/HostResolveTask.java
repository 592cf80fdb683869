package app.net;

import android.content.Context;

import app.ui.CameraServer;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;

/**
 * Runs on CameraServer.ioExecutor when the server starts on a network: on the local address
 * (ipVersion 4 = IPv4) the server found, starts the multicast-DNS responder (JmDNS) that answers
 * for CameraServer.getHostName(context) and stores it in server.jmdns (closed by StreamTask kind 0,
 * which the server's stop queues behind this task on the same executor).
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
        final JmDNS previous = server.jmdns;
        server.jmdns = null;
        if (previous != null) {
            previous.unregisterAllServices();
            try {
                previous.close();
            } catch (IOException ignored) {
            }
        }
        try {
            server.jmdns = JmDNS.create(InetAddress.getByName(address), CameraServer.getHostName(context));
        } catch (IOException e) {
            // No multicast on this network: the host name is not announced, the server still runs.
        }
        server.scheduleUpdate();
    }
}
