/*
 * A text label with two float values, y_max and y_average, for one x position. Both getX and setX
 * turn a null label into an empty string. Nothing here checks that y_average is no greater than
 * y_max.
 */
package com.bridarex.chair.bean;

/**
 * 用于处理折线图的数据
 */
public class ChairLineChartData {
    private String x;
    private float y_max;
    private float y_average;

    public String getX() {
        return x == null ? "" : x;
    }

    public float getY_average() {
        return y_average;
    }

    public float getY_max() {
        return y_max;
    }

    public void setX(String x) {
        this.x = x == null ? "" : x;
    }

    public void setY_average(float y_average) {
        this.y_average = y_average;
    }

    public void setY_max(float y_max) {
        this.y_max = y_max;
    }
}
