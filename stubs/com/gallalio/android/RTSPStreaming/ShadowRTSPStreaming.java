package com.gallalio.android.RTSPStreaming;

import com.gallalio.android.NativeHandles;
import com.gallalio.android.RTMPPublisher.FlvMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for libstreaming.so behind RTSPStreaming's natives (a Robolectric shadow): each handle
 * is one RtspServer. nativeStartPublish's arguments arrive by position as CameraServer.restartRtsp
 * passes them through the wrapper (whose parameter names are shifted): mount, page title (realm),
 * user, password, port, width, height, audio rate, audio channels, HEVC.
 */
@Implements(value = RTSPStreaming.class, isInAndroidSdk = false)
public class ShadowRTSPStreaming {
    static final NativeHandles<RtspServer> SERVERS = new NativeHandles<>();

    @Implementation
    protected static long nativeCreate() {
        return SERVERS.add(new RtspServer());
    }

    @Implementation
    protected static void nativeDestroy(long handle) {
        RtspServer s = SERVERS.remove(handle);
        if (s != null) s.stop();
    }

    @Implementation
    protected static boolean nativeIsRunning(long handle) {
        RtspServer s = SERVERS.get(handle);
        return s != null && s.isRunning();
    }

    @Implementation
    protected static void nativeSendAdtsPacket(long handle, ByteBuffer buf, int len, long timestamp) {
        RtspServer s = SERVERS.get(handle);
        if (s != null) s.audio(FlvMuxer.stripAdts(FlvMuxer.bytes(buf, len)));
    }

    @Implementation
    protected static void nativeSendH264Packet(long handle, ByteBuffer buf, int len, long timestamp, boolean isKeyFrame) {
        RtspServer s = SERVERS.get(handle);
        if (s != null) s.video(FlvMuxer.nals(buf, len), timestamp, isKeyFrame);
    }

    @Implementation
    protected static void nativeSendH264AVCCPacket(long handle, ByteBuffer buf, int len, long timestamp, boolean isKeyFrame) {
        RtspServer s = SERVERS.get(handle);
        if (s != null) s.video(RtspServer.lengthPrefixed(buf, len), timestamp, isKeyFrame);
    }

    @Implementation
    protected static void nativeSendHEVCPacket(long handle, ByteBuffer buf, int len, long timestamp, boolean isKeyFrame) {
        nativeSendH264Packet(handle, buf, len, timestamp, isKeyFrame);
    }

    @Implementation
    protected static void nativeSendHEVCHVCCPacket(long handle, ByteBuffer buf, int len, long timestamp, boolean isKeyFrame) {
        nativeSendH264AVCCPacket(handle, buf, len, timestamp, isKeyFrame);
    }

    @Implementation
    protected static void nativeSetStatusCallback(long handle, IStatusCallback cb) {
        RtspServer s = SERVERS.get(handle);
        if (s != null) s.callback = cb;
    }

    @Implementation
    protected static boolean nativeStartPublish(long handle, String mount, String realm, String user, String password,
                                                int port, int width, int height, int audioRate, int audioChannels, boolean hevc) {
        RtspServer s = SERVERS.get(handle);
        return s != null && s.start(mount, realm, user, password, port, hevc, audioRate, audioChannels);
    }

    @Implementation
    protected static void nativeStopPublish(long handle) {
        RtspServer s = SERVERS.get(handle);
        if (s != null) s.stop();
    }
}
