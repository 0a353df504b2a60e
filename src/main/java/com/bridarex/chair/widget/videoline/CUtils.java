/*
 * Converts dp and sp values to pixels with the system display metrics.
 */
package com.bridarex.chair.widget.videoline;

import android.content.res.Resources;

public class CUtils {

    public static int dp2px(final float dp) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // Adding a sign-matched 0.5 before truncating rounds half away from zero, so 2.6 becomes
        // 3.
        return (int) (dp * scale + (dp >= 0.0F ? 1 : -1) * 0.5F);
    }

    public static int sp2px(final float sp) {
        final float scale = Resources.getSystem().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + (sp >= 0.0F ? 1 : -1) * 0.5F);
    }
}
