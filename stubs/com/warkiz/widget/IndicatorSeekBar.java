// Stand-in for IndicatorSeekBar (com.warkiz.widget), which no registry serves. Plain form: a
// SeekBar whose range and start come from the XML attributes isb_min, isb_max and isb_progress.
package com.warkiz.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float progress = 0;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            int attrId = attrs.getAttributeNameResource(i);
            if (attrId == 0) continue;
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attrId});
            switch (attrs.getAttributeName(i)) {
                case "isb_min": setMin(Math.round(a.getFloat(0, 0))); break;
                case "isb_max": setMax(Math.round(a.getFloat(0, 100))); break;
                case "isb_progress": progress = a.getFloat(0, 0); break;
                default: break;
            }
            a.recycle();
        }
        setProgress(progress);
    }

    public synchronized void setProgress(float progress) {
        setProgress(Math.round(progress));
    }
}
