package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Runs timeoutTask (the server's port mapping) 5 s after the last network broadcast. The host is
 * held weakly, so this receiver does not keep it alive.
 */
public final class NetworkChangeReceiver extends BroadcastReceiver {
    public final androidx.activity.ActionRunnable timeoutTask = new androidx.activity.ActionRunnable(24, this);
    public final WeakReference<CameraServer> host;

    public NetworkChangeReceiver(CameraServer server) {
        this.host = new WeakReference<>(server);
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        CameraServer receiverHost = this.host.get();
        // Once the host is gone, broadcasts are ignored and nothing is rescheduled.
        if (receiverHost == null) {
            return;
        }
        // Each broadcast pushes the pending task back by another five seconds.
        Handler handler = receiverHost.mainHandler;
        androidx.activity.ActionRunnable task = this.timeoutTask;
        // Removing the task first leaves at most one copy pending.
        handler.removeCallbacks(task);
        handler.postDelayed(task, 5000L);
    }
}
