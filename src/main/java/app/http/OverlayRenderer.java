package app.http;

import android.graphics.drawable.Drawable;

/**
 * Renders an animated overlay drawable (the watermark) into the video overlay; it posts
 * androidx.activity.i_2(16, this) for each animation frame, which calls renderDrawable with stopped
 * set for the duration of that render.
 */
public final class OverlayRenderer {
    public boolean stopped;
    public Drawable animatedDrawable;

    /** Draws the drawable's current frame into the renderer's overlay bitmap. */
    public static void renderDrawable(OverlayRenderer renderer, Drawable drawable) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
