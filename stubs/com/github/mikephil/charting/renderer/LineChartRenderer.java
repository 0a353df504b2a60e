// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), which no registry serves.
// Draws LineChart's lines (linear, stepped or curved), the fill below them, the circles at the
// points, the value labels and the highlight lines.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChartRenderer extends BarLineScatterCandleBubbleRenderer {
    protected LineDataProvider mChart;
    protected Paint mCirclePaintInner;

    public LineChartRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mCirclePaintInner = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaintInner.setStyle(Paint.Style.FILL);
    }

    /** The pixel positions of the entries in view, x and y in turn. */
    private float[] visiblePoints(ILineDataSet dataSet) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        mXBounds.set(mChart, dataSet);
        float phaseY = mAnimator.getPhaseY();
        int count = dataSet.getEntryCount() == 0 ? 0 : mXBounds.range + 1;
        float[] pts = new float[count * 2];
        for (int i = 0; i < count; i++) {
            Entry e = dataSet.getEntryForIndex(mXBounds.min + i);
            pts[i * 2] = e.getX();
            pts[i * 2 + 1] = e.getY() * phaseY;
        }
        trans.pointValuesToPixel(pts);
        return pts;
    }

    @Override
    public void drawData(Canvas c) {
        for (ILineDataSet set : mChart.getLineData().getDataSets()) {
            if (set.isVisible() && set.getEntryCount() > 0) drawDataSet(c, set);
        }
    }

    protected void drawDataSet(Canvas c, ILineDataSet dataSet) {
        float[] pts = visiblePoints(dataSet);
        if (pts.length < 4) return;
        Path line = new Path();
        line.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) {
            float prevX = pts[i - 2], prevY = pts[i - 1], x = pts[i], y = pts[i + 1];
            LineDataSet.Mode mode = dataSet.getMode();
            if (mode == LineDataSet.Mode.STEPPED) {
                line.lineTo(x, prevY);
                line.lineTo(x, y);
            } else if (mode == LineDataSet.Mode.CUBIC_BEZIER || mode == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                float midX = (prevX + x) / 2;
                // CUBIC_BEZIER is drawn with the same midpoint curve as HORIZONTAL_BEZIER. The
                // library shapes it from neighbouring points and the set's cubic intensity, which
                // this stub ignores.
                line.cubicTo(midX, prevY, midX, y, x, y);
            } else {
                line.lineTo(x, y);
            }
        }
        if (dataSet.isDrawFilledEnabled()) drawFilled(c, dataSet, line, pts);
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setStrokeWidth(dataSet.getLineWidth());
        // One colour is used for the whole line, and no dash effect is applied. The library
        // colours each segment from getColors() when a set has several, and it applies the set's
        // dash path effect.
        mRenderPaint.setColor(dataSet.getColor());
        c.drawPath(line, mRenderPaint);
        mRenderPaint.setStyle(Paint.Style.FILL);
    }

    /** Fills from the line down (or up) to the fill formatter's y value. */
    protected void drawFilled(Canvas c, ILineDataSet dataSet, Path line, float[] pts) {
        float fillY = dataSet.getFillFormatter() != null
                ? dataSet.getFillFormatter().getFillLinePosition(dataSet, mChart)
                : defaultFillLinePosition(dataSet);
        float fillPx = (float) mChart.getTransformer(dataSet.getAxisDependency()).getPixelForValues(0, fillY).y;
        Path fill = new Path(line);
        fill.lineTo(pts[pts.length - 2], fillPx);
        fill.lineTo(pts[0], fillPx);
        fill.close();
        Drawable drawable = dataSet.getFillDrawable();
        if (drawable != null) {
            int save = c.save();
            c.clipPath(fill);
            drawable.setBounds((int) mViewPortHandler.contentLeft(), (int) mViewPortHandler.contentTop(),
                    (int) mViewPortHandler.contentRight(), (int) mViewPortHandler.contentBottom());
            drawable.draw(c);
            c.restoreToCount(save);
        } else {
            int color = (dataSet.getFillAlpha() << 24) | (dataSet.getFillColor() & 0xffffff);
            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor(color);
            c.drawPath(fill, mRenderPaint);
        }
    }

    /** Zero when the line crosses it, else the bottom (or, for lines below zero, the top) of the chart. */
    private float defaultFillLinePosition(ILineDataSet dataSet) {
        if (dataSet.getYMax() > 0 && dataSet.getYMin() < 0) return 0f;
        float max = mChart.getLineData().getYMax() > 0 ? 0f : mChart.getYChartMax();
        float min = mChart.getLineData().getYMin() < 0 ? 0f : mChart.getYChartMin();
        return dataSet.getYMin() >= 0 ? min : max;
    }

    @Override
    public void drawValues(Canvas c) {
        if (!isDrawingValuesAllowed(mChart)) return;
        for (ILineDataSet dataSet : mChart.getLineData().getDataSets()) {
            if (!dataSet.isVisible() || !dataSet.isDrawValuesEnabled() || dataSet.getEntryCount() == 0) continue;
            mValuePaint.setTypeface(dataSet.getValueTypeface());
            mValuePaint.setTextSize(dataSet.getValueTextSize());
            ValueFormatter formatter = dataSet.getValueFormatter() != null
                    ? dataSet.getValueFormatter() : mChart.getDefaultValueFormatter();
            float valOffset = (int) (dataSet.getCircleRadius() * 1.75f);
            // This divides as a float, while the library halves an int. A circle radius of 4 gives
            // an offset of 3.5 here and 3 in the library.
            if (!dataSet.isDrawCirclesEnabled()) valOffset = valOffset / 2;
            float[] pts = visiblePoints(dataSet);
            for (int j = 0; j < pts.length; j += 2) {
                float x = pts[j], y = pts[j + 1];
                // Only x is checked here. The library also skips labels whose y falls outside the
                // content area.
                if (x < mViewPortHandler.contentLeft() - 1 || x > mViewPortHandler.contentRight() + 1) continue;
                Entry entry = dataSet.getEntryForIndex(mXBounds.min + j / 2);
                drawValue(c, formatter.getPointLabel(entry), x, y - valOffset, dataSet.getValueTextColor(j / 2));
            }
        }
    }

    @Override
    public void drawExtras(Canvas c) {
        for (ILineDataSet dataSet : mChart.getLineData().getDataSets()) {
            if (!dataSet.isVisible() || !dataSet.isDrawCirclesEnabled() || dataSet.getEntryCount() == 0) continue;
            float[] pts = visiblePoints(dataSet);
            for (int j = 0; j < pts.length; j += 2) {
                mRenderPaint.setColor(dataSet.getCircleColor(mXBounds.min + j / 2));
                c.drawCircle(pts[j], pts[j + 1], dataSet.getCircleRadius(), mRenderPaint);
                if (dataSet.isDrawCircleHoleEnabled() && dataSet.getCircleHoleRadius() < dataSet.getCircleRadius()) {
                    mCirclePaintInner.setColor(dataSet.getCircleHoleColor());
                    c.drawCircle(pts[j], pts[j + 1], dataSet.getCircleHoleRadius(), mCirclePaintInner);
                }
            }
        }
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        for (Highlight high : indices) {
            ILineDataSet set = mChart.getLineData().getDataSetByIndex(high.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled()) continue;
            Entry e = set.getEntryForXValue(high.getX(), high.getY(), com.github.mikephil.charting.data.DataSet.Rounding.CLOSEST);
            if (e == null) continue;
            float[] pt = {e.getX(), e.getY() * mAnimator.getPhaseY()};
            mChart.getTransformer(set.getAxisDependency()).pointValuesToPixel(pt);
            high.setDraw(pt[0], pt[1]);
            mHighlightPaint.setColor(set.getHighLightColor());
            // Both lines are always drawn, at stroke width 2. The library honours the set's
            // vertical and horizontal indicator flags, its highlight line width and its dash
            // effect.
            c.drawLine(pt[0], mViewPortHandler.contentTop(), pt[0], mViewPortHandler.contentBottom(), mHighlightPaint);
            c.drawLine(mViewPortHandler.contentLeft(), pt[1], mViewPortHandler.contentRight(), pt[1], mHighlightPaint);
        }
    }
}
