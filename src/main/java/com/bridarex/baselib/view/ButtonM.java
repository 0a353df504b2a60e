package com.bridarex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The live views' text buttons (quality, scale): a plain button whose label the screens set.
 */
public class ButtonM extends AppCompatButton {
    public ButtonM(Context context) {
        super(context);
    }

    public ButtonM(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonM(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
