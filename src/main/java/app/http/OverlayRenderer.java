package app.http;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.ActionRunnable;

import app.ui.CameraUtils;

import com.gallalio.android.UI.SimpleTextureView;
import com.gallalio.android.usbcamera.PrefFragment.PicturePickerPreference;
import com.gallalio.android.usbcamera.PrefFragment.VideoOverlayFragment;
import com.gallalio.android.usbcamera.USBCameraService;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The video overlay (OSD) of USBCameraService: the date-time, custom text, location and battery
 * lines in the chosen font, style and colours at "text_position", and the watermark image at
 * "watermark_position", each drawn into an ARGB box that blend mixes into every I420 frame. run()
 * redraws it (once a second, 20 times a second while a long line scrolls, on a settings change and
 * for a new frame size) and shows the text on the indicator view. An animated watermark posts
 * androidx.activity.ActionRunnable(16, this) for each of its frames, which calls renderDrawable with stopped
 * set for the duration of that render.
 */
public final class OverlayRenderer implements Runnable, Drawable.Callback, SharedPreferences.OnSharedPreferenceChangeListener {
    public boolean stopped;
    /** The watermark as decoded (animated or still); null when none is set. */
    public Drawable animatedDrawable;
    /** The watermark at its size in the video. */
    public Bitmap overlayBitmap;
    private final USBCameraService service;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap textBitmap;
    /** Font file or family and style of paint's typeface; file, size and position of the loaded
     *  watermark. */
    private String typefaceKey, watermarkKey;
    private int watermarkPosition;
    /** The frame size the boxes are made for. */
    private volatile int width, height;
    private volatile Box text, watermark;

    public OverlayRenderer(USBCameraService service) {
        this.service = service;
    }

    /** Draws the drawable's current frame into the renderer's overlay bitmap (scaled to it) and
     *  makes it the watermark box. */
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
            renderer.watermark = new Box(bitmap, renderer.watermarkPosition, renderer.width, renderer.height);
        }
    }

    /** Mixes the overlay into an I420 frame; a frame of another size has the overlay redrawn for
     *  it first. */
    public void blend(ByteBuffer frame, int width, int height) {
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            service.runOnMainThread(this);
            return;
        }
        final Box watermarkBox = watermark, textBox = text;
        if (watermarkBox != null) {
            watermarkBox.blend(frame, width, height);
        }
        if (textBox != null) {
            textBox.blend(frame, width, height);
        }
    }

    /** Redraws the overlay when an overlay is set (service.indicatorEnabled) and a frame size is
     *  known, and schedules the next redraw. Main thread. */
    @Override
    public void run() {
        service.handler.removeCallbacks(this);
        service.indicatorEnabled = service.isIndicatorAvailable();
        if (width <= 0 || height <= 0) {
            width = service.getVideoWidth();
            height = service.getVideoHeight();
        }
        final int w = width, h = height;
        long delay = 1000 - System.currentTimeMillis() % 1000;
        if (!service.indicatorEnabled || w <= 0 || h <= 0) {
            text = null;
            loadWatermark(null, w, h);
        } else {
            final SharedPreferences preferences = service.preferences;
            final File file = PicturePickerPreference.getWatermarkFile(service);
            watermarkPosition = CameraUtils.parseIntOr(3, preferences.getString("watermark_position", "3"));
            final String key = file.lastModified() + "/" + file.length() + "/" + watermarkPosition + "/" + w + "x" + h;
            if (!key.equals(watermarkKey)) {
                loadWatermark(file.exists() ? file : null, w, h);
                watermarkKey = key;
            }
            if (drawText(preferences, w, h)) {
                delay = 50;
            }
            final SimpleTextureView view = (SimpleTextureView) CameraUtils.getReferent(service.indicatorViewRef);
            final Canvas canvas = view != null && view.getVisibility() == View.VISIBLE ? view.lockCanvas() : null;
            if (canvas != null) {
                // the text box at the view's left, scaled to fit it
                final Bitmap bitmap = textBitmap;
                final float scale = Math.min((float) canvas.getWidth() / bitmap.getWidth(), (float) canvas.getHeight() / bitmap.getHeight());
                view.setOpaque(false);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(bitmap, null, new RectF(0, 0, bitmap.getWidth() * scale, bitmap.getHeight() * scale), null);
                view.unlockCanvasAndPost(canvas);
            }
        }
        service.handler.postDelayed(this, delay);
    }

    /** Replaces the watermark by the image in file (null: none), scaled to fit a quarter of the
     *  frame's width and height; an animated image is started. */
    private void loadWatermark(File file, int w, int h) {
        final Drawable old = animatedDrawable;
        if (old != null) {
            old.setCallback(null);
            if (old instanceof Animatable) {
                ((Animatable) old).stop();
            }
        }
        animatedDrawable = null;
        overlayBitmap = null;
        watermark = null;
        watermarkKey = null;
        if (file == null) {
            return;
        }
        final Drawable drawable;
        try {
            drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(file));
        } catch (IOException e) {
            // not an image: no watermark
            return;
        }
        final int imageWidth = Math.max(1, drawable.getIntrinsicWidth()), imageHeight = Math.max(1, drawable.getIntrinsicHeight());
        final float scale = Math.min(1f, Math.min(w / 4f / imageWidth, h / 4f / imageHeight));
        overlayBitmap = Bitmap.createBitmap(Math.max(1, Math.round(imageWidth * scale)), Math.max(1, Math.round(imageHeight * scale)), Bitmap.Config.ARGB_8888);
        animatedDrawable = drawable;
        drawable.setCallback(this);
        renderDrawable(this, drawable);
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    /** Draws the text lines into the text box for a w x h frame: the date-time ("custom_dt_format",
     *  default "yyyy-MM-dd E HH:mm:ss"), each line of "text_custom", the location when shown and
     *  the battery state, one per line on "background_color". A line wider than the frame is cut
     *  off, or scrolls with "animate_long_text" = 1; true while one scrolls. */
    private boolean drawText(SharedPreferences preferences, int w, int h) {
        final ArrayList<String> lines = new ArrayList<>();
        final String format = preferences.getString("custom_dt_format", "");
        lines.add(new SimpleDateFormat(TextUtils.isEmpty(format) ? "yyyy-MM-dd E HH:mm:ss" : format).format(new Date()));
        final String custom = preferences.getString("text_custom", "");
        if (!TextUtils.isEmpty(custom)) {
            lines.addAll(Arrays.asList(custom.split("\n")));
        }
        if (service.locationOsdEnabled && service.locationText != null) {
            lines.add(service.locationText);
        }
        if (service.batteryInfo != null) {
            lines.add(service.batteryInfo);
        }
        // font_style values are the Typeface style constants; a custom font file goes before the family
        final int style = CameraUtils.parseIntOr(0, preferences.getString("font_style", "0"));
        final File fontFile = VideoOverlayFragment.getCustomFontFile(service);
        final String family = preferences.getString("text_font", VideoOverlayFragment.DEFAULT_FONT);
        final String typeface = (fontFile != null ? fontFile.getPath() : family) + "/" + style;
        if (!typeface.equals(typefaceKey)) {
            typefaceKey = typeface;
            paint.setTypeface(Typeface.create(fontFile != null ? Typeface.createFromFile(fontFile) : Typeface.create(family, Typeface.NORMAL), style));
        }
        paint.setTextSize(h / 20f);
        paint.setColor(preferences.getInt("text_color", Color.WHITE));
        final Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        final int lineHeight = metrics.descent - metrics.ascent;
        final int pad = lineHeight / 4;
        final int maxWidth = Math.max(1, w - 2 * (h / 48) - 2 * pad);
        float textWidth = 0;
        for (String line : lines) {
            textWidth = Math.max(textWidth, paint.measureText(line));
        }
        final int boxWidth = Math.min((int) Math.ceil(textWidth), maxWidth) + 2 * pad;
        final int boxHeight = lines.size() * lineHeight + 2 * pad;
        Bitmap bitmap = textBitmap;
        if (bitmap == null || bitmap.getWidth() != boxWidth || bitmap.getHeight() != boxHeight) {
            textBitmap = bitmap = Bitmap.createBitmap(boxWidth, boxHeight, Bitmap.Config.ARGB_8888);
        }
        bitmap.eraseColor(preferences.getInt("background_color", Color.TRANSPARENT));
        final Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(pad, 0, boxWidth - pad, boxHeight);
        // lines line up at the side of the box the position is at
        final int position = CameraUtils.parseIntOr(0, preferences.getString("text_position", "0"));
        final boolean left = position == 0 || position == 2 || position == 5;
        final boolean right = position == 1 || position == 3 || position == 6;
        final boolean scroll = "1".equals(preferences.getString("animate_long_text", "0"));
        boolean scrolling = false;
        for (int i = 0; i < lines.size(); i++) {
            final String line = lines.get(i);
            final float lineWidth = paint.measureText(line);
            final float baseline = pad + i * lineHeight - metrics.ascent;
            if (lineWidth > maxWidth && scroll) {
                // two line heights a second, the start following the end after a gap
                final float gap = 2 * lineHeight;
                final float offset = SystemClock.uptimeMillis() * lineHeight / 500 % (long) (lineWidth + gap);
                canvas.drawText(line, pad - offset, baseline, paint);
                canvas.drawText(line, pad - offset + lineWidth + gap, baseline, paint);
                scrolling = true;
            } else {
                canvas.drawText(line, lineWidth > maxWidth || left ? pad : right ? boxWidth - pad - lineWidth : (boxWidth - lineWidth) / 2, baseline, paint);
            }
        }
        text = new Box(bitmap, position, w, h);
        return scrolling;
    }

    /** Overlay settings changed: the location source follows "display_gps_location" /
     *  "speed_unit", and the overlay is redrawn. */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if ("display_gps_location".equals(key) || "speed_unit".equals(key)) {
            service.locationOsdEnabled = preferences.getBoolean("display_gps_location", false);
            service.useMetricUnits = "0".equals(preferences.getString("speed_unit", "0"));
            if (service.locationOsdEnabled && service.locationManager != null
                    && service.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                service.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, service.locationListener, Looper.getMainLooper());
            }
        }
        run();
    }

    /** A new frame of the animated watermark is due (not while one is being rendered). */
    @Override
    public void invalidateDrawable(Drawable who) {
        if (!stopped && who == animatedDrawable) {
            service.runOnMainThread(new ActionRunnable(16, this));
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        service.handler.postAtTime(what, who, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        service.handler.removeCallbacks(what, who);
    }

    /** One ARGB box of the overlay at its place (position 0..8 as in pref_position_values, a
     *  margin of 1/48 of the frame height from the edges) in frames of one size. */
    private static final class Box {
        final int x, y, width, height;
        final int[] pixels;

        Box(Bitmap bitmap, int position, int frameWidth, int frameHeight) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            final int margin = frameHeight / 48;
            // even, so that a chroma sample covers four box pixels
            x = CameraUtils.placeLeft(position, frameWidth, width, margin) & ~1;
            y = CameraUtils.placeTop(position, frameHeight, height, margin) & ~1;
        }

        /** Alpha-blends the box into the I420 frame (frameWidth x frameHeight), within the frame;
         *  a chroma sample takes the colour of the top-left pixel of its 2x2 block. */
        void blend(ByteBuffer frame, int frameWidth, int frameHeight) {
            final int left = Math.max(0, x), right = Math.min(frameWidth, x + width);
            final int top = Math.max(0, y), bottom = Math.min(frameHeight, y + height);
            final int uBase = frameWidth * frameHeight, vBase = uBase + (frameWidth / 2) * (frameHeight / 2);
            for (int row = top; row < bottom; row++) {
                final int source = (row - y) * width - x;
                final int luma = row * frameWidth;
                final int chroma = (row / 2) * (frameWidth / 2);
                for (int col = left; col < right; col++) {
                    final int argb = pixels[source + col];
                    final int a = argb >>> 24;
                    if (a == 0) {
                        continue;
                    }
                    final int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
                    final int yValue = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                    final int yOld = frame.get(luma + col) & 0xFF;
                    frame.put(luma + col, (byte) (yOld + (yValue - yOld) * a / 255));
                    if ((row & 1) == 0 && (col & 1) == 0) {
                        final int u = uBase + chroma + col / 2, v = vBase + chroma + col / 2;
                        final int uOld = frame.get(u) & 0xFF, vOld = frame.get(v) & 0xFF;
                        final int uValue = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                        final int vValue = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                        frame.put(u, (byte) (uOld + (uValue - uOld) * a / 255));
                        frame.put(v, (byte) (vOld + (vValue - vOld) * a / 255));
                    }
                }
            }
        }
    }
}
