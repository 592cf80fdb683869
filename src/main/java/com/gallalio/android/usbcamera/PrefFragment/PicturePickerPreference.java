/*
 * A settings row that previews a watermark image from the app's files directory and changes its
 * summary depending on whether that image decodes. On each bind it looks up the row's summary and
 * image views, keeps them in public fields, and calls loadWatermarkImage, which needs those fields
 * set first.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.gallalio.android.usbcamerapro.R;

import java.io.File;

public final class PicturePickerPreference extends Preference {
    public TextView summaryText;
    public ImageView imageView;
    /**
     * Delegates to the two-argument constructor, so every constructor sets the custom
     * picturepicker layout.
     */
    public PicturePickerPreference(Context context) {
        this(context, null);
    }

    public PicturePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayoutResId = R.layout.picturepicker;
    }

    public PicturePickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLayoutResId = R.layout.picturepicker;
    }

    /**
     * Prefers app-specific external storage and falls back to internal files when that returns
     * null; the returned file need not exist.
     */
    public static File getWatermarkFile(Context context) {
        File f = context.getExternalFilesDir(null);
        if (f == null) {
            f = context.getFilesDir();
        }
        f = new File(f, "wtermark.logo");
        return f;
    }
    /**
     * Must run after onBindViewHolder has set imageView and summaryText. Any decode failure,
     * including a missing file, shows the app icon and the choose summary; success shows the
     * remove summary. Animated images are started so they play in the row.
     */
    public final void loadWatermarkImage() {
        final ImageView iv = imageView;
        final ImageDecoder.Source source = ImageDecoder.createSource(getWatermarkFile(mContext));
        try {
            final Drawable drawable = ImageDecoder.decodeDrawable(source, new ThumbnailSizeListener());
            iv.setImageDrawable(drawable);
            if (drawable instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) drawable).start();
            }
        } catch (Exception e) {
            iv.setImageResource(R.drawable.ic_appicon);
            summaryText.setText(R.string.watermark_choice_summary);
            return;
        }
        summaryText.setText(R.string.watermark_remove_summary);
    }
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        summaryText = (TextView) holder.findViewById(android.R.id.summary);
        imageView = (ImageView) holder.findViewById(R.id.imageView);
        loadWatermarkImage();
    }
}
