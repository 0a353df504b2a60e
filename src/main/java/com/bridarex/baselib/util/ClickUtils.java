package com.bridarex.baselib.util;

import android.view.View;

import com.bridarex.baselib.R;

public class ClickUtils {
    /** The last click that isClickAllowed let through. */
    private static long lastAllowedClick;

    /**
     * For a click with no view at hand: false within 1000 ms of the last click it allowed.
     */
    public static synchronized boolean isClickAllowed() {
        long now = System.currentTimeMillis();
        if (now - lastAllowedClick < 1000) {
            return false;
        }
        lastAllowedClick = now;
        return true;
    }

    public static boolean isFastClick(View view) {
        return isFastClickWithin(view, 1000);
    }

    /**
     * isSlow is ignored; the window is always 1300 ms.
     */
    public static boolean isFastClickSlow(View view, boolean isSlow) {
        return isFastClickWithin(view, 1300);
    }

    /**
     * Keeps the last accepted click time in the view's tag. The first click is never fast, and a
     * fast click does not reset the stored time.
     */
    public static boolean isFastClickWithin(View view, long thresholdMs) {
        long currentTime = System.currentTimeMillis();

        Object tag = view.getTag(R.id.last_click_time);
        if (tag == null) {
            view.setTag(R.id.last_click_time, currentTime);
            return false;
        }

        boolean isFastClick = currentTime - (Long) tag < thresholdMs;
        if (!isFastClick) {
            view.setTag(R.id.last_click_time, currentTime);
        }
        return isFastClick;
    }
}
