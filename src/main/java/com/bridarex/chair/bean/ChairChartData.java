/*
 * Pairs a text label with a float value. getX and setX turn a null label into an empty string, so
 * getX never returns null.
 */
package com.bridarex.chair.bean;

/**
 * 用于处理柱状图的数据
 */
public class ChairChartData {
    private String x;
    private float y;

    public String getX() {
        return x == null ? "" : x;
    }

    public float getY() {
        return y;
    }

    public void setX(String x) {
        this.x = x == null ? "" : x;
    }

    public void setY(float y) {
        this.y = y;
    }
}
