/*
 * Runs a native motion detector on NV21 frames and reports hits through a MotionHandler. start
 * creates the native detector and, if needed, a new single-thread executor; runDetection analyses
 * a frame and, on a positive result, sends message what 0 carrying the result. runDetection locks
 * the instance and stop is synchronized, so stop cannot free the native detector in the middle of
 * a detection.
 */
package com.gallalio.android.OpenCV;

import android.os.Message;

import androidx.appcompat.app.MotionHandler;

import dalvik.annotation.optimization.FastNative;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MotionDetection {
    public static final int NO_RESULT;

    public long detectorHandle = 0;
    public WeakReference ownerRef;

    public ByteBuffer frameBuffer;
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public final MotionHandler handler = new MotionHandler(this);

    public volatile boolean detecting = false;

    public int threshold = 15;

    static {
        NO_RESULT = 0;
        // c++_shared is loaded first so that the C++ runtime needed by motiondetection is already
        // in the process.
        System.loadLibrary("c++_shared");
        System.loadLibrary("motiondetection");
    }

    public static void runDetection(MotionDetection me, ByteBuffer frameBuffer, int width, int height) {
        synchronized (me) {
            // The handle is checked under the lock, so a frame that arrives after stop is skipped;
            // exceptions from the native call are dropped.
            if (me.detectorHandle != 0) try {
                final boolean result = me.detectFrameNV21(me.detectorHandle, frameBuffer, width, height);
                if (result) {
                    // Only positive results are posted, with the Boolean as the message object.
                    final Message msg = me.handler.obtainMessage(0, result);
                    me.handler.sendMessage(msg);
                }
            } catch (final Exception exc) {}
        }
    }

    /**
     * Does nothing while a detector exists; after stop it creates a new detector, replaces the
     * shut-down executor and resets detecting.
     */
    public final void start() {
        if (detectorHandle != 0) {
            return;
        }
        detectorHandle = createMotionDetector();
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        detecting = false;
    }

    /**
     * Frees the native detector, drops pending what = 0 and 10 messages and shuts the executor down;
     * start() can rebuild everything afterwards.
     */
    public final synchronized void stop() {
        destroyMotionDetector(detectorHandle);
        detectorHandle = 0;
        handler.removeMessages(0);
        handler.removeMessages(10);
        executor.shutdown();
    }

    public final boolean isRunning() {
        return detectorHandle != 0;
    }

    /**
     * Runs stop again when the object is garbage-collected, freeing the native detector if the
     * caller never stopped it.
     */
    @Override
    public final void finalize() {
        stop();
    }

    private native long createMotionDetector();

    private native void destroyMotionDetector(long detectorHandle);

    @FastNative
    private native boolean detectFrameNV21(final long detectorHandle, final ByteBuffer frameBuffer, final int width, final int height);
}
