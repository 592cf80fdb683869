package com.gallalio.android.USBVideo;

/**
 * Called by the native UVC pipeline when the camera's hardware button changes state (USBCameraService
 * is registered through UVCCamera.setButtonCallback).
 */
public interface IButtonCallback {
    void onButton(int button, int state);
}
