// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), which no registry serves.
// Turns chart values into pixels: value scaling, then the zoom/drag matrix, then the offsets.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;

public class Transformer {
    protected Matrix mMatrixValueToPx = new Matrix();
    protected Matrix mMatrixOffset = new Matrix();
    protected ViewPortHandler mViewPortHandler;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.mViewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        float scaleX = deltaX == 0 ? 0 : mViewPortHandler.contentWidth() / deltaX;
        float scaleY = deltaY == 0 ? 0 : mViewPortHandler.contentHeight() / deltaY;
        mMatrixValueToPx.reset();
        mMatrixValueToPx.postTranslate(-xChartMin, -yChartMin);
        mMatrixValueToPx.postScale(scaleX, -scaleY);
    }

    /**
     * This takes no inverted flag, unlike the library's prepareMatrixOffset(boolean), so an
     * inverted y axis is never handled here.
     */
    public void prepareMatrixOffset() {
        mMatrixOffset.reset();
        mMatrixOffset.postTranslate(mViewPortHandler.offsetLeft(),
                mViewPortHandler.getChartHeight() - mViewPortHandler.offsetBottom());
    }

    public void pointValuesToPixel(float[] pts) {
        mMatrixValueToPx.mapPoints(pts);
        mViewPortHandler.getMatrixTouch().mapPoints(pts);
        mMatrixOffset.mapPoints(pts);
    }

    public MPPointD getPixelForValues(float x, float y) {
        float[] pts = {x, y};
        pointValuesToPixel(pts);
        return MPPointD.getInstance(pts[0], pts[1]);
    }

    /** The chart values at a pixel position. */
    public MPPointD getValuesByTouchPoint(float x, float y) {
        Matrix inverse = new Matrix();
        Matrix all = new Matrix(mMatrixValueToPx);
        all.postConcat(mViewPortHandler.getMatrixTouch());
        all.postConcat(mMatrixOffset);
        all.invert(inverse);
        float[] pts = {x, y};
        inverse.mapPoints(pts);
        return MPPointD.getInstance(pts[0], pts[1]);
    }
}
