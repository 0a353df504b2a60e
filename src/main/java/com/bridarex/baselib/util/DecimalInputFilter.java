package com.bridarex.baselib.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a number field to one digit after the decimal point (a calibration reading such as 24.2):
 * an edit that would give a second decimal digit is refused.
 */
public class DecimalInputFilter implements InputFilter {
    private static final int DECIMAL_DIGITS = 1;

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        int point = result.indexOf('.');
        if (point >= 0 && result.length() - point - 1 > DECIMAL_DIGITS) {
            return "";
        }
        return null;
    }
}
