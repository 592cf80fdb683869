/*
 * Binder for the camera service that holds it only through a weak reference, so the binder alone
 * does not keep the service reachable.
 */
package app.ui;

import android.os.Binder;

import com.gallalio.android.usbcamera.USBCameraService;

import java.lang.ref.WeakReference;

public final class ServiceBinder extends Binder {
    public final WeakReference<USBCameraService> serviceRef;

    public ServiceBinder(USBCameraService service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
