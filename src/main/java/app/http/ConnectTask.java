package app.http;

/**
 * Runs on ConnectState.executor: finds the gateway, asks it to map external port -> this device's
 * wanIp:port (TCP) with the description, and on success records the mapping in
 * state.pingCounts, state.globalIp and state.available, then tells the server (status 5).
 */
public final class ConnectTask implements Runnable {
    public final ConnectState state;
    public final int port;
    public final String localIp;
    public final String description;

    public ConnectTask(ConnectState state, int port, String localIp, String description) {
        this.state = state;
        this.port = port;
        this.localIp = localIp;
        this.description = description;
    }

    @Override
    public final void run() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
