package com.gallalio.android.RTMPPublisher;

/**
 * Called by the native RTMP / SRT / FLV publisher when the connection state changes or fails: a code
 * and its text. LiveStreamSession.errorCallback is the implementation registered at construction.
 */
public interface IErrorCallback {
    void onError(int error, String info);
}
