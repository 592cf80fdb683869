/*
 * Wraps a native Opus encoder from the "opus-jni" library, which is referenced through a long
 * handle. startEncoder must run first; encodeFrame and readOggHeader then pass the handle to
 * native code, and releaseEncoder frees it and sets the handle back to 0.
 */
package com.gallalio.android.OggOpus;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;

public class Codec {
    /**
     * Opaque native encoder handle; 0 after release.
     */
    public long handle;

    static {
        System.loadLibrary("opus-jni");
    }

    public Codec() {}

    public final void startEncoder(int sampleRate, int channelNum) {
        handle = initEncoder(sampleRate, channelNum);
    }

    /**
     * Synchronized like encodeFrame and readOggHeader, so the encoder cannot be freed while one of
     * them is using the handle.
     */
    public final synchronized void releaseEncoder() {
        destroyEncoder(handle);
        handle = 0;
    }

    public final synchronized ByteBuffer encodeFrame(ByteBuffer input, int len) {
        return this.encode(handle, input, len);
    }

    public final synchronized ByteBuffer readOggHeader() {
        return this.getOggHeader(handle);
    }

    private native long initEncoder(int sampleRate, int channelNum);
    private native void destroyEncoder(long handle);
    @FastNative
    private native ByteBuffer encode(long handle, ByteBuffer pcm, int len);
    private native ByteBuffer getOggHeader(long handle);

    private native long initDecoder();
    private native void destroyDecoder(long handle);
    @FastNative
    private native ByteBuffer decode(long handle, byte[] encoded, int len);
    private native int getChannelCount(long handle);
    private native int getSampleRate(long handle);
}
