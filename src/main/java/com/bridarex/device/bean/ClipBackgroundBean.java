/*
 * Describes one background choice for a clip: a background type, a display name, a color value and
 * a cover string. The String getters and setters turn null into an empty string.
 */
package com.bridarex.device.bean;

import android.graphics.Bitmap;

import com.bridarex.device.openGL.Type$BgType;

public class ClipBackgroundBean extends BaseClipMenuData {

    private Type$BgType bgType;

    private String cover;
    private String name;

    private int color;

    private Bitmap bgBmp;

    /**
     * Stores name as given, without the setter's null check; getName still returns an empty string
     * for a null name.
     */
    public ClipBackgroundBean(Type$BgType bgType, String name, int color) {

        this.bgType = bgType;
        this.name = name;
        this.color = color;
    }

    public Type$BgType getBgType() {

        return bgType;
    }

    public void setBgType(Type$BgType bgType) {

        this.bgType = bgType;
    }

    public int getColor() {

        return color;
    }

    public void setColor(int color) {

        this.color = color;
    }

    public String getCover() {

        return cover == null ? "" : cover;
    }

    public void setCover(String cover) {

        this.cover = cover == null ? "" : cover;
    }

    public String getName() {

        return name == null ? "" : name;
    }

    public void setName(String name) {

        this.name = name == null ? "" : name;
    }
}
