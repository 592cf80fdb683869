package com.gallalio.android.RTSPStreaming;

/**
 * Called by the native RTSP server: onPrepared once it can serve, onConnection when a session opens
 * (connected true) or closes, onSessionCount with the number of open sessions.
 */
public interface IStatusCallback {
    void onPrepared();

    void onConnection(int id, String userAgent, String hostName, boolean connected);

    void onSessionCount(int count);
}
