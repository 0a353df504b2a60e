package com.bridarex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * The settings' value slider: a seek bar whose value the screens set and whose value label they
 * may hide.
 */
public class SeekBarIndicated extends AppCompatSeekBar {
    private boolean progressTextHidden;

    public SeekBarIndicated(Context context) {
        super(context);
    }

    public SeekBarIndicated(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(int value) {
        setProgress(value);
    }

    public void setProgessTextHidden() {
        progressTextHidden = true;
    }
}
