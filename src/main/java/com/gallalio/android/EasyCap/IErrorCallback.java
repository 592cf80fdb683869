package com.gallalio.android.EasyCap;

/**
 * Called by the native EasyCap driver when capture fails: an error code and its text.
 */
public interface IErrorCallback {
    void onError(int error, String info);
}
