// Stand-in for XPopup (com.lxj.xpopup), which no registry serves: the options XPopup.Builder
// gives a popup.
package com.lxj.xpopup.core;

import android.view.View;

import com.lxj.xpopup.enums.PopupAnimation;
import com.lxj.xpopup.interfaces.XPopupCallback;

public class PopupInfo {
    public View atView;
    public Boolean hasShadowBg = true;
    public Boolean isDismissOnTouchOutside = true;
    public Boolean isDismissOnBackPressed = true;
    /**
     * XPopup lets a bottom popup be dragged closed when true; this stub ignores it.
     */
    public Boolean enableDrag = true;
    public boolean isDestroyOnDismiss;
    public boolean isViewMode;
    public PopupAnimation popupAnimation;
    public XPopupCallback xPopupCallback;
    public int maxWidth;
    public int maxHeight;
    public int popupWidth;
    public int popupHeight;
    public int offsetX;
    public int offsetY;
}
