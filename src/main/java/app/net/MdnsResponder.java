package app.net;

import java.io.Closeable;
import java.io.IOException;

/**
 * Multicast-DNS responder that answers for the server's ".local" host name
 * (CameraServer.getHostName) on one local address and advertises the HTTP/RTSP services; created by
 * HostResolveTask as CameraServer.streamer and shut down by StreamTask kind 0 when the server stops.
 */
public final class MdnsResponder implements Closeable {
    /** Withdraws every advertised service (sends goodbye records). */
    public void unregisterAllServices() {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Stops answering and closes the multicast socket. */
    @Override
    public void close() throws IOException {
        throw new UnsupportedOperationException("SKELETON");
    }
}
