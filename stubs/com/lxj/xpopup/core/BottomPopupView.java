// Stand-in for XPopup (com.lxj.xpopup), which no registry serves: a popup whose content sits at
// the bottom of the window, across its width.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BottomPopupView extends BasePopupView {
    public BottomPopupView(Context context) {
        super(context);
    }

    @Override
    protected void placeContent(FrameLayout.LayoutParams overlay, FrameLayout.LayoutParams content) {
        content.gravity = Gravity.BOTTOM;
        if (getPopupWidth() <= 0) content.width = ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
