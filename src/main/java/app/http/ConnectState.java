package app.http;

import android.util.SparseIntArray;

import app.ui.CameraServer;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * UPnP port-mapping manager of the HTTP/RTSP server: discovers the Internet gateway, learns the
 * global (WAN) ip and maps local ports to external ones. portMappings maps local port -> mapped
 * external port (0 or absent = not mapped); available tells whether a gateway answered. All
 * network work runs on executor (ConnectTask adds a mapping, RemovePortMappingTask removes one,
 * ActionRunnable kind 15 removes them all).
 */
public final class ConnectState {
    public final CameraServer server;
    public final SparseIntArray portMappings = new SparseIntArray();
    public final Executor executor = Executors.newSingleThreadExecutor();
    public volatile String globalIp;
    public volatile boolean available;

    public ConnectState(CameraServer server) {
        this.server = server;
    }
}
