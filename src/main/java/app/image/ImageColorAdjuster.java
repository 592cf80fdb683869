/*
 * Turns four adjustment factors into a single ColorMatrix filter on an ImageView. apply rebuilds
 * the matrix on every call: saturation sets the base, then brightness, warmth and contrast are
 * post-concatenated, so they act on the colours in that order. A factor of exactly 1.0 is skipped,
 * and with all four at 1.0 the view's filter is cleared. The scratch array and matrices are
 * overwritten by each call.
 */
package app.image;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

/** Class containing info for image color manipulation: brightness, contrast, saturation and warmth. */
public final class ImageColorAdjuster {

    /**
     * Scratch 4x5 matrix in row-major order, one row each for R, G, B and A with four multipliers
     * and an offset; each block writes all 20 entries before use, so nothing leaks from one block
     * into the next.
     */
    public final float[] matrixValues = new float[20];
    public final ColorMatrix colorMatrix = new ColorMatrix();
    public final ColorMatrix tempMatrix = new ColorMatrix();

    public float contrast = 1.0f;
    public float saturation = 1.0f;
    public float brightness = 1.0f;
    public float warmth = 1.0f;

    /** Applies color filter transformations to the image. Should be called after changing any of the color values. */
    public final void apply(ImageView targetImageView) {
        final ColorMatrix colorMatrix = this.colorMatrix;
        // Start from identity so earlier calls don't accumulate; the saturation block then
        // replaces this outright with set rather than concatenating.
        colorMatrix.reset();

        boolean hasFilter = false;
        final float[] matrixValues = this.matrixValues;

        // Saturation filter
        if (saturation != 1.0f) {
            // Each row adds saturation times its own channel to a shared weighted grey term; at
            // saturation 0 all three rows give the same weighted sum, so the image turns
            // greyscale.
            float inverseSaturation = 1.0f - saturation;
            float r = 0.2999f * inverseSaturation;
            float g = 0.587f * inverseSaturation;
            float b = inverseSaturation * 0.114f;

            matrixValues[0] = r + saturation;
            matrixValues[1] = g;
            matrixValues[2] = b;
            matrixValues[3] = 0f;
            matrixValues[4] = 0f;
            matrixValues[5] = r;
            matrixValues[6] = g + saturation;
            matrixValues[7] = b;
            matrixValues[8] = 0f;
            matrixValues[9] = 0f;
            matrixValues[10] = r;
            matrixValues[11] = g;
            matrixValues[12] = b + saturation;
            matrixValues[13] = 0f;
            matrixValues[14] = 0f;
            matrixValues[15] = 0f;
            matrixValues[16] = 0f;
            matrixValues[17] = 0f;
            matrixValues[18] = 1f;
            matrixValues[19] = 0f;

            colorMatrix.set(matrixValues);
            hasFilter = true;
        }
        
        // Brightness filter
        final ColorMatrix tempMatrix = this.tempMatrix;
        if (brightness != 1.0f) {
            // RGB are scaled alike and alpha is untouched; brightness 0.5 halves each channel.
            tempMatrix.setScale(brightness, brightness, brightness, 1f);
            colorMatrix.postConcat(tempMatrix);
            hasFilter = true;
        }

        // Warmth (Daylight) filter
        if (warmth != 1.0f) {
            // Non-positive warmth is clamped to 0.01 to avoid dividing by zero; temp = 50 /
            // warmth, so warmth 1 gives 50 and a higher warmth gives a lower temp.
            float w = warmth <= 0 ? 0.01f : warmth;
            float temp = 5000f / w / 100f;

            float red, green, blue;

            if (temp > 66f) {
                double shifted = temp - 60f;
                red = (float) Math.pow(shifted, -0.13320475816726685) * 329.69873f;
                green = (float) Math.pow(shifted, 0.07551484555006027) * 288.12216f;
            } else {
                green = (float) Math.log(temp) * 99.4708f - 161.11957f;
                red = 255f;
            }

            if (temp >= 66f) {
                blue = 255f;
            } else if (temp <= 19f) {
                blue = 0f;
            } else {
                blue = (float) Math.log(temp - 10f) * 138.51773f - 305.0448f;
            }
            
            // The curves can leave 0..255; for example temp 66.5 gives red of about 257, which is
            // cut to 255.
            red = Math.min(255f, Math.max(red, 0f));
            green = Math.min(255f, Math.max(green, 0f));
            blue = Math.min(255f, Math.max(blue, 0f));

            // Default temperature (50) multipliers (for normalization)
            float defRed = 255f;
            // Values for temp 50 (blue via ln(50 - 10), as in the branch above), so dividing by
            // them makes warmth 1 an identity; warmth 2 gives temp 25, green 159/228 ≈ 0.70 and
            // blue 70/206 ≈ 0.34, a warmer image.
            float defGreen = (float) Math.log(50f) * 99.4708f - 161.11957f;
            float defBlue = (float) Math.log(40f) * 138.51773f - 305.0448f;

            defRed = Math.min(255f, Math.max(defRed, 0f));
            defGreen = Math.min(255f, Math.max(defGreen, 0f));
            defBlue = Math.min(255f, Math.max(defBlue, 0f));

            float multR = red / defRed;
            float multG = green / defGreen;
            float multB = blue / defBlue;

            matrixValues[0] = multR;
            matrixValues[1] = 0f;
            matrixValues[2] = 0f;
            matrixValues[3] = 0f;
            matrixValues[4] = 0f;
            matrixValues[5] = 0f;
            matrixValues[6] = multG;
            matrixValues[7] = 0f;
            matrixValues[8] = 0f;
            matrixValues[9] = 0f;
            matrixValues[10] = 0f;
            matrixValues[11] = 0f;
            matrixValues[12] = multB;
            matrixValues[13] = 0f;
            matrixValues[14] = 0f;
            matrixValues[15] = 0f;
            matrixValues[16] = 0f;
            matrixValues[17] = 0f;
            matrixValues[18] = 1f;
            matrixValues[19] = 0f;

            tempMatrix.set(matrixValues);
            colorMatrix.postConcat(tempMatrix);
            hasFilter = true;
        }

        // Contrast filter
        if (contrast != 1.0f) {
            // Scales RGB by contrast with zero offsets, so contrast 2 doubles every channel.
            matrixValues[0] = contrast;
            matrixValues[1] = 0f;
            matrixValues[2] = 0f;
            matrixValues[3] = 0f;
            matrixValues[4] = 0f;
            matrixValues[5] = 0f;
            matrixValues[6] = contrast;
            matrixValues[7] = 0f;
            matrixValues[8] = 0f;
            matrixValues[9] = 0f;
            matrixValues[10] = 0f;
            matrixValues[11] = 0f;
            matrixValues[12] = contrast;
            matrixValues[13] = 0f;
            matrixValues[14] = 0f;
            matrixValues[15] = 0f;
            matrixValues[16] = 0f;
            matrixValues[17] = 0f;
            matrixValues[18] = 1f;
            matrixValues[19] = 0f;

            tempMatrix.set(matrixValues);
            colorMatrix.postConcat(tempMatrix);
            hasFilter = true;
        }

        if (hasFilter) {
            targetImageView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        } else {
            targetImageView.clearColorFilter();
        }
    }
}
