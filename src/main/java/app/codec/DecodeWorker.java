package app.codec;

import android.opengl.EGLContext;

import app.ui.FrameDispatcher;

/**
 * Despite its name, a MediaCodec hardware video ENCODER for one mime ("video/avc", "video/hevc",
 * "video/av01") fed through an input Surface rendered from the shared EGL context. start builds the
 * codec (bitrate in bps, -1 = default; key-frame interval in s; profile), its input surface and two
 * FrameWorkerTask threads (mode 0 drains the output: runDecode; mode 1 renders/converts the next
 * frame into the input surface: runConvert) that wait on lock while running; each encoded access
 * unit goes to out.dispatchFrame. warmupFrames frames are dropped after a start; counter is the
 * frame countdown CameraServer resets when clients change. stop ends both threads (finish releases
 * what the worker's thread held).
 */
public final class DecodeWorker {
    public final String mimeType;
    public final Object lock = new Object();
    public volatile boolean running;
    public int warmupFrames;
    public int counter;

    public DecodeWorker(String mimeType) {
        this.mimeType = mimeType;
    }

    /** Creates and starts the encoder and its two worker threads; isRunning() tells if it worked. */
    public void start(EGLContext sharedContext, int width, int height, boolean legacyApi, int bitrate, int keyFrameIntervalSec, int profile, FrameDispatcher out) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Stops the worker threads and releases the codec and its surface. */
    public void stop() {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** True between a successful start and stop. */
    public boolean isRunning() {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Drains the encoder's output and hands each access unit (with its csd on key frames) to the
     *  FrameDispatcher. */
    public static void runDecode(DecodeWorker worker) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Renders the latest frame into the encoder's input surface. */
    public static void runConvert(DecodeWorker worker) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Called by each worker thread as it ends: releases what that thread owned. */
    public static void finish(DecodeWorker worker) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
