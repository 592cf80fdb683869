package com.gallalio.android.USBVideo;

/**
 * Called by the native UVC pipeline when streaming fails: an error code and its text.
 */
public interface IErrorCallback {
    void onError(int error, String info);
}
