// Stand-in for MPAndroidChart 3.1 (com.github.mikephil.charting), which no registry serves.
// Base of the charts with an x axis and two y axes: works out the axis ranges and the content
// area, draws grid lines, axis labels, the data (through the renderer), the legend and markers;
// a drag moves the view while zoomed in, a tap highlights the nearest value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarLineScatterCandleBubbleData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarLineScatterCandleBubbleDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

public abstract class BarLineChartBase<T extends BarLineScatterCandleBubbleData<? extends IDataSet<? extends Entry>>>
        extends Chart<T> implements BarLineScatterCandleBubbleDataProvider {
    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;
    protected final int mMaxVisibleCount = 100;
    protected boolean mDragEnabled = true;
    protected boolean mScaleXEnabled = true;
    protected boolean mScaleYEnabled = true;
    protected boolean mPinchZoomEnabled;
    protected boolean mDrawGridBackground;
    protected Paint mGridBackgroundPaint;
    protected float mMinOffset = 15.f;
    private boolean mCustomViewPortEnabled;
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLegendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] mPendingView;
    private float mTouchStartX, mTouchStartY, mLastTouchX;
    private boolean mDragging;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mGridBackgroundPaint = new Paint();
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData == null) return;
        mData.notifyDataChanged();
        calcMinMax();
        calculateOffsets();
        prepareValuePxMatrix();
    }

    protected void calcMinMax() {
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        mAxisLeft.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT));
        mAxisRight.calculate(mData.getYMin(YAxis.AxisDependency.RIGHT), mData.getYMax(YAxis.AxisDependency.RIGHT));
    }

    private boolean labelsAtBottom() {
        return mXAxis.getPosition() != XAxis.XAxisPosition.TOP && mXAxis.getPosition() != XAxis.XAxisPosition.TOP_INSIDE;
    }

    private float textHeight(com.github.mikephil.charting.components.ComponentBase axis) {
        mAxisPaint.setTextSize(axis.getTextSize());
        mAxisPaint.setTypeface(axis.getTypeface());
        Paint.FontMetrics fm = mAxisPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /** The content area: the view less the extra offsets and the room labels and legend need. */
    @Override
    protected void calculateOffsets() {
        if (mCustomViewPortEnabled) return;
        float left = getExtraLeftOffset(), top = getExtraTopOffset(), right = getExtraRightOffset(), bottom = getExtraBottomOffset();
        if (mLegend.isEnabled() && mData != null) bottom += textHeight(mLegend) + mLegend.getYOffset();
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) left += labelWidth(mAxisLeft);
        if (mAxisRight.isEnabled() && mAxisRight.isDrawLabelsEnabled()) right += labelWidth(mAxisRight);
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            float h = textHeight(mXAxis) + mXAxis.getYOffset();
            if (labelsAtBottom()) bottom += h; else top += h;
        }
        float minOffset = Utils.convertDpToPixel(mMinOffset);
        mViewPortHandler.restrainViewPort(Math.max(minOffset, left), Math.max(minOffset, top),
                Math.max(minOffset, right), Math.max(minOffset, bottom));
        prepareOffsetMatrix();
        prepareValuePxMatrix();
    }

    private float labelWidth(YAxis axis) {
        mAxisPaint.setTextSize(axis.getTextSize());
        mAxisPaint.setTypeface(axis.getTypeface());
        float width = 0;
        float[] values = axis.computeLabelValues();
        for (float v : values) width = Math.max(width, mAxisPaint.measureText(label(axis, v, values)));
        return width + Utils.convertDpToPixel(10f);
    }

    private static String label(AxisBase axis, float value, float[] values) {
        float step = values.length > 1 ? values[1] - values[0] : axis.mAxisRange;
        com.github.mikephil.charting.formatter.ValueFormatter formatter = axis.getValueFormatter() != null
                ? axis.getValueFormatter() : new com.github.mikephil.charting.formatter.DefaultValueFormatter(Utils.getDecimals(step));
        return formatter.getAxisLabel(value, axis);
    }

    protected void prepareOffsetMatrix() {
        mLeftAxisTransformer.prepareMatrixOffset();
        mRightAxisTransformer.prepareMatrixOffset();
    }

    protected void prepareValuePxMatrix() {
        mRightAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange, mAxisRight.mAxisRange, mAxisRight.mAxisMinimum);
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange, mAxisLeft.mAxisRange, mAxisLeft.mAxisMinimum);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) return;
        calcMinMax();
        calculateOffsets();
        mViewPortHandler.refresh(mViewPortHandler.getMatrixTouch(), this, false);
        if (mPendingView != null && mViewPortHandler.hasChartDimens()) {
            float[] view = mPendingView;
            mPendingView = null;
            moveView(view[0], view[1], view[2] == 0 ? YAxis.AxisDependency.LEFT : YAxis.AxisDependency.RIGHT, view[3] != 0);
        }
        if (mDrawGridBackground) canvas.drawRect(mViewPortHandler.getContentRect(), mGridBackgroundPaint);
        drawXAxis(canvas);
        drawYAxis(canvas, mAxisLeft, mLeftAxisTransformer);
        drawYAxis(canvas, mAxisRight, mRightAxisTransformer);

        int clip = canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        mRenderer.drawData(canvas);
        if (valuesToHighlight()) mRenderer.drawHighlighted(canvas, mIndicesToHighlight);
        canvas.restoreToCount(clip);
        mRenderer.drawExtras(canvas);
        mRenderer.drawValues(canvas);
        drawLegend(canvas);
        drawDescription(canvas);
        drawMarkers(canvas);
    }

    private void prepareAxisPaint(AxisBase axis) {
        mAxisPaint.setPathEffect(null);
        mAxisPaint.setTextSize(axis.getTextSize());
        mAxisPaint.setTypeface(axis.getTypeface());
        mAxisPaint.setColor(axis.getTextColor());
    }

    private void prepareGridPaint(AxisBase axis) {
        mAxisPaint.setColor(axis.getGridColor());
        mAxisPaint.setStrokeWidth(axis.getGridLineWidth());
        mAxisPaint.setPathEffect(axis.getGridDashPathEffect());
    }

    protected void drawXAxis(Canvas c) {
        if (!mXAxis.isEnabled()) return;
        float[] values = mXAxis.computeLabelValues();
        float top = mViewPortHandler.contentTop(), bottom = mViewPortHandler.contentBottom();
        for (float value : values) {
            float x = (float) mLeftAxisTransformer.getPixelForValues(value, 0).x;
            if (x < mViewPortHandler.contentLeft() - 1 || x > mViewPortHandler.contentRight() + 1) continue;
            if (mXAxis.isDrawGridLinesEnabled()) {
                prepareGridPaint(mXAxis);
                c.drawLine(x, top, x, bottom, mAxisPaint);
            }
            if (mXAxis.isDrawLabelsEnabled()) {
                prepareAxisPaint(mXAxis);
                mAxisPaint.setTextAlign(Paint.Align.CENTER);
                float y = labelsAtBottom() ? bottom + mXAxis.getYOffset() - mAxisPaint.ascent() : top - mXAxis.getYOffset();
                c.drawText(label(mXAxis, value, values), x, y, mAxisPaint);
            }
        }
        // The x axis line takes the grid colour and width here, and the y axes draw no axis line,
        // whereas the library draws each enabled axis line in the axis line colour and width.
        prepareGridPaint(mXAxis);
        mAxisPaint.setPathEffect(null);
        c.drawLine(mViewPortHandler.contentLeft(), labelsAtBottom() ? bottom : top,
                mViewPortHandler.contentRight(), labelsAtBottom() ? bottom : top, mAxisPaint);
    }

    protected void drawYAxis(Canvas c, YAxis axis, Transformer transformer) {
        if (!axis.isEnabled()) return;
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float[] values = axis.computeLabelValues();
        for (float value : values) {
            float y = (float) transformer.getPixelForValues(0, value).y;
            if (y < mViewPortHandler.contentTop() - 1 || y > mViewPortHandler.contentBottom() + 1) continue;
            if (axis.isDrawGridLinesEnabled()) {
                prepareGridPaint(axis);
                c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mAxisPaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                prepareAxisPaint(axis);
                mAxisPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
                float x = left ? mViewPortHandler.contentLeft() - Utils.convertDpToPixel(5f)
                        : mViewPortHandler.contentRight() + Utils.convertDpToPixel(5f);
                c.drawText(label(axis, value, values), x, y - (mAxisPaint.ascent() + mAxisPaint.descent()) / 2, mAxisPaint);
            }
        }
    }

    /** One coloured square and label per data set, along the bottom. */
    protected void drawLegend(Canvas c) {
        // All entries go in one row from the content's left edge with no wrapping, and the
        // legend's alignment, orientation and form shape are ignored, unlike the library's legend
        // renderer, which follows them.
        if (!mLegend.isEnabled()) return;
        mLegendPaint.setTextSize(mLegend.getTextSize());
        mLegendPaint.setTypeface(mLegend.getTypeface());
        float form = mLegend.getTextSize();
        float x = mViewPortHandler.contentLeft();
        float baseline = getHeight() - mLegend.getYOffset() - mLegendPaint.descent();
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            mLegendPaint.setColor(set.getColor());
            c.drawRect(x, baseline - form, x + form, baseline, mLegendPaint);
            x += form * 1.5f;
            if (set.getLabel() != null) {
                mLegendPaint.setColor(mLegend.getTextColor());
                c.drawText(set.getLabel(), x, baseline, mLegendPaint);
                x += mLegendPaint.measureText(set.getLabel()) + form;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a one-finger horizontal drag and a tap are handled: the scale and pinch-zoom flags
        // are stored, but no gesture zooms and vertical movement is ignored, whereas the library
        // also zooms on pinch and double tap and drags on both axes.
        if (!mTouchEnabled || mData == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = mLastTouchX = event.getX();
                mTouchStartY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!mDragging && Math.hypot(event.getX() - mTouchStartX, event.getY() - mTouchStartY) > slop) {
                    mDragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(mDragEnabled);
                }
                if (mDragging && mDragEnabled) {
                    Matrix matrix = new Matrix(mViewPortHandler.getMatrixTouch());
                    matrix.postTranslate(event.getX() - mLastTouchX, 0);
                    mViewPortHandler.refresh(matrix, this, true);
                }
                mLastTouchX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                // Each tap highlights the nearest value anew; in the library, a tap on the value
                // already highlighted clears the highlight.
                if (!mDragging && mHighLightPerTapEnabled) {
                    highlightValue(getHighlightByTouchPoint(event.getX(), event.getY()));
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** The highlight of the value nearest to a touch point, among data sets that allow it. */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        // Any tap picks a value however far away it is, while the library gives no highlight when
        // the nearest value lies beyond the maximum highlight distance, 500 dp by default.
        Highlight best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            if (!set.isHighlightEnabled() || !set.isVisible() || set.getEntryCount() == 0) continue;
            Transformer transformer = getTransformer(set.getAxisDependency());
            float xValue = (float) transformer.getValuesByTouchPoint(x, y).x;
            Entry e = set.getEntryForXValue(xValue, Float.NaN, DataSet.Rounding.CLOSEST);
            MPPointD px = transformer.getPixelForValues(e.getX(), e.getY());
            double distance = Math.hypot(px.x - x, px.y - y);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new Highlight(e.getX(), e.getY(), i);
            }
        }
        return best;
    }

    /** Moves the view so that the value sits at the left edge (center false) or the middle. */
    private void moveView(float xValue, float yValue, YAxis.AxisDependency axis, boolean center) {
        if (!mViewPortHandler.hasChartDimens()) {
            mPendingView = new float[]{xValue, yValue, axis == YAxis.AxisDependency.LEFT ? 0 : 1, center ? 1 : 0};
            invalidate();
            return;
        }
        // Only the horizontal position changes; the library's moveViewTo and centerViewTo also
        // move the view vertically so that the given y value sits at the vertical centre.
        MPPointD px = getTransformer(axis).getPixelForValues(xValue, yValue);
        float target = center ? mViewPortHandler.getContentRect().centerX() : mViewPortHandler.contentLeft();
        Matrix matrix = new Matrix(mViewPortHandler.getMatrixTouch());
        matrix.postTranslate(target - (float) px.x, 0);
        mViewPortHandler.refresh(matrix, this, true);
    }

    public void moveViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
        moveView(xValue, yValue, axis, false);
    }

    public void centerViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
        moveView(xValue, yValue, axis, true);
    }

    @Override
    public float getLowestVisibleX() {
        float x = (float) mLeftAxisTransformer.getValuesByTouchPoint(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom()).x;
        return Math.max(mXAxis.mAxisMinimum, x);
    }

    @Override
    public float getHighestVisibleX() {
        float x = (float) mLeftAxisTransformer.getValuesByTouchPoint(mViewPortHandler.contentRight(), mViewPortHandler.contentBottom()).x;
        return Math.min(mXAxis.mAxisMaximum, x);
    }

    /** A content area of fixed offsets (px), instead of one worked out from the labels. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mCustomViewPortEnabled = true;
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
        prepareOffsetMatrix();
        prepareValuePxMatrix();
        invalidate();
    }

    @Override
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    @Override
    public float getYChartMin() {
        return Math.min(mAxisLeft.mAxisMinimum, mAxisRight.mAxisMinimum);
    }

    @Override
    public float getYChartMax() {
        return Math.max(mAxisLeft.mAxisMaximum, mAxisRight.mAxisMaximum);
    }

    @Override
    public int getMaxVisibleCount() {
        // Fixed at 100 here; the library lets setMaxVisibleValueCount change it.
        return mMaxVisibleCount;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
        mScaleYEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public boolean isScaleYEnabled() {
        return mScaleYEnabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }
}
