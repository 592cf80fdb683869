package app.http;

import probe.InternetGateway;

/**
 * Runs on ConnectState.executor: finds the gateway, asks it to map external port -> this device's
 * localIp:port (TCP) with the description, and on success records the mapping in
 * state.portMappings, state.globalIp and state.available, then tells the server (status 5).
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
        boolean mapped = false;
        final InternetGateway[] gateways = InternetGateway.findAll(2000);
        if (gateways != null) {
            for (InternetGateway gateway : gateways) {
                // The external port is the local one, so the WAN url keeps the port the user set.
                if (gateway.addPortMapping(port, port, localIp, description)) {
                    state.portMappings.put(port, port);
                    final String ip = gateway.getExternalIPAddress();
                    if (ip != null && !ip.isEmpty()) state.globalIp = ip;
                    mapped = true;
                    break;
                }
            }
        }
        state.available = mapped || state.portMappings.size() > 0;
        state.server.updateStatusAsync(mapped);
    }
}
