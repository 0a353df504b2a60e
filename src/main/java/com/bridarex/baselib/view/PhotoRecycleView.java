package com.bridarex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The list of the photo and video preview pages; the screens give it its layout manager, adapter
 * and scroll listener.
 */
public class PhotoRecycleView extends RecyclerView {

    public PhotoRecycleView(Context context) {
        super(context);
    }

    public PhotoRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
