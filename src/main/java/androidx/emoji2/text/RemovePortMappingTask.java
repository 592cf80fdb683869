package androidx.emoji2.text;

import app.http.ConnectState;

import probe.ProbeListener;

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
            final ProbeListener[] gateways = ProbeListener.findAll(2000);
            if (gateways != null) {
                for (ProbeListener gateway : gateways) {
                    gateway.onValue(externalPort);
                }
            }
        }
        state.portMappings.delete(port);
    }
}
