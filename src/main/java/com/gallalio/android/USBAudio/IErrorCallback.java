package com.gallalio.android.USBAudio;

/**
 * Error callback type of the native USB audio capture; the app only ever clears it (passes null).
 */
public interface IErrorCallback {
}
