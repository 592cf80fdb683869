package app.colors;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.StateSet;

import app.graphics.ColorUtils;

/** Helper class for building all three state color list. */
public abstract class ColorStateListHelper {

    public static final int[] pressedState = { android.R.attr.state_pressed };
    public static final int[] focusedState = { android.R.attr.state_focused };
    public static final int[] selectedPressedState = { android.R.attr.state_selected, android.R.attr.state_pressed };
    public static final int[] selectedState = { android.R.attr.state_selected };

    /** Returns new color state list constructed based on the specified base list. */
    public static ColorStateList buildStateList(ColorStateList baseColors) {
        // The first matching spec wins. StateSet.NOTHING matches any state, so it must stay last.
        // Selected rows take the selected+pressed color, focused rows the focused color, and
        // everything else the pressed color.
        return new ColorStateList(
                new int[][] { selectedState, focusedState, StateSet.NOTHING },
                new int[] { stateColor(baseColors, selectedPressedState), stateColor(baseColors, focusedState), stateColor(baseColors, pressedState) }
        );
    }

    public static int stateColor(ColorStateList colorStateList, int[] state) {
        int baseColor = colorStateList != null ? colorStateList.getColorForState(state, colorStateList.getDefaultColor()) : 0;
        // Alpha is doubled and capped, for example 64 becomes 128 and 200 becomes 255. A null list
        // gives 0.
        return ColorUtils.withAlpha(baseColor, Math.min(Color.alpha(baseColor) * 2, 255));
    }

    /**
     * Takes the original ColorStateList as an argument and creates a new ColorStateList if the original is null,
     * with the original having priority.
     */
    public static ColorStateList orEmpty(ColorStateList colorStateList) {
        // Falls back to a fully transparent list.
        return colorStateList != null ? colorStateList : ColorStateList.valueOf(0);
    }
}
