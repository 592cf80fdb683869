/*
 * Shows a texture view that the user can pinch-zoom and drag-pan, and saves that zoom and pan
 * under a name in the default shared preferences. Touch events go to handleTouch, which first
 * feeds the ScaleGestureDetector, whose listener is given this view, and then turns finger
 * movement into translateBy calls. translateBy adds the offset to translateX and translateY,
 * clamps them to the room the zoomed content leaves inside the parent, and applies them as view
 * translation. onSizeChanged and restoreState split zoom between view scale and transformMatrix,
 * then re-clamp with a zero translateBy.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.gallalio.android.usbcamera.MainActivity;

import org.json.JSONObject;

import app.camera.ui.ZoomGestureListener;

/**
 * Zoom above 1 scales the view itself and pans it by view translation on both axes. Zoom below 1
 * shrinks the content through transformMatrix and allows only a horizontal shift. zoom holds the
 * zoom level for both cases.
 */
public final class ZoomableTextureView extends AspectRatioTextureView {
    /**
     * minScale and maxScale bound the zoom that restoreState accepts; a stored value outside them
     * falls back to 1.
     */
    public float minScale = 1.0f;
    public float maxScale = 7.0f;
    public float zoom = 1.0f;
    /**
     * Current pan offsets in pixels, applied as the view's translationX and translationY at the
     * end of translateBy.
     */
    public float translateX = 0, translateY = 0;

    /**
     * Scales the content about the view centre when zoom is below 1 and is identity otherwise;
     * handleTouch passes it to setTransform on every event.
     */
    public final Matrix transformMatrix = new Matrix();
    public final ScaleGestureDetector scaleDetector;
    /**
     * rawDownPoint keeps the screen coordinates of the latest down event, which translateBy checks
     * against the parent's on-screen rectangle when zoom is below 1.
     */
    public final PointF downPoint = new PointF(), rawDownPoint = new PointF();
    public final PointF lastTouchPoint = new PointF();

    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ZoomGestureListener(this, 2));
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ZoomGestureListener(this, 2));
    }

    @Override
    public final void setRatio(double ratio, boolean cropToFit)
    {
        // Only a real change reaches the superclass; the zero translateBy then re-clamps the
        // current pan for the new content shape.
        if (this.ratio != ratio || this.cropToFit != cropToFit) {
            super.setRatio(ratio, cropToFit);
            translateBy(0.0f, 0.0f);
        }
    }

    public ZoomableTextureView(MainActivity activity)
    {
        super(activity);
        ratio = -1.0;
        measuredRatio = -1.0;
        cropToFit = false;
        scale = 1.0;
        scaleDetector = new ScaleGestureDetector(activity, new ZoomGestureListener(this, 2));
    }

    public final void handleTouch(MotionEvent motionEvent) {
        // The detector sees every event first, so a pinch updates zoom through its listener before
        // this event's pan is applied.
        scaleDetector.onTouchEvent(motionEvent);
        PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
        switch (motionEvent.getActionMasked()) {
            default:
                setTransform(transformMatrix);
                invalidate();
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Resetting the last point on each new finger keeps the next move from jumping by
                // the distance to that finger.
                lastTouchPoint.set(motionEvent.getX(), motionEvent.getY());
                downPoint.set(lastTouchPoint);
                rawDownPoint.set(motionEvent.getRawX(), motionEvent.getRawY());
                setTransform(transformMatrix);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_UP:
                // getX and getY read pointer index 0, so the pan follows the first finger still
                // down. Example: last point (100,200) and a move to (130,190) give
                // translateBy(30,-10).
                float deltaX = point.x - lastTouchPoint.x;
                float deltaY = point.y - lastTouchPoint.y;
                lastTouchPoint.set(point.x, point.y);
                // When the first finger lifts, the next one becomes index 0: the last point moves
                // to it.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP && motionEvent.getActionIndex() == 0)
                    lastTouchPoint.set(motionEvent.getX(1), motionEvent.getY(1));
                translateBy(deltaX, deltaY);
                setTransform(transformMatrix);
                invalidate();
                break;
        }
    }

    public final void restoreState(String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The key prefix matches saveState, so name picks one saved slot.
        String json = prefs.getString("ZoomableTextureView_" + name, "");
        try {
            // If the stored text is missing or not a JSON object, this throws and the catch leaves
            // every field as it was.
            JSONObject obj = new JSONObject(json);
            zoom = (float)obj.optDouble("scale", 1.0);
            // saveState writes the offsets as floats and optInt truncates them, so 12.7 comes back
            // as 12.
            translateX = obj.optInt("x", 0);
            translateY = obj.optInt("y", 0);
            // With the default minScale of 1, a saved zoom such as 0.5 is rejected here and
            // becomes 1.
            if (zoom < minScale || zoom > maxScale)
                zoom = 1.0f;
            int width = this.getWidth();
            int height = this.getHeight();

            // Zero size means the view has not been laid out yet; onSizeChanged repeats this split
            // once it has.
            if (width * height > 0) {
                // Below 1 the view keeps scale 1 and the matrix shrinks the content about the
                // centre; from 1 up the view itself is scaled and the matrix is identity. Example:
                // zoom 0.5 on an 800x600 view scales by 0.5 about (400,300).
                if (!(zoom >= 1.0f)) {
                    setScale(1.0);
                    transformMatrix.setScale(zoom, zoom, width / 2, height / 2);
                } else {
                    setScale(zoom);
                    transformMatrix.setScale(1.0f, 1.0f, width / 2, height / 2);
                }
            }

            translateBy(0.0f, 0.0f);
            setTransform(transformMatrix);
            invalidate();
        } catch (Exception ex) { }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        final int width = this.getWidth();
        final int height = this.getHeight();

        // Same split as in restoreState, redone here because the pivot depends on the new size.
        if (width * height > 0) {
            if (!(zoom >= 1.0f)) {
                setScale(1.0);
                transformMatrix.setScale(zoom, zoom, width / 2, height / 2);
            } else {
                setScale(zoom);
                transformMatrix.setScale(1.0f, 1.0f, width / 2, height / 2);
            }
        }

        translateBy(0.0f, 0.0f);
        setTransform(transformMatrix);
        invalidate();
    }

    // Moves the view by the given offset, keeping the translation within the parent's bounds.
    public final void translateBy(float dx, float dy) {
        // Above 1 the content can overflow the parent, so both axes may pan, each within half its
        // overflow.
        if (zoom > 1.0f) {
            translateX += dx;
            translateY += dy;

            View viewGroup = (View)getParent();
            final int parentWidth = viewGroup.getWidth();
            final int parentHeight = viewGroup.getHeight();
            // A parent that is not yet measured leaves the raw sums in translateX and translateY
            // unclamped and the view translation untouched.
            if (parentWidth * parentHeight <= 0)
                return;
            double targetWidth = parentWidth;
            double targetHeight = parentHeight;
            int width;
            int height;
            // Fits measuredRatio into the parent: a wider content ratio fills the width, otherwise
            // the height. Example: parent 1000x500 (ratio 2) and measuredRatio 1.5 give 750x500;
            // zoom 2 makes 1500x1000, so both offsets are clamped to plus or minus 250.
            if (measuredRatio / (targetWidth / targetHeight) - 1.0 > 0.0) {
                width = parentWidth;
                height = (int) (targetWidth / measuredRatio);
            } else {
                height = parentHeight;
                width = (int) (targetHeight * measuredRatio);
            }
            height = (int)(height * zoom);
            width = (int)(width * zoom);

            if (width <= parentWidth) {
                translateX = 0;
            } else {
                final int t = (width - parentWidth) / 2;
                if (translateX > t) {
                    translateX = t;
                } else if (translateX < -t) {
                    translateX = -t;
                }
            }

            if (height <= parentHeight) {
                translateY = 0;
            } else {
                final int t = (height - parentHeight) / 2;
                if (translateY > t) {
                    translateY = t;
                } else if (translateY < -t) {
                    translateY = -t;
                }
            }
        } else  {
            // At exactly 1 the content sits in its normal place, so any pan is dropped.
            if (!(zoom < 1.0f)) {
                translateX = 0;
                translateY = 0;
            } else {
                View viewGroup = (View)getParent();
                int x = (int)rawDownPoint.x;
                int y = (int)rawDownPoint.y;
                int[] location = new int[2];
                Rect rect = new Rect();
                viewGroup.getDrawingRect(rect);
                viewGroup.getLocationOnScreen(location);
                rect.offset(location[0], location[1]);
                // When the touch began outside the parent's on-screen rectangle, the horizontal
                // drag is reversed.
                if (!rect.contains(x, y))
                    dx *= -1.0f;
                translateX += dx;
                // Only horizontal movement is kept while the content is shrunk.
                translateY = 0;

                viewGroup = (View)getParent();
                int parentWidth = viewGroup.getWidth();
                int parentHeight = viewGroup.getHeight();
                if (parentWidth * parentHeight <= 0)
                    return;

                // Example: parent width 1000 and zoom 0.5 give 500, so translateX is clamped to
                // plus or minus 250.
                parentWidth = ((int) (parentWidth * zoom));
                if (parentWidth >= viewGroup.getWidth()) {
                    translateX = 0;
                } else {
                    int t = (viewGroup.getWidth() - parentWidth) / 2;
                    if (translateX > t)
                        translateX = t;
                    else if (translateX < -t)
                        translateX = -t;
                }
            }
        }
        // Zero duration applies the translation at once through the view animator.
        animate().translationX(translateX).translationY(translateY).setDuration(0).start();
    }

    public final void saveState(String name) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("scale", zoom);
            obj.put("x", translateX);
            obj.put("y", translateY);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putString("ZoomableTextureView_" + name, obj.toString());
            // commit writes synchronously; its result is ignored.
            editor.commit();

        } catch (Exception ex) { }
    }
}
