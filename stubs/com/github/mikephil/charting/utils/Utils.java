// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), which no registry serves.
// Unit conversion and number rounding used by the chart parts.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

public final class Utils {
    private Utils() {
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** The number rounded to its first significant digit: 0.0347 gives 0.03, 487 gives 500. */
    public static float roundToNextSignificant(double number) {
        if (Double.isInfinite(number) || Double.isNaN(number) || number == 0.0) return 0;
        float d = (float) Math.ceil((float) Math.log10(number < 0 ? -number : number));
        int pw = 1 - (int) d;
        float magnitude = (float) Math.pow(10, pw);
        long shifted = Math.round(number * magnitude);
        return shifted / magnitude;
    }

    /** How many decimals a value of this size needs to be told apart from its neighbours. */
    public static int getDecimals(float number) {
        float i = roundToNextSignificant(number);
        if (Float.isInfinite(i) || i == 0) return 0;
        return (int) Math.ceil(-Math.log10(i)) + 2;
    }
}
