// Stand-in for XPopup (com.lxj.xpopup), which no registry serves: the animation a popup is asked
// to use. The stand-in keeps the choice in PopupInfo and shows popups without animating.
package com.lxj.xpopup.enums;

public enum PopupAnimation {
    NoAnimation,
    ScaleAlphaFromCenter,
    TranslateAlphaFromBottom,
    TranslateFromLeft,
    TranslateFromRight,
    TranslateFromTop,
    TranslateFromBottom
}
