/*
 * Serializable base for clip menu items, carrying only a VIP-resource flag that the background,
 * music/filter and PAG beans inherit.
 */
package com.bridarex.clips.bean;

import java.io.Serializable;

public class BaseClipMenuData implements Serializable {
    private boolean isVipRes;

    public boolean isVipRes() {
        return isVipRes;
    }

    public void setVipRes(boolean vipRes) {
        isVipRes = vipRes;
    }
}
