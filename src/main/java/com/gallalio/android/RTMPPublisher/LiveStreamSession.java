package com.gallalio.android.RTMPPublisher;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.Reference;

/**
 * Base of the live-push sessions (RTMPPublisher, SRTPublisher): the target url, the connection
 * state flags, the main-thread handler the reconnect logic posts to, the native error callback
 * registered by the subclass constructors (errorCallback, created here so it exists before they
 * run), and the weakly held IStatusCallback told about connect / fail / disconnect / reconnect.
 * On a native error the session notifies the status callback and, while publishing, schedules
 * reconnect() through the handler; on connect it posts DispatchRunnable(12, errorCallback), which
 * clears connecting and calls onLiveConnected.
 */
public abstract class LiveStreamSession {
    public String url;
    public volatile boolean publishing;
    public volatile boolean reconnecting;
    public volatile boolean connected;
    public volatile boolean connecting;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final callbacks.SessionErrorCallback errorCallback = new callbacks.SessionErrorCallback(this);
    public Reference<IStatusCallback> callbackRef;

    /** True while the native side is connected and sending (connected and publishing). */
    public boolean isStreaming() {
        return connected && publishing;
    }

    /** Connects again to url with the parameters of the last start. */
    public abstract void reconnect();

    /** Closes the native connection without clearing publishing or the queued handler work. */
    public abstract void disconnect();
}
