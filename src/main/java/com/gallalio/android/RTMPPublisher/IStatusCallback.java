/*
 * Receives connection events for a live session (connected, failed, disconnected, two reconnect
 * stages), each with that session.
 */
package com.gallalio.android.RTMPPublisher;

public interface IStatusCallback {
    void onLiveConnected(LiveStreamSession session);
    void onLiveConnectFailed(LiveStreamSession session);
    void onLiveDisconnect(LiveStreamSession session);
    void onLiveWillReconnecting(LiveStreamSession session);
    void onLivePrepareReconnect(LiveStreamSession session);
}
