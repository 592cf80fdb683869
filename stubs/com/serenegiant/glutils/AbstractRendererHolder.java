package com.serenegiant.glutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Stand-in for serenegiant's AbstractRendererHolder: owns an input Surface (getSurface) and copies
 * every frame drawn into it to each output Surface added with addSurface, scaled to the output.
 * The input is an ImageReader's Surface; frames are copied on a worker thread through a Bitmap drawn
 * on each output's hardware canvas.
 */
public abstract class AbstractRendererHolder {
    private final SparseArray<Surface> outputs = new SparseArray<>();
    private final HandlerThread thread = new HandlerThread("RendererHolder");
    private final Handler handler;
    private int width;
    private int height;
    private ImageReader reader;
    private Bitmap frame;

    protected AbstractRendererHolder(int width, int height) {
        this.width = width;
        this.height = height;
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * The input Surface to draw frames into, at the current size. A fresh one is made when the
     * previous one was released or the size changed.
     */
    public synchronized Surface getSurface() {
        if (reader == null || !reader.getSurface().isValid()
                || reader.getWidth() != width || reader.getHeight() != height) {
            if (reader != null) {
                reader.close();
            }
            reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            reader.setOnImageAvailableListener(this::copyFrame, handler);
        }
        return reader.getSurface();
    }

    /** Sets the input size; the next getSurface() has it. */
    public synchronized void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Adds an output Surface under the id (the boolean, "recordable", changes nothing here). */
    public void addSurface(int id, Surface surface, boolean recordable) {
        synchronized (outputs) {
            outputs.put(id, surface);
        }
    }

    public void removeSurface(int id) {
        synchronized (outputs) {
            outputs.remove(id);
        }
    }

    public synchronized void release() {
        synchronized (outputs) {
            outputs.clear();
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        thread.quitSafely();
    }

    private void copyFrame(ImageReader source) {
        Image image;
        try {
            image = source.acquireNextImage();
        } catch (IllegalStateException e) {
            return;
        }
        if (image == null) {
            return;
        }
        try {
            Image.Plane plane = image.getPlanes()[0];
            int w = image.getWidth();
            int h = image.getHeight();
            int rowPixels = plane.getRowStride() / plane.getPixelStride();
            if (frame == null || frame.getWidth() != rowPixels || frame.getHeight() != h) {
                frame = Bitmap.createBitmap(rowPixels, h, Bitmap.Config.ARGB_8888);
            }
            ByteBuffer buffer = plane.getBuffer();
            buffer.rewind();
            if (buffer.remaining() < frame.getByteCount()) {
                // the last row of the image may stop short of the row stride
                ByteBuffer whole = ByteBuffer.allocate(frame.getByteCount());
                whole.put(buffer);
                whole.rewind();
                buffer = whole;
            }
            frame.copyPixelsFromBuffer(buffer);
            Rect src = new Rect(0, 0, w, h);
            synchronized (outputs) {
                for (int index = 0; index < outputs.size(); index++) {
                    Surface output = outputs.valueAt(index);
                    if (!output.isValid()) {
                        continue;
                    }
                    try {
                        Canvas canvas = output.lockHardwareCanvas();
                        canvas.drawBitmap(frame, src, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                        output.unlockCanvasAndPost(canvas);
                    } catch (IllegalArgumentException | IllegalStateException | Surface.OutOfResourcesException e) {
                        // the output went away meanwhile: skip it
                    }
                }
            }
        } catch (IllegalStateException e) {
            // the input was replaced or released while this frame was read: drop the frame
        } finally {
            image.close();
        }
    }
}
