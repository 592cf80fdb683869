/*
 * Adds pinch zoom, panning and mirror flips to AspectRatioTextureView through the view's own
 * scaleX, scaleY and translation properties. The owner passes touch events to handleTouch, which
 * feeds the ScaleGestureDetector first; its listener keeps zoom between minScale and maxScale.
 * handleTouch then pans by the finger delta and clamps the offset against the parent's size. Flip
 * flags set the sign of the scale, and resetTransform brings zoom, pan and layout scale back to 1
 * while keeping that sign.
 */
package com.gallalio.android.usbcamera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ZoomableTextureView extends AspectRatioTextureView {
    private final Context context;

    float minScale = 1f;
    /**
     * Zoom is clamped between these; setMinScale lowers the floor to 0.2 to allow shrinking, and
     * resetMaxScale sets the ceiling to 1, which stops zooming in.
     */
    float maxScale = 7f;
    private ScaleGestureDetector scaleDetector;
    float zoom = 1f;
    private int translateX = 0;
    private int translateY = 0;

    private boolean flippedHorizontal = false;
    private boolean flippedVertical = false;

    Matrix matrix = new Matrix();
    private PointF lastTouch = new PointF();
    private PointF rawTouch = new PointF();
    private PointF startTouch = new PointF();

    public ZoomableTextureView(Context context) {
        super(context);
        this.context = context;
        setupGestureDetector();
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupGestureDetector();
    }

    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setupGestureDetector();
    }

    /**
     * Clears zoom, pan and the layout scale; scaleX/scaleY go back to 1 with the sign of the flip
     * flags, which are left to the callers.
     */
    private void resetTransform() {
        zoom = 1f;
        setScaleX(flippedHorizontal ? -1f : 1f);
        setScaleY(flippedVertical ? -1f : 1f);
        translateX = 0;
        translateY = 0;

        matrix.setTranslate(0, 0);
        // setScale replaces the whole matrix, so it ends as identity.
        matrix.setScale(1f, 1f);
        // Puts AspectRatioTextureView's layout multiplier back to 1, which requests a layout only
        // if it had changed.
        setScale(1f);
        setTransform(matrix);
        invalidate();
        animate().translationX(translateX).translationY(translateY).setDuration(0).start();
    }

    private void setupGestureDetector() {
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public final void resetMaxScale() { maxScale = 1f; }

    @Override
    public final void setAspectRatio(double aspectRatio) {
        // The same ratio returns early and keeps flips, zoom and pan; a new ratio clears all
        // three. A negative ratio is rejected by super before the flags change.
        if (this.aspectRatio == aspectRatio) return;
        super.setAspectRatio(aspectRatio);
        flippedHorizontal = false;
        flippedVertical = false;
        setScaleX(1f);
        setScaleY(1f);
        resetTransform();
    }

    public final void handleTouch(MotionEvent event) {
        // The detector runs first so a pinch updates zoom before this event's pan is clamped
        // against it.
        scaleDetector.onTouchEvent(event);
        PointF curr = new PointF(event.getX(), event.getY());

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                // Zoomed in: pan on both axes, limited so the enlarged picture still covers the
                // parent.
                if (zoom > 1f) {
                    float dx = curr.x - lastTouch.x;
                    float dy = curr.y - lastTouch.y;

                    translateX += dx;
                    translateY += dy;

                    View mainLayout = (View) getParent();
                    int w = mainLayout.getWidth();
                    int h = mainLayout.getHeight();
                    // A parent that has not been laid out returns here, skipping the setTransform
                    // and invalidate at the end.
                    if (w * h <= 0) return;

                    int sw, sh;
                    // Fitted size of the picture, as in onMeasure. A 1000x500 parent with ratio
                    // 1.0 gives 500x500. At zoom 2 that is 1000x1000, so X is clamped to 0 and Y
                    // to ±250.
                    double widthRatio = aspectRatio / ((double) w / (double) h);
                    if (widthRatio - 1.d > 0.d) {
                        sh = (int) (w / aspectRatio);
                        sw = w;
                    } else {
                        sw = (int) (h * aspectRatio);
                        sh = h;
                    }

                    sw *= zoom; sh *= zoom;

                    // When the zoomed picture fits in a dimension there is nothing to pan, so that
                    // axis is centred.
                    if (sw <= w) translateX = 0;
                    else {
                        int rightMax = (sw - w) / 2;

                        if (translateX > rightMax) translateX = rightMax;
                        else if (translateX < -rightMax) translateX = -rightMax;
                    }

                    if (sh <= h) translateY = 0;
                    else {
                        int bottomMax = (sh - h) / 2;
                        if (translateY > bottomMax) translateY = bottomMax;
                        else if (translateY < -bottomMax) translateY = -bottomMax;
                    }

                    animate().translationX(translateX).translationY(translateY).setDuration(0).start();

                    lastTouch.set(curr.x, curr.y);
                } else if (zoom < 1f) {
                    float dx = curr.x - lastTouch.x;

                    View mainLayout = (View) getParent();
                    int rawX = (int)rawTouch.x;
                    int rawY = (int)rawTouch.y;

                    Rect rect = new Rect();
                    int[] locDrawingRect = new int[2];

                    mainLayout.getDrawingRect(rect);
                    mainLayout.getLocationOnScreen(locDrawingRect);
                    rect.offset(locDrawingRect[0], locDrawingRect[1]);
                    // If the gesture started outside the parent's on-screen bounds, the drag
                    // direction is reversed.
                    if(!rect.contains(rawX, rawY))
                        dx = -dx;

                    translateX += dx;
                    translateY = 0;

                    int w = mainLayout.getWidth();
                    int h = mainLayout.getHeight();
                    if (w * h <= 0) return;

                    int sw;
                    sw = w;

                    sw *= zoom;

                    // The shrunk view stays inside the parent. For w 1000 and zoom 0.5, sw is
                    // 500 and translateX is limited to ±250.
                    if (sw >= w) translateX = 0;
                    else {
                        int rightMax = (w - sw) / 2;

                        if (translateX > rightMax) translateX = rightMax;
                        else if (translateX < -rightMax) translateX = -rightMax;
                    }

                    animate().translationX(translateX).translationY(translateY).setDuration(0).start();

                    lastTouch.set(curr.x, translateY);
                } else {
                    // At exactly 1 any leftover offset is cleared.
                    translateX = 0;
                    translateY = 0;
                    animate().translationX(translateX).translationY(translateY).setDuration(0).start();
                }
            }
            break;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Each new finger resets the reference point, so the next move measures its delta
                // from here and not from an earlier finger.
                lastTouch.set(event.getX(), event.getY());
                startTouch.set(lastTouch);
                rawTouch.set(event.getRawX(), event.getRawY());
                break;
        }

        setTransform(matrix);
        invalidate();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();


            zoom *= scaleFactor;
            // Example: zoom 6 and a factor of 1.5 give 9, clamped to 7 by default; negating the
            // applied scale keeps any flip.
            zoom = Math.max(minScale, Math.min(zoom, maxScale));

            setScaleX(flippedHorizontal ? -zoom : zoom);
            setScaleY(flippedVertical ? -zoom : zoom);

            return true;
        }
    }

    public final void setMinScale() {
        minScale = 0.2f;
    }

    public final void flipHorizontal() {
        flippedHorizontal = !flippedHorizontal;

        // resetTransform sets scaleX from the flag again; flipping also drops the current zoom and
        // pan.
        setScaleX(flippedHorizontal ? -1f: 1f);

        resetTransform();
    }

    public final boolean isFlippedHorizontal() { return flippedHorizontal; }
    public final boolean isFlippedVertical() { return flippedVertical; }

    public final void flipVertical() {
        flippedVertical = !flippedVertical;

        setScaleY(flippedVertical ? -1f: 1f);

        resetTransform();
    }

    public final void resetZoom() {
        // Unlike resetTransform, this also clears both flips.
        flippedHorizontal = false;
        flippedVertical = false;
        setScaleX(1f);
        setScaleY(1f);
        resetTransform();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The parent size the pan limits were computed from can change here, so zoom and pan
        // restart at 1 while flips stay.
        resetTransform();
    }
}
