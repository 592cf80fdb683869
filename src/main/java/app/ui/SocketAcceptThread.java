/*
 * Accepts connections on a CameraServer's server socket in a loop and hands each accepted socket
 * to a pool of four worker threads. Each worker runs an ArgActionRunnable built with this thread,
 * action code 6 and the socket, and the loop ends once the socket is null, closed or fails.
 */
package app.ui;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SocketAcceptThread extends Thread {
    public final CameraServer server;
    public final ServerSocket serverSocket;
    /**
     * At most four connections are served at a time; further ones wait in the pool's queue.
     */
    public final ExecutorService workers = Executors.newFixedThreadPool(4);

    public SocketAcceptThread(CameraServer cameraServer, ServerSocket serverSocket) {
        super();
        this.server = cameraServer;
        this.serverSocket = serverSocket;
    }

    @Override
    public final void run() {
        setName("AcceptThread");
        // Closing the server socket ends the loop: accept throws, or the closed check fails. The
        // workers then end once their connections are served.
        while (true) {
            ServerSocket listening = this.serverSocket;
            // A null socket ends the thread at once, just as a closed one does.
            if (listening != null && !listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    workers.submit(new androidx.fragment.app.ArgActionRunnable(this, 6, socket));
                } catch (Exception unused) {
                    // shutdown lets queued and running connections finish but takes no new work.
                    workers.shutdown();
                    return;
                }
            } else {
                workers.shutdown();
                return;
            }
        }
    }
}
