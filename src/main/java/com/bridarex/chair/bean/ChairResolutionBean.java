/*
 * Four stream sizes, main and sub width and height, stored as strings. Getter and setter names
 * drop the resolution_ prefix of the fields. Every accessor turns null into an empty string.
 */
package com.bridarex.chair.bean;

public class ChairResolutionBean {
    // resolution_main_width:MAIN码流宽
    // resolution_main_height:MAIN码流高
    // resolution_sub_width:SUB码流宽
    // resolution_sub_height:SUB码流高
    private String resolution_main_width, resolution_main_height, resolution_sub_width, resolution_sub_height;

    /**
     * The values are text, so numeric use needs parsing. An unset value reads as an empty string,
     * which Integer.parseInt rejects with NumberFormatException.
     */
    public String getMainHeight() {
        return resolution_main_height == null ? "" : resolution_main_height;
    }

    public String getMainWidth() {
        return resolution_main_width == null ? "" : resolution_main_width;
    }

    public String getSubHeight() {
        return resolution_sub_height == null ? "" : resolution_sub_height;
    }

    public String getSubWidth() {
        return resolution_sub_width == null ? "" : resolution_sub_width;
    }

    /**
     * Normalising in the setter as well means that, after any setter call, the field holds a
     * non-null string.
     */
    public void setMainHeight(String resolution_main_height) {
        this.resolution_main_height = resolution_main_height == null ? "" : resolution_main_height;
    }

    public void setMainWidth(String resolution_main_width) {
        this.resolution_main_width = resolution_main_width == null ? "" : resolution_main_width;
    }

    public void setSubHeight(String resolution_sub_height) {
        this.resolution_sub_height = resolution_sub_height == null ? "" : resolution_sub_height;
    }

    public void setSubWidth(String resolution_sub_width) {
        this.resolution_sub_width = resolution_sub_width == null ? "" : resolution_sub_width;
    }
}
