package com.gallalio.android.USBVideo;

/**
 * Status callback type of the native UVC pipeline; the app only ever clears it (passes null).
 */
public interface IStatusCallback {
}
