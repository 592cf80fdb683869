package com.gallalio.android.usbcamera.PrefFragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.preference.Preference;
import androidx.preference.l_2;

import com.gallalio.android.usbcamerapro.R;

import java.util.ArrayList;
import java.util.List;

import math.GeometryUtils;

/**
 * Handler for the custom font preference. It only works for instances built with the five-argument
 * constructor (kind 0): any other kind fails the SharedPreferences cast below.
 */
public final class OverlayFontHandler implements l_2 {
    @Override
    public final boolean c(Preference preference) {
        // No stored custom font opens a picker for a .ttf file, with request code 6. An existing
        // font instead asks whether to remove it. Both branches return true.
        if (TextUtils.isEmpty(((SharedPreferences) this.source).getString("custom_font", ""))) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("font/ttf");
            // Openable restricts the picker to content that can be opened as a stream.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            ((VideoOverlayFragment) this.holder).startForResult(6, intent);
        } else {
            new AlertDialog.Builder((Context) this.target).setTitle(R.string.custom_font).setMessage(R.string.custom_font_remove_prompt).setPositiveButton(android.R.string.yes, new androidx.preference.g_2(4, this)).setNegativeButton(android.R.string.no, null).create().show();
        }
        return true;
    }

    // Selects which of the roles of this class the instance plays; only 2 changes toString.
    public final int kind;
    public Object holder;
    public final Object source;
    public final Object target;
    public Object extra;
    public Object entries;

    /**
     * Kind 3 holds the MotionLayout in source and starts with two empty lists in target and
     * holder.
     */
    public OverlayFontHandler(MotionLayout source) { kind = 3; this.target = new ArrayList(); this.holder = new ArrayList(); this.source = source; }

    /**
     * Kind 1 uses the same host view as both source and target. setWillNotDraw(false) is needed,
     * or the ViewGroup skips its own draw pass. The overlay paint starts transparent, so nothing
     * covers the content until setColor2 is called.
     */
    public OverlayFontHandler(reveal.RevealWidget host) { kind = 1; this.source = (ViewGroup) host; this.target = (ViewGroup) (View) host; ((View) host).setWillNotDraw(false); new Path(); new Paint(7); this.extra = new Paint(1); ((Paint) this.extra).setColor(Color.TRANSPARENT); }

    /**
     * Drawing order is content first, then a full-size rectangle in the overlay colour (skipped
     * while its alpha is 0), then the drawable on top.
     */
    public void draw2(Canvas canvas) {
        Paint paint = (Paint) this.extra;
        ViewGroup host = (ViewGroup) this.source;
        ViewGroup target = (ViewGroup) this.target;
        reveal.RevealInfo point = (reveal.RevealInfo) this.entries;
        if (point == null || point.radius == +Float.MAX_VALUE) {
            ((reveal.RevealWidget) host).drawContent(canvas);
            if (Color.alpha(paint.getColor()) != 0) {
                canvas.drawRect(
                        0,
                        0,
                        target.getWidth(),
                        target.getHeight(),
                        paint
                );
            }
        } else {
            ((reveal.RevealWidget) host).drawContent(canvas);
            if (Color.alpha(paint.getColor()) != 0) {
                canvas.drawRect(
                        0,
                        0,
                        target.getWidth(),
                        target.getHeight(),
                        paint
                );
            }
        }
        // The drawable is centred on the point. With bounds 40x20 and centre (100,50), the canvas
        // moves by (80,40). It is moved back afterwards so later drawing keeps the original
        // origin. Nothing is drawn while holder is null, which it is until setDrawable.
        if (this.holder != null && ((reveal.RevealInfo) this.entries) != null) {
            Rect rect = ((Drawable) this.holder).getBounds();
            float ttt = ((reveal.RevealInfo) this.entries).centerX - rect.width() / 2.0F;
            float yyy = ((reveal.RevealInfo) this.entries).centerY - rect.height() / 2.0F;
            canvas.translate(ttt, yyy);
            ((Drawable) this.holder).draw(canvas);
            canvas.translate(-ttt, -yyy);
        }
    }

    /**
     * Kind 2: authority, package and certificates must be non-null, otherwise this throws
     * NullPointerException, but query may be null. The identifier in holder joins the three with
     * "-", and a null query becomes the text "null".
     */
    public OverlayFontHandler(String providerAuthority, String providerPackage, String query, List certificates) { kind = 2; if (providerAuthority == null) throw new NullPointerException(); this.source = providerAuthority; if (providerPackage == null) throw new NullPointerException(); this.target = providerPackage; this.extra = query; if (certificates == null) throw new NullPointerException(); this.entries = certificates; this.holder = providerAuthority + "-" + providerPackage + "-" + query; }
    /**
     * Returns null when no point is set. A radius stored as Float.MAX_VALUE is replaced with the
     * distance to the furthest corner at the host's current size.
     */
    public reveal.RevealInfo snapshotPoint() {
        reveal.RevealInfo point = (reveal.RevealInfo) this.entries;
        if (point == null) {
            return null;
        } else {
            reveal.RevealInfo spot = new reveal.RevealInfo(point);
            if (spot.radius == +Float.MAX_VALUE) {
                ViewGroup host = (ViewGroup) this.target;
                spot.radius = GeometryUtils.distanceToFurthestCorner(spot.centerX, spot.centerY, host.getWidth(), host.getHeight());
            }
            return spot;
        }
    }

    public OverlayFontHandler(VideoOverlayFragment videoOverlayFragment, SharedPreferences sharedPreferences, Context context, Preference preference, Preference preference2) { kind = 0; this.holder = videoOverlayFragment; this.source = sharedPreferences; this.target = context; this.extra = preference; this.entries = preference2; }
    /**
     * True only when the content is opaque and there is either no point or one marked with the
     * Float.MAX_VALUE radius.
     */
    public boolean hasPendingPoint() {
        return ((reveal.RevealWidget) (ViewGroup) this.source).isContentOpaque() && (this.entries == null || ((reveal.RevealInfo) this.entries).radius == +Float.MAX_VALUE);
    }

    /**
     * Only kind 2 has a custom form. It expects entries to be a list of lists of byte arrays and
     * prints each array in Base64 with flag 0.
     */
    @Override public String toString() { switch (kind) { default: return super.toString(); case 2: { List certs = ((List) this.entries); StringBuilder sb = new StringBuilder(); sb.append("FontRequest {mProviderAuthority: " + ((String) this.source) + ", mProviderPackage: " + ((String) this.target) + ", mQuery: " + ((String) this.extra) + ", mCertificates:"); for (int i = 0; i < certs.size(); ++i) { sb.append(" ["); List certSet = (List) certs.get(i); for (int j = 0; j < certSet.size(); ++j) { sb.append(" \""); byte[] bytes = (byte[]) certSet.get(j); sb.append(Base64.encodeToString(bytes, 0)); sb.append("\""); } sb.append(" ]"); } sb.append("}"); sb.append("mCertificatesArray: " + 0); return sb.toString(); } } }

    /**
     * Invalidate so the new overlay colour is drawn on the next pass.
     */
    public void setColor2(int i) { ((Paint) this.extra).setColor(i); ((ViewGroup) this.target).invalidate(); }

    public void setDrawable(Drawable drawable) { this.holder = drawable; ((ViewGroup) this.target).invalidate(); }

    /**
     * Null clears the point. Otherwise an already stored instance is updated field by field rather
     * than replaced.
     */
    public void setPoint(reveal.RevealInfo point) {
        ViewGroup host = (ViewGroup) this.target;
        if (point == null) {
            this.entries = null;
        } else {
            if (this.entries == null) {
                this.entries = new reveal.RevealInfo(point);
            } else {
                reveal.RevealInfo copyPoint = (reveal.RevealInfo) this.entries;
                float mycanvaspoint_x = point.centerX;
                float mycanvaspoint_y = point.centerY;
                float mycanvaspoint_v = point.radius;
                copyPoint.centerX = mycanvaspoint_x;
                copyPoint.centerY = mycanvaspoint_y;
                copyPoint.radius = mycanvaspoint_v;
            }

            // A radius reaching the furthest corner, within 0.0001 for float error, is stored as
            // Float.MAX_VALUE. That marks full coverage independently of the size, so
            // snapshotPoint recomputes it if the host is resized.
            if (point.radius + 0.0001F >= GeometryUtils.distanceToFurthestCorner(
                    point.centerX,
                    point.centerY,
                    host.getWidth(),
                    host.getHeight()
            )) {
                ((reveal.RevealInfo) this.entries).radius = +Float.MAX_VALUE;
            }
        }
        // Redraw happens in every case, including when the point was cleared.
        host.invalidate();
    }
}
