// Stand-in for XPopup (com.lxj.xpopup), which no registry serves: a popup that covers the window
// below its anchor view (Builder.atView), content at the top of that part, the shadow under it.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lxj.xpopup.core.AttachPopupView;

public class PartShadowPopupView extends AttachPopupView {
    public PartShadowPopupView(Context context) {
        super(context);
    }

    @Override
    protected void placeContent(FrameLayout.LayoutParams overlay, FrameLayout.LayoutParams content) {
        overlay.topMargin = anchorBottomLeft()[1] + popupInfo.offsetY;
        content.gravity = Gravity.TOP;
        if (getPopupWidth() <= 0) content.width = ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
