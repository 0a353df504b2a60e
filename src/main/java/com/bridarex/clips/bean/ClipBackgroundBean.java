/*
 * Menu item for a clip background. The constructor sets its background type, display name and
 * colour, and it also holds an optional cover and a background bitmap. The name and cover setters
 * store "" in place of null, and their getters return "" when the field is unset, so callers of
 * those getters never receive null.
 */
package com.bridarex.clips.bean;

import android.graphics.Bitmap;

import com.bridarex.device.openGL.Type;

public class ClipBackgroundBean extends BaseClipMenuData {
    private Type.BgType bgType;
    private String cover;
    private String name;
    private int color;
    // 背景图
    private Bitmap bgBmp;

    public ClipBackgroundBean(Type.BgType bgType, String name, int color) {
        this.bgType = bgType;
        this.name = name;
        this.color = color;
    }

    public Type.BgType getBgType() {
        return bgType;
    }

    public void setBgType(Type.BgType bgType) {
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
