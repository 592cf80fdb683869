package com.gallalio.android.RTMPPublisher;

import java.nio.ByteBuffer;

/**
 * Called by the native FLV muxer with finished FLV tags (each with its PreviousTagSize): the
 * onMetaData tag, the video sequence header (or null), the AAC sequence header (or null) and one
 * media tag; needsReset is true on a key frame, where a new client may start.
 */
public interface ISendCallback {
    void onSend(ByteBuffer config, ByteBuffer spsPps, ByteBuffer aacHeader, ByteBuffer frame, boolean needsReset);
}
