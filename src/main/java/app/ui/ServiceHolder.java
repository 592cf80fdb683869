package app.ui;

/**
 * What CameraServer.serviceRef holds: the running USBCameraService (which implements this);
 * callers cast the referent back to USBCameraService.
 */
public interface ServiceHolder {
}
