// Stand-in for XPopup (com.lxj.xpopup), which no registry serves: the popup life-cycle callback.
package com.lxj.xpopup.interfaces;

import com.lxj.xpopup.core.BasePopupView;

public interface XPopupCallback {
    /** Once, after the popup's content is built (its onCreate ran). */
    void onCreated(BasePopupView popupView);

    void beforeShow(BasePopupView popupView);

    void onShow(BasePopupView popupView);

    void beforeDismiss(BasePopupView popupView);

    void onDismiss(BasePopupView popupView);

    /** The back key on a showing popup; true means handled, so the popup is not dismissed. */
    boolean onBackPressed(BasePopupView popupView);
}
