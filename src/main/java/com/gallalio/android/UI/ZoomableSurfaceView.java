/*
 * Adds pinch zoom and drag panning to AspectRatioSurfaceView. The owner feeds touch events to
 * handleTouch, which passes each one to a ScaleGestureDetector driving a ZoomGestureListener and
 * turns pointer motion into deltas for applyTranslation. applyTranslation clamps offsetX and
 * offsetY to the room the current zoom leaves inside the parent and applies them as view
 * translation. onSizeChanged and restoreZoom map zoom onto either the inherited layout scale or
 * scaleX and scaleY. saveZoom and restoreZoom keep zoom and offsets as JSON in the default
 * SharedPreferences under a per-key name.
 */
package com.gallalio.android.UI;

import android.content.Context;
import android.content.SharedPreferences;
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
 * zoom is the user's zoom level. At 1 or more it enlarges the layout through scale. Below 1 it shrinks
 * the drawing with scaleX/scaleY. minScale/maxScale only bound restored values.
 */
public final class ZoomableSurfaceView extends AspectRatioSurfaceView {
    public float zoom = 1;
    public float minScale = 1;
    public float maxScale = 7;
    /**
     * Translation in pixels, kept within the limits applyTranslation computes; the vertical offset
     * is forced to 0 when zoomed out.
     */
    public float offsetX = 0, offsetY = 0;
    public final PointF lastPoint = new PointF();
    /**
     * Screen coordinates of the last down event; applyTranslation tests them against the parent's
     * screen rectangle when zoom is below 1.
     */
    public final PointF downRawPoint = new PointF();
    public final PointF downPoint = new PointF();
    public final ScaleGestureDetector scaleDetector;

    public ZoomableSurfaceView(MainActivity activity) {
        super(activity);
        scaleDetector = new ScaleGestureDetector(activity, new ZoomGestureListener(this, 1));
    }

    public ZoomableSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ZoomGestureListener(this, 1));
    }

    public ZoomableSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ZoomGestureListener(this, 1));
    }

    public final void handleTouch(MotionEvent event) {
        // Every event reaches the scale detector first and is then also used for panning, so moves
        // during a pinch still pan by the first pointer.
        scaleDetector.onTouchEvent(event);
        final PointF point = new PointF(event.getX(), event.getY());

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // On a second finger down, getX still reads pointer 0, so the anchor stays on the
                // first finger and the next move does not jump.
                lastPoint.set(event.getX(), event.getY());
                downPoint.set(lastPoint);
                downRawPoint.set(event.getRawX(), event.getRawY());
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Deltas are taken from pointer index 0 only. When that finger lifts, the next one
                // becomes index 0: the anchor moves to it.
                final float dx = point.x - lastPoint.x;
                final float dy = point.y - lastPoint.y;
                lastPoint.set(point.x, point.y);
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0)
                    lastPoint.set(event.getX(1), event.getY(1));
                applyTranslation(dx, dy);
                break;
        }

        invalidate();
    }

    public final void restoreZoom(String key) {
        // A missing entry yields an empty string, which JSONObject rejects; the catch then leaves
        // every value as it was.
        String data = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("ZoomableSurfaceView_" + key, "");
        try {
            JSONObject json = new JSONObject(data);
            zoom = (float)json.optDouble("scale", 1.0);
            // Offsets are read back as whole numbers, so saved fractions are dropped.
            offsetX = json.optInt("x", 0);
            offsetY = json.optInt("y", 0);
            // An out-of-range zoom falls back to 1 while the restored offsets stay;
            // applyTranslation below then zeroes them, since zoom is exactly 1.
            if (zoom < minScale || zoom > maxScale) {
                zoom = 1.0f;
            }
            // Scaling waits for a laid-out view; until then, onSizeChanged applies the same split
            // once a size exists.
            if (getWidth() * getHeight() > 0) {
                if (zoom >= 1.0f) {
                    setScale(zoom);
                    setScaleX(1.0f);
                    setScaleY(1.0f);
                } else {
                    setScale(1);
                    setScaleX(zoom);
                    setScaleY(zoom);
                }
            }
            applyTranslation(0, 0);
            invalidate();
        } catch (Exception e) {}
    }

    public final void saveZoom(String key) {
        try {
            JSONObject json = new JSONObject();
            json.put("scale", zoom);
            json.put("x", offsetX);
            json.put("y", offsetY);
            String data = json.toString();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("ZoomableSurfaceView_" + key, data);
            // commit writes synchronously on the calling thread.
            editor.commit();
        } catch (Exception e) {}
    }

    public final void setRatio(double ratio, boolean cropToFit) {
        // Unchanged values return early, so applyTranslation runs only after a real change. It
        // clamps against the old measuredRatio, since onMeasure has not run yet, and onSizeChanged
        // clamps again if the size changes.
        if (this.ratio == ratio && this.cropToFit == cropToFit) return;
        if (ratio < 0) throw new IllegalArgumentException();
        if (this.ratio != ratio || this.cropToFit != cropToFit) {
            this.ratio = ratio;
            this.cropToFit = cropToFit;
            requestLayout();
        }
        applyTranslation(0, 0);
    }

    public final void applyTranslation(final float tx, final float ty) {
        if (zoom > 1.0f) {
            // Offsets keep fractions, so moves under one pixel add up.
            offsetX += tx; offsetY += ty;

            // The parent must be a View, and its size, not this view's, bounds the pan.
            final View parent = (View) getParent();
            final int maxWidth = parent.getWidth(),
                    maxHeight = parent.getHeight();
            // Before the parent has a size, the offsets keep the unclamped sum and no translation
            // is applied.
            if (maxWidth * maxHeight <= 0) return;

            int fullWidth = 0, fullHeight = 0;
            double ratioWidth = (double) maxWidth, ratioHeight = (double) maxHeight;
            double ratioDiff = (measuredRatio / (ratioWidth / ratioHeight)) - 1.0;
            // The content is first fitted inside the parent at measuredRatio, the same fit
            // AspectRatioSurfaceView uses without cropping.
            if (ratioDiff > 0) {
                fullWidth = maxWidth;
                fullHeight = (int) (ratioWidth / measuredRatio);
            } else {
                fullHeight = maxHeight;
                fullWidth = (int) (ratioHeight * measuredRatio);
            }

            // Parent 1000x1000, 16:9, zoom 2: 1000x562 becomes 2000x1124. Offsets are then
            // clamped to ±500 and ±62.
            fullWidth *= zoom; fullHeight *= zoom;
            if (fullWidth <= maxWidth) offsetX = 0;
            else {
                int overW = (fullWidth - maxWidth) / 2;
                if (offsetX > overW) offsetX = overW;
                else if (offsetX < -overW) offsetX = -overW;
            }

            if (fullHeight <= maxHeight) offsetY = 0;
            else {
                int overH = (fullHeight - maxHeight) / 2;
                if (offsetY > overH) offsetY = overH;
                else if (offsetY < -overH) offsetY = -overH;
            }
        } else if (zoom < 1.0f) {
            // When zoomed out, only horizontal movement within the empty margin is allowed. Parent
            // width 1000 at zoom 0.5 gives ±250.
            final View view = (View) getParent();
            final int rawX = (int) downRawPoint.x, rawY = (int) downRawPoint.y;
            Rect rect = new Rect();
            int offsets[] = new int[2];
            view.getDrawingRect(rect);
            view.getLocationOnScreen(offsets);
            // The parent's drawing rectangle is moved to screen coordinates so it can be compared
            // with the raw down point.
            rect.offset(offsets[0], offsets[1]);
            // drags that started outside the parent move the view the other way
            final float dx = rect.contains(rawX, rawY) ? tx : -tx;
            offsetX += dx;
            offsetY = 0;
            final int maxWidth = view.getWidth(), maxHeight = view.getHeight();
            if (maxWidth * maxHeight <= 0) return;
            int fullWidth = (int) (maxWidth * zoom);
            if (fullWidth >= maxWidth) offsetX = 0;
            else {
                int overW = (maxWidth - fullWidth) / 2;
                if (offsetX > overW) offsetX = overW;
                else if (offsetX < -overW) offsetX = -overW;
            }
        } else {
            offsetX = offsetY = 0;
        }

        // A zero-length animation sets translationX and translationY at once.
        animate().translationX(offsetX).translationY(offsetY).setDuration(0).start();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // setScale requests layout only when the value changes, so the layout pass this causes
        // does not repeat once zoom is stable.
        if (getWidth() * getHeight() > 0) {
            if (zoom >= 1.0f) {
                setScale(zoom);
                setScaleX(1.0f);
                setScaleY(1.0f);
            } else {
                setScale(1);
                setScaleX(zoom);
                setScaleY(zoom);
            }
        }
        applyTranslation(0, 0);
        invalidate();
    }
}
