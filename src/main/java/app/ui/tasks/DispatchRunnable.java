/*
 * Runs one action chosen by type, each working on target cast to the class that type expects.
 * Live-stream connection success, a text fade-out, lock-screen layout updates and camera service
 * status checks all share this runnable.
 */
package app.ui.tasks;

import android.widget.TextView;

import androidx.appcompat.app.UsbDeviceListener;

import app.camera.ui.ViewHideAnimatorListener;

import callbacks.SessionErrorCallback;

import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.usbcamera.LockScreenActivity;
import com.gallalio.android.usbcamera.USBCameraService;

import com.gallalio.android.RTMPPublisher.LiveStreamSession;

import java.lang.ref.Reference;

/**
 * Same dispatch pattern as the listener: type selects the target class. Every type without its own
 * case ends in the default branch, which casts target to UsbDeviceListener.
 */
public final class DispatchRunnable implements Runnable {
    public final int type;
    public final Object target;

    public DispatchRunnable(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * Type 14 with the text view as target makes run fade that view out.
     */
    public DispatchRunnable(LockScreenActivity activity, TextView view) {
        this.type = 14;
        this.target = view;
    }

    @Override
    public final void run() {
        switch (type) {
            case 12 -> {
                // The session's status callback is held by reference, so the connection is
                // reported only while both the reference and its referent are non-null; otherwise
                // nothing changes, including the connecting flag.
                LiveStreamSession session = (LiveStreamSession) ((SessionErrorCallback) target).owner;
                Reference callbackRef = session.callbackRef;
                if (callbackRef != null) {
                    IStatusCallback callback = (IStatusCallback) callbackRef.get();
                    if (callback != null) {
                        // Clearing connecting before the call lets onLiveConnected see the session
                        // as no longer connecting.
                        session.connecting = false;
                        callback.onLiveConnected(session);
                    }
                }
            }

            case 14 -> {
                TextView view = (TextView) target;
                // ViewPropertyAnimator starts on its own without start(), taking alpha to 0 over
                // 1000 ms before the hide listener runs.
                view.animate().alpha(0f).setDuration(1000).setListener(
                        new ViewHideAnimatorListener(view, 1));
            }

            case 15 -> ((LockScreenActivity) target).updateCameraLayout();

            case 16 -> ((USBCameraService) target).refreshStatus();

            default -> ((USBCameraService) ((UsbDeviceListener) target).service).checkState();
        }
    }
}
