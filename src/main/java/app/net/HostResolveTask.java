package app.net;

import android.content.Context;

import app.ui.CameraServer;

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
        throw new UnsupportedOperationException("SKELETON");
    }
}
