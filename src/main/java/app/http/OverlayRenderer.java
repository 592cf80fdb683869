package app.http;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Renders an animated overlay drawable (the watermark) into the video overlay; it posts
 * androidx.activity.i_2(16, this) for each animation frame, which calls renderDrawable with stopped
 * set for the duration of that render. overlayBitmap is the overlay the video picture is blended
 * with (nothing is drawn while it is null).
 */
public final class OverlayRenderer {
    public boolean stopped;
    public Drawable animatedDrawable;
    public Bitmap overlayBitmap;

    /** Draws the drawable's current frame into the renderer's overlay bitmap (scaled to it). */
    public static void renderDrawable(OverlayRenderer renderer, Drawable drawable) {
        final Bitmap bitmap = renderer.overlayBitmap;
        if (bitmap == null || drawable == null) {
            return;
        }
        synchronized (bitmap) {
            final Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(canvas);
        }
    }
}
