/*
 * Turns pinch gestures into size changes for three view types, chosen by kind: 0 resizes a
 * floating window through the window manager, 1 zooms a ZoomableSurfaceView, and any other kind
 * zooms a ZoomableTextureView. Each onScale multiplies a stored scale by the detector's per-event
 * factor and then clamps it. Returning true makes the detector restart its factor from the current
 * span, so the products add up to the whole pinch.
 */
package app.camera.ui;

import android.graphics.Point;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.gallalio.android.FloatWindow.FloatingLayout;
import com.gallalio.android.UI.ZoomableSurfaceView;
import com.gallalio.android.UI.ZoomableTextureView;

public final class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    public final int kind;
    public final View view;

    public ZoomGestureListener(View view, int kind) {
        super();
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // Every kind accepts the gesture start, which the detector needs before it sends onScale
        // events.
        switch (kind) {
            case 0: {
                return true;
            }
            case 1: {
                return true;
            }
            default: {
                return true;
            }
        }
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        switch (kind) {
            case 0: {
                final Point p = new Point();
                ((FloatingLayout) view).windowManager.getDefaultDisplay().getSize(p);
                // maxScale is the largest factor at which the window still fits the display in
                // both directions. With a 1080 by 1920 display, defaultSize 360 and aspectRatio
                // 1.777…, the bounds are 1080/360 = 3 and 1920/202.5 ≈ 9.48, so maxScale is 3.
                final float maxScale = Math.min((float) p.x / ((FloatingLayout) view).defaultSize,
                        p.y / (((FloatingLayout) view).defaultSize / ((FloatingLayout) view).aspectRatio));
                final float scaleFactor = detector.getScaleFactor();
                ((FloatingLayout) view).scale *= scaleFactor;
                // The lower bound of 1 sits in the else branch, so when maxScale itself is below 1
                // the window ends up smaller than its default size.
                if (((FloatingLayout) view).scale > maxScale) ((FloatingLayout) view).scale = maxScale;
                else if (((FloatingLayout) view).scale < 1.0f) ((FloatingLayout) view).scale = 1.0f;
                ((FloatingLayout) view).layoutParams.width = (int) (((FloatingLayout) view).scale * ((FloatingLayout) view).defaultSize);
                ((FloatingLayout) view).layoutParams.height = (int) (((FloatingLayout) view).scale * ((FloatingLayout) view).defaultSize / ((FloatingLayout) view).aspectRatio);
                ((FloatingLayout) view).windowManager.updateViewLayout(view, ((FloatingLayout) view).layoutParams);
                return true;
            }
            case 1: {
                final float scaleFactor = detector.getScaleFactor();
                ((ZoomableSurfaceView) view).zoom *= scaleFactor;
                // zoom is kept within the view's own minScale and maxScale.
                if (((ZoomableSurfaceView) view).zoom > ((ZoomableSurfaceView) view).maxScale)
                    ((ZoomableSurfaceView) view).zoom = ((ZoomableSurfaceView) view).maxScale;
                else if (((ZoomableSurfaceView) view).zoom < ((ZoomableSurfaceView) view).minScale)
                    ((ZoomableSurfaceView) view).zoom = ((ZoomableSurfaceView) view).minScale;
                // At 1 or above, the zoom is applied through setScale and the view keeps its normal
                // size. Below 1, zoom stays at 1 and the view itself shrinks.
                if (((ZoomableSurfaceView) view).zoom >= 1.0f) {
                    ((ZoomableSurfaceView) view).setScale(((ZoomableSurfaceView) view).zoom);
                    // Resetting the view's own scale undoes any shrink left over from an earlier
                    // gesture below 1.
                    view.setScaleX(1.0f);
                    view.setScaleY(1.0f);
                } else {
                    ((ZoomableSurfaceView) view).setScale(1.0f);
                    // For example, zoom 0.5 draws the view at half size around its pivot, which
                    // defaults to the view's centre.
                    view.setScaleX(((ZoomableSurfaceView) view).zoom);
                    view.setScaleY(((ZoomableSurfaceView) view).zoom);
                }
                return true;
            }
            default: {
                final float scaleFactor = detector.getScaleFactor();
                ((ZoomableTextureView) view).zoom *= scaleFactor;
                if (((ZoomableTextureView) view).zoom > ((ZoomableTextureView) view).maxScale) {
                    ((ZoomableTextureView) view).zoom = ((ZoomableTextureView) view).maxScale;
                } else if (((ZoomableTextureView) view).zoom < ((ZoomableTextureView) view).minScale) {
                    ((ZoomableTextureView) view).zoom = ((ZoomableTextureView) view).minScale;
                }
                // The split is the same as for the surface view, but a zoom below 1 goes into
                // transformMatrix around the view centre instead of into the view's scale; width /
                // 2 is integer division, so 301 gives 150.
                if (((ZoomableTextureView) view).zoom >= 1.0f) {
                    ((ZoomableTextureView) view).setScale(((ZoomableTextureView) view).zoom);
                    ((ZoomableTextureView) view).transformMatrix.setScale(1.0f, 1.0f, view.getWidth() / 2, view.getHeight() / 2);
                } else {
                    ((ZoomableTextureView) view).setScale(1.0f);
                    ((ZoomableTextureView) view).transformMatrix.setScale(((ZoomableTextureView) view).zoom, ((ZoomableTextureView) view).zoom, view.getWidth() / 2, view.getHeight() / 2);
                }
                return true;
            }
        }
    }
}
