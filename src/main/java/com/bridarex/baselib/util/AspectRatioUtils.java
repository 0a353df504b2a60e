/*
 * Sizes a view to full width and a 16:9 height taken from the screen width. For example, 1080 px
 * gives 1080*9/16 = 607, since integer division drops the .5.
 */
package com.bridarex.baselib.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;


public class AspectRatioUtils {
    public static void setAspectHeight(Context context, View view) {
        int width = ScreenUtils.getScreenWidth(context);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = width * 9 / 16;
        view.setLayoutParams(layoutParams);
    }
}
