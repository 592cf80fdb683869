/*
 * Gives an ImageFilterView a rounded-rectangle outline over its full bounds, reading the view's
 * current size and radius fields on every call so the outline follows later changes.
 */
package app.image;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.constraintlayout.utils.widget.ImageFilterView;

public final class ImageOutlineProvider extends ViewOutlineProvider {
    public final int mode;
    public final ImageFilterView view;

    public ImageOutlineProvider(ImageFilterView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    // Mode 0 rounds by a percentage of the shorter side, any other mode uses a fixed radius.
    @Override
    public final void getOutline(View host, Outline outline) {
        switch (mode) {
            case 0: {
                int width = view.getWidth();
                int height = view.getHeight();
                // For a 200 by 100 view with mRoundPercent 0.5 the radius is 100 * 0.5 / 2 = 25; a
                // percent of 1 makes the short ends fully round.
                outline.setRoundRect(0, 0, width, height, Math.min(width, height) * view.mRoundPercent / 2.0f);
                return;
            }
            default: {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.mRound);
                return;
            }
        }
    }
}
