package probe;

/**
 * One UPnP Internet gateway found on the local network. findAll discovers the gateways that answer
 * within timeoutMs (SSDP M-SEARCH); onValue asks this gateway to delete the TCP port mapping of the
 * given external port.
 */
public final class ProbeListener {
    /** The gateways answering within timeoutMs, or null when none. */
    public static ProbeListener[] findAll(int timeoutMs) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Deletes this gateway's mapping of external port. */
    public void onValue(int port) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
