package com.gallalio.android.RTMPPublisher;

import java.io.IOException;

/**
 * Part of the stand-in for libRTMPPublisher.so: what one push connection of the RTMP and SRT
 * shadows (ShadowRTMPPublisher, ShadowSRTPublisher) holds besides its socket. State reaches the
 * registered IErrorCallback as onError(code, text): 0 connected, -1 connect failed, -2
 * disconnected (a send failed); after -1 and -2 running is false. A stop by the app reports
 * nothing. Each start is a session, connected on a thread of its own; a stop or a newer start
 * makes the thread of an older session give up.
 */
abstract class PushConnection {
    volatile IErrorCallback callback;
    volatile boolean running;
    /** The current session's number, bumped by every start and stop. */
    int session;

    interface Send {
        void run() throws IOException;
    }

    /** Closes the socket; running becomes false. Called with this object's lock held. */
    abstract void close();

    /** Closes the old connection and begins a session; its number, for the connect thread. */
    synchronized int begin() {
        close();
        running = true;
        return ++session;
    }

    synchronized void stop() {
        session++;
        close();
    }

    /** Runs the connect thread of a session. */
    static void connectOn(String name, Runnable connect) {
        Thread t = new Thread(connect, name);
        t.setDaemon(true);
        t.start();
    }

    /** Ends the connect thread of a session that could not connect: -1, unless the session is over. */
    void connectFailed(int mine, String text) {
        synchronized (this) {
            if (mine != session) return;
            close();
        }
        report(-1, text);
    }

    /** Sends under the lock; a failed send closes the connection and reports -2. */
    void trySend(Send send) {
        synchronized (this) {
            try {
                send.run();
                return;
            } catch (IOException e) {
                close();
            }
        }
        report(-2, "disconnected");
    }

    void report(int code, String text) {
        IErrorCallback cb = callback;
        if (cb != null) cb.onError(code, text);
    }
}
