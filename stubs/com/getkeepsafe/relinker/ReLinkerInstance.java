package com.getkeepsafe.relinker;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for ReLinker's ReLinkerInstance (its log and loadLibrary, as the native wrappers
 * UVCCamera, SuperCamera and USBAudio call them): loads a native library with System.loadLibrary.
 */
public class ReLinkerInstance {
    private static final String TAG = "ReLinker";

    public static void log(String format, String library) {
        Log.d(TAG, String.format(format, library));
    }

    public void loadLibrary(Context context, String library) {
        System.loadLibrary(library);
        log("%s was loaded normally!", library);
    }
}
