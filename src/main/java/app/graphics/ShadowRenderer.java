/*
 * Holds the path and paints a shadow drawer reads, plus three tones derived from one base color,
 * the spot tone of which is also applied to spotPaint. The color and stop arrays are static, so
 * every instance shares them.
 */
package app.graphics;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import g0.a_2;

public final class ShadowRenderer {

    public int spotColor;
    public int penumbraColor;
    public int umbraColor;

    public static final int[] colors3 = new int[3];

    public static final float[] stops3 = {
            0.0f, 0.5f, 1.0f
    };

    public static final int[] colors4 = new int[4];
    public static final float[] stops4 = { 0.0f, 0.0f, 0.5f, 1.0f };
    public final Path path;

    public final Paint clearPaint;
    public final Paint fillPaint;
    public final Paint shadowPaint;

    public final Paint spotPaint;

    public ShadowRenderer() {
        this.path = new Path();

        this.spotPaint = new Paint();

        // Must come after spotPaint is created, because setShadowColor sets that paint's color and
        // would otherwise hit a null field.
        setShadowColor(Color.BLACK);

        this.clearPaint = new Paint();
        this.clearPaint.setColor(Color.TRANSPARENT);

        this.fillPaint = new Paint(Paint.DITHER_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        // Copied only after fillPaint is configured, so shadowPaint starts out with its dither
        // flag and FILL style.
        this.shadowPaint = new Paint(fillPaint);
    }

    // Derives the three shadow tones from one base color by varying its alpha
    public void setShadowColor(int shadowColor) {
        this.spotColor = a_2.f(shadowColor, 68);
        this.penumbraColor = a_2.f(shadowColor, 20);
        this.umbraColor = a_2.f(shadowColor, 0);
        this.spotPaint.setColor(spotColor);
    }
}
