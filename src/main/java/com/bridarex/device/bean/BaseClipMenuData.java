/*
 * Serializable base for clip menu items, carrying one flag that every subclass inherits.
 */
package com.bridarex.device.bean;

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
