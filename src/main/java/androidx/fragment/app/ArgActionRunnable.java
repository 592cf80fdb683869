package androidx.fragment.app;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.preference.PreferenceFragmentCompat;

import app.ui.CameraCallbacks;
import app.ui.SocketAcceptThread;

import com.gallalio.android.usbcamera.USBCameraService;

/**
 * App runnables (owner, kind, arg): 1 scroll the settings list to the
 * preference whose key is arg (owner = MainFragment / VideoOverlayFragment); 6 serve the accepted
 * client socket arg on CameraServer (owner = SocketAcceptThread); 7 open the USB device arg chosen
 * in a device / sub-device dialog (owner = USBCameraService); 8 / 9 send the status intent arg as
 * a local broadcast (owner = CameraCallbacks, run in the background).
 */
public final class ArgActionRunnable implements Runnable {
    public final Object owner;
    public final int kind;
    public final Object arg;

    public ArgActionRunnable(Object owner, int kind, Object arg) {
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
            case 7:
                ((USBCameraService) owner).usbMonitor.requestPermission((UsbDevice) arg);
                return;
            case 1: {
                // The preference rows are the list adapter's items (a category too, which
                // findPreference could not return as the androidx type).
                final ListView list = ((PreferenceFragmentCompat) owner).mList;
                final ListAdapter adapter = list.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    final Object item = adapter.getItem(i);
                    if (item instanceof android.preference.Preference && arg.equals(((android.preference.Preference) item).getKey())) {
                        list.setSelection(i);
                        return;
                    }
                }
                return;
            }
        }
    }
}
