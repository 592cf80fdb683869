package callbacks;

import com.gallalio.android.RTMPPublisher.IErrorCallback;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.RTMPPublisher.LiveStreamSession;

import app.ui.tasks.DispatchRunnable;

/**
 * The native error / state callback of one LiveStreamSession (owner). The publisher natives call
 * onError with a state or error code; it updates the owner's connecting / connected / reconnecting
 * flags, tells the owner's IStatusCallback (onLiveConnectFailed, onLiveDisconnect,
 * onLiveWillReconnecting, onLivePrepareReconnect) and schedules owner.reconnect() on owner.handler
 * while publishing; a successful connect posts new DispatchRunnable(12, this) to owner.handler.
 */
public final class SessionErrorCallback implements IErrorCallback {
    /** Wait before connecting again after a failure or a drop. */
    private static final long RECONNECT_DELAY_MS = 3000;
    public final LiveStreamSession owner;

    public SessionErrorCallback(LiveStreamSession owner) {
        this.owner = owner;
    }

    @Override
    public void onError(int error, String info) {
        final LiveStreamSession session = owner;
        final android.os.Handler handler = session.handler;
        if (error == 0) {
            session.connected = true;
            session.reconnecting = false;
            handler.post(new DispatchRunnable(12, this));
            return;
        }
        // -1: the connect failed; -2 (or any other error): the connection dropped
        session.connected = false;
        session.connecting = false;
        handler.post(() -> {
            final IStatusCallback callback = callback();
            if (callback != null) {
                if (error == -1) callback.onLiveConnectFailed(session);
                else callback.onLiveDisconnect(session);
            }
            if (!session.publishing) return;
            session.reconnecting = true;
            if (callback != null) callback.onLiveWillReconnecting(session);
            handler.postDelayed(() -> {
                if (!session.publishing || session.connected) return;
                final IStatusCallback c = callback();
                if (c != null) c.onLivePrepareReconnect(session);
                session.connecting = true;
                // the native side may still hold the dead connection
                session.disconnect();
                session.reconnect();
            }, RECONNECT_DELAY_MS);
        });
    }

    private IStatusCallback callback() {
        return owner.callbackRef != null ? owner.callbackRef.get() : null;
    }
}
