package android.support.v4.media;

/**
 * App helper: scales a 0..100 control percentage to a raw UVC
 * control offset (the inverse of UVCCamera's getters, which map raw - min to percent).
 */
public final class PercentScale {
    /** Math.round(value * range / scale), e.g. toRaw(50, 100f, 255f) = 128. */
    public static int toRaw(int value, float scale, float range) {
        return Math.round(value * range / scale);
    }
}
