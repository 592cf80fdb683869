package android.support.v4.media;

/**
 * App helper R8 placed under this package name: scales a 0..100 control percentage to a raw UVC
 * control offset (the inverse of UVCCamera's getters, which map raw - min to percent).
 */
public final class a_2 {
    /** Math.round(value * range / scale), e.g. e(50, 100f, 255f) = 128. */
    public static int e(int value, float scale, float range) {
        return Math.round(value * range / scale);
    }
}
