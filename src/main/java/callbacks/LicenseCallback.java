package callbacks;

import com.gallalio.android.RTMPPublisher.IErrorCallback;
import com.gallalio.android.RTMPPublisher.LiveStreamSession;

/**
 * The native error / state callback of one LiveStreamSession (owner). The publisher natives call
 * onError with a state or error code; it updates the owner's connecting / connected / reconnecting
 * flags, tells the owner's IStatusCallback (onLiveConnectFailed, onLiveDisconnect,
 * onLiveWillReconnecting, onLivePrepareReconnect) and schedules owner.reconnect() on owner.handler
 * while publishing; a successful connect posts new DispatchRunnable(12, this) to owner.handler.
 */
public final class LicenseCallback implements IErrorCallback {
    public final LiveStreamSession owner;

    public LicenseCallback(LiveStreamSession owner) {
        this.owner = owner;
    }

    @Override
    public void onError(int error, String info) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
