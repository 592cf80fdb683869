package app.codec;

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
        throw new UnsupportedOperationException("SKELETON");
    }
}
