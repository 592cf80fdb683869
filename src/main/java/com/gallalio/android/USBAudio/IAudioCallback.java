package com.gallalio.android.USBAudio;

import java.nio.ByteBuffer;

/**
 * Called by the native USB audio capture with each chunk of PCM (the buffer's remaining bytes).
 */
public interface IAudioCallback {
    void onAudio(ByteBuffer audio);
}
