/*
 * Holds a peer's socket with an id, an optional address label and a mutable flag that starts
 * false. The address it shows falls back to the socket's remote endpoint when no label was given.
 */
package app.ui;

import java.net.Socket;

public final class PeerEndpoint {
    public final Socket socket;
    public final String label;
    public final String id;
    public boolean flagged;

    public PeerEndpoint(Socket socket, String socketId) {
        this(socket, socketId, null);
    }

    public PeerEndpoint(Socket socket, String socketId, String addressLabel) {
        this.socket = socket;
        this.label = addressLabel;
        this.id = socketId;
        this.flagged = false;
    }

    /**
     * Returns the label whenever one was supplied; otherwise it joins the remote IP text and port
     * with a colon, so a peer on port 8080 shows its IP followed by ":8080".
     */
    public final String getDisplayAddress() {
        String addressLabel = this.label;
        if (addressLabel == null) {
            final Socket socket = this.socket;
            return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        }
        return addressLabel;
    }
}
