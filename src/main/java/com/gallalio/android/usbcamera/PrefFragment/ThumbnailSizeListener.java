/*
 * Shrinks decoded images so that neither side exceeds 300 pixels while keeping the aspect ratio.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.graphics.ImageDecoder;
import android.util.Size;

public final class ThumbnailSizeListener
        implements ImageDecoder.OnHeaderDecodedListener {
    @Override
    public void onHeaderDecoded(ImageDecoder decoder,
                                ImageDecoder.ImageInfo info, ImageDecoder.Source src) {
        Size size = info.getSize();
        int width = size.getWidth();
        int height = size.getHeight();
        int newWidth = 300;
        int newHeight = 300;
        // Images already within 300 by 300 decode at full size.
        if(width <= newWidth && height <= newHeight) return;
        if(width > height) { // 宽 > 高
            // 1200x800 gives 300x200; a square 400x400 goes to the else branch and gives 300x300.
            newHeight = newWidth * height / width;
        } else {
            newWidth = newHeight * width / height;
        }
        decoder.setTargetSize(newWidth, newHeight);
    }
}
