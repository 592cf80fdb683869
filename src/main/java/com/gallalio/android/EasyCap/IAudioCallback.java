package com.gallalio.android.EasyCap;

import java.nio.ByteBuffer;

/**
 * Called by the native EasyCap driver with each chunk of captured PCM audio (16-bit, interleaved;
 * the chunk is the buffer's remaining bytes).
 */
public interface IAudioCallback {
    void onAudio(ByteBuffer audio);
}
