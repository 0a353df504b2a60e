/*
 * Derives state colour lists from an existing ColorStateList by looking up a colour for a state
 * set and doubling its alpha, capped at 255. It also offers a null-to-transparent fallback and a
 * check that a state array is both enabled and interactive.
 */
package widget.colors;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.StateSet;

public class WidgetColors {
    public static final int[] ENABLED_PRESSED_STATE;
    public static final int[] FOCUSED_STATE;
    public static final int[] PRESSED_STATE;
    public static final int[] SELECTED_PRESSED_STATE;
    public static final int[] SELECTED_STATE;
    public static final String TAG = WidgetColors.class.getSimpleName();

    static {
        PRESSED_STATE = new int[]{android.R.attr.state_pressed};
        FOCUSED_STATE = new int[]{android.R.attr.state_focused};
        SELECTED_PRESSED_STATE = new int[]{android.R.attr.state_selected, android.R.attr.state_pressed};
        SELECTED_STATE = new int[]{android.R.attr.state_selected};
        ENABLED_PRESSED_STATE = new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed};
    }

    public static ColorStateList buildColorStateList(ColorStateList colorStateList) {
        // ColorStateList takes the first state set that matches, so selected beats focused and
        // StateSet.NOTHING catches the rest; the colours come from the selected+pressed, focused
        // and pressed lookups in that order.
        return new ColorStateList(new int[][] { SELECTED_STATE, FOCUSED_STATE, StateSet.NOTHING }, new int[] { getColorForStates(colorStateList, SELECTED_PRESSED_STATE), getColorForStates(colorStateList, FOCUSED_STATE), getColorForStates(colorStateList, PRESSED_STATE) });
    }

    public static int getHighlightColor(int color) {
        // Alpha 100 becomes 200, alpha 200 is capped at 255 and alpha 0 stays 0; the RGB part is
        // unchanged.
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, Math.min(Color.alpha(color) * 2, 255));
    }

    public static int getColorForStates(ColorStateList colorStateList, int[] states) {
        // A null list yields 0, which stays 0 after highlighting.
        return getHighlightColor(colorStateList != null ? colorStateList.getColorForState(states, colorStateList.getDefaultColor()) : 0);
    }

    public static ColorStateList getNonNullColorList(ColorStateList colorStateList) {
        return colorStateList != null ? colorStateList : ColorStateList.valueOf(Color.TRANSPARENT);
    }

    public static boolean isEnabledInteractive(int[] states) {
        boolean enabled = false;
        boolean interactive = false;
        for (int state : states) {
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            } else if (state == android.R.attr.state_focused || state == android.R.attr.state_pressed
                    || state == android.R.attr.state_hovered) {
                interactive = true;
            }
        }
        // Order in the array does not matter; an empty array returns false.
        return enabled && interactive;
    }
}
