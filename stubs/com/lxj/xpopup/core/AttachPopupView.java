// Stand-in for XPopup (com.lxj.xpopup), which no registry serves: a popup whose content sits just
// below its anchor view (Builder.atView), moved by offsetX/offsetY.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

public class AttachPopupView extends BasePopupView {
    public AttachPopupView(Context context) {
        super(context);
    }

    @Override
    protected void placeContent(FrameLayout.LayoutParams overlay, FrameLayout.LayoutParams content) {
        int[] anchor = anchorBottomLeft();
        content.gravity = Gravity.TOP | Gravity.START;
        content.leftMargin = anchor[0] + popupInfo.offsetX;
        content.topMargin = anchor[1] + popupInfo.offsetY;
    }
}
