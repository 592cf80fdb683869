package com.gallalio.android.usbcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.gallalio.android.USBVideo.Size;

/**
 * The video-size dialog's view (like AudioFormatView): spinners for the UVC format and the sizes /
 * frame rates the camera offers; getSelectedSize returns the chosen size (format, width, height,
 * frame interval) or null when nothing is chosen.
 */
public class VideoFormatView extends LinearLayout {
    public VideoFormatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoFormatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Size getSelectedSize() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
