package com.gallalio.android.usbcamera.PrefFragment;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops the whole inserted text if any character has type 19, 28 or 6. Returning null keeps the
 * input as typed.
 */
public final class CharacterTypeFilter implements InputFilter {
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; ++i) {
            int type = Character.getType(source.charAt(i));
            if(type == 19 || type == 28 || type == 6) return "";
        }
        return null;
    }
}
