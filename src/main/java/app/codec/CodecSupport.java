package app.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * Which hardware video encoders this device has. isSupported asks MediaCodecList for an encoder of
 * mime whose video capabilities accept width x height; hevcEncoderSupported / av1EncoderSupported
 * cache a one-time probe (null = not probed yet; CallbackHandler fills them).
 */
public final class CodecSupport {
    public static Boolean hevcEncoderSupported;
    public static Boolean av1EncoderSupported;

    /** True when a hardware encoder for mime supports width x height. */
    public static boolean isSupported(int width, int height, String mime) {
        if ("video/hevc".equals(mime) && Boolean.FALSE.equals(hevcEncoderSupported)) return false;
        if ("video/av01".equals(mime) && Boolean.FALSE.equals(av1EncoderSupported)) return false;
        boolean anyEncoder = false;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            if (Build.VERSION.SDK_INT >= 29 && !info.isHardwareAccelerated()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) continue;
                anyEncoder = true;
                final MediaCodecInfo.VideoCapabilities video = info.getCapabilitiesForType(type).getVideoCapabilities();
                if (video != null && video.isSizeSupported(width, height)) {
                    cache(mime, true);
                    return true;
                }
            }
        }
        cache(mime, anyEncoder);
        return false;
    }

    /** Stores the one-time "any hardware encoder of mime" answer of hevc / av1. */
    private static void cache(String mime, boolean found) {
        if ("video/hevc".equals(mime) && hevcEncoderSupported == null) hevcEncoderSupported = found;
        if ("video/av01".equals(mime) && av1EncoderSupported == null) av1EncoderSupported = found;
    }
}
