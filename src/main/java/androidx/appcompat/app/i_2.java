package androidx.appcompat.app;

/**
 * Value triple R8 placed under this package: b = selected index, c = the items (String[]), a = a
 * kind tag (7 = CameraServer's size list).
 */
public final class i_2 {
    public final int b;
    public final Object c;
    public final int a;

    public i_2(int b, Object c, int a) {
        this.b = b;
        this.c = c;
        this.a = a;
    }
}
