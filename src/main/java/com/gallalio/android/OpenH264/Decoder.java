package com.gallalio.android.OpenH264;

import java.nio.ByteBuffer;

/**
 * Wraps one native OpenH264 decoder handle (the software H.264 path of CameraCallbacks): open
 * creates it, decode turns one Annex-B access unit into the Y, U and V planes of the decoded frame
 * (tightly packed, null while no picture is ready), getWidth/getHeight give that frame's size,
 * close destroys it. handle is 0 while not open.
 */
public final class Decoder {
    static {
        System.loadLibrary("openh264");
        System.loadLibrary("openh264jni");
    }

    public long handle;

    private native long createDecoder();

    private native void destroyDecoder(long handle);

    private native ByteBuffer[] decodeFrame(long handle, ByteBuffer frame, int length);

    private native int getFrameWidth(long handle);

    private native int getFrameHeight(long handle);

    public final void open() {
        handle = createDecoder();
    }

    public final ByteBuffer[] decode(ByteBuffer frame, int length) {
        return decodeFrame(handle, frame, length);
    }

    public final int getWidth() {
        return getFrameWidth(handle);
    }

    public final int getHeight() {
        return getFrameHeight(handle);
    }

    public final void close() {
        destroyDecoder(handle);
        handle = 0;
    }
}
