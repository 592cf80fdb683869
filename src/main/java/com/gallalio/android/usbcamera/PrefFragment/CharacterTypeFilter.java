package com.gallalio.android.usbcamera.PrefFragment;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops the whole inserted text if any character is a surrogate, an other symbol or a non-spacing
 * mark. Returning null keeps the input as typed.
 */
public final class CharacterTypeFilter implements InputFilter {
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; ++i) {
            int type = Character.getType(source.charAt(i));
            if(type == Character.SURROGATE || type == Character.OTHER_SYMBOL || type == Character.NON_SPACING_MARK) return "";
        }
        return null;
    }
}
