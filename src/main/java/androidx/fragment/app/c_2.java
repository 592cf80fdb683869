package androidx.fragment.app;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.CameraCallbacks;
import app.ui.SocketAcceptThread;

/**
 * App runnables R8 placed under this package (owner, kind, arg): 1 scroll the settings list to the
 * preference whose key is arg (owner = MainFragment / VideoOverlayFragment); 6 serve the accepted
 * client socket arg on CameraServer (owner = SocketAcceptThread); 7 open the USB device arg chosen
 * in a device / sub-device dialog (owner = USBCameraService); 8 / 9 send the status intent arg as
 * a local broadcast (owner = CameraCallbacks, run in the background).
 */
public final class c_2 implements Runnable {
    public final Object owner;
    public final int kind;
    public final Object arg;

    public c_2(Object owner, int kind, Object arg) {
        this.owner = owner;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 6:
                ((SocketAcceptThread) owner).server.handleConnection((java.net.Socket) arg);
                return;
            case 8:
            case 9:
                LocalBroadcastManager.getInstance(((CameraCallbacks) owner).service).sendBroadcast((Intent) arg);
                return;
            default:
                throw new UnsupportedOperationException("SKELETON");
        }
    }
}
