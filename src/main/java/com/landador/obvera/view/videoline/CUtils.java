/*
 * Converts dp and sp to whole pixels using the system display metrics, rounding half away from
 * zero: at density 2.75, 1.5dp gives 4.625, so 4.
 */
package com.landador.obvera.view.videoline;

import android.content.res.Resources;

public class CUtils {
    public CUtils() {
    }

    public static int dp2px(float dpValue) {
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (scale * dpValue + (dpValue >= 0.0F ? 1 : -1) * 0.5F);
    }

    public static int sp2px(float spValue) {
        float fontScale = Resources.getSystem().getDisplayMetrics().scaledDensity;
        return (int) (fontScale * spValue + (spValue >= 0.0F ? 1 : -1) * 0.5F);
    }
}
