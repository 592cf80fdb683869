package androidx.emoji2.text;

import app.http.ConnectState;

import probe.InternetGateway;

/**
 * App task: kind 5 = on ConnectState.executor, delete the gateway's
 * mapping of local port (the RTSP port when RTSP stops) and clear it from state.portMappings.
 */
public final class RemovePortMappingTask implements Runnable {
    public final int port;
    public final int kind;
    public final ConnectState state;

    public RemovePortMappingTask(int port, int kind, ConnectState state) {
        this.port = port;
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final void run() {
        final int externalPort = state.portMappings.get(port);
        if (externalPort > 0) {
            final InternetGateway[] gateways = InternetGateway.findAll(2000);
            if (gateways != null) {
                for (InternetGateway gateway : gateways) {
                    gateway.deletePortMapping(externalPort);
                }
            }
        }
        state.portMappings.delete(port);
    }
}
