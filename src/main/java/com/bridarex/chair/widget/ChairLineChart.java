package com.bridarex.chair.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bridarex.baselib.widget.BaseCustomView;
import com.bridarex.chair.R;
import com.bridarex.chair.bean.ChairLineChartData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Custom chart view for chair data visualization.
 * Displays two line series (max and average values) with interactive tooltip,
 * responsive layout, and optional animation.
 */
public class ChairLineChart extends BaseCustomView {

    public Context context;
    // ---------- Data ----------
    public List<ChairLineChartData> chartData = new ArrayList<>();
    public List<List<ChartPoint>> pointLists = new ArrayList<>();
    /**
     * It starts at 5 and is overwritten with each computed limit.
     */
    public int yMax = 5; // will adapt based on max value and grid division

    // ---------- Layout ----------
    public int viewWidth, viewHeight;
    public float paddingLeft, paddingRight, paddingTop;
    /**
     * -1 means no selection. setChartData resets it, and handleTap sets it to a point index that
     * is the same for both series.
     */
    public int selectedIndex = -1; // current selected point index for tooltip

    // ---------- Paints & Resources ----------
    public Paint linePaint; // selector line stroke
    public TextPaint labelPaint;
    public Paint gridPaint;
    public Paint markerPaint; // draws series paths and tooltip background
    public Bitmap markerBitmap; // tooltip background
    /**
     * These are filled frame by frame from the full series paths. drawSeries reads them only when
     * animate is true.
     */
    public Path firstPath, secondPath; // paths used for animation

    // ---------- Animation ----------
    public boolean animate = true;
    public ValueAnimator animator;
    public float animatedFraction;

    // ---------- Geometry ----------
    public float xStep;     // horizontal distance between data points
    public float baselineY; // vertical baseline for the chart
    public float paddingBottom;

    // ---------- Touch ----------
    public long touchDownTime = 0;

    // ---------- Colors (design tokens) ----------
    public final int colorDark = Color.parseColor("#131317");
    public final int colorOrange = Color.parseColor("#FF9B43");
    public final int colorCream = Color.parseColor("#FFEDD7");
    public final int colorPeach = Color.parseColor("#FFBE70");
    public final int colorAmber = Color.parseColor("#FFA63A");

    public final int colorDeepOrange = Color.parseColor("#F97126");
    public final int colorTeal = Color.parseColor("#00BCC6");

    // ---------- Dimensions (design tokens) ----------
    public final float offsetStart = dp2px(15);
    public final float offsetEnd = dp2px(15);
    public final float markerOffsetTop = dp2px(8);
    public final float markerOffsetBottom = dp2px(8);
    public final float labelOffsetX = dp2px(8);
    public final float labelOffsetY = dp2px(8);

    // ---------- Tooltip ----------
    public String[] markerLabels;

    // ---------- Design constraints ----------
    public final int minYMax = 5;     // minimum y-axis value
    public final int gridLineCount = 3; // number of horizontal grid lines

    public ChairLineChart(Context context) {
        this(context, null);
        this.context = context;
    }

    public ChairLineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public ChairLineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
        this.context = context;
    }

    /**
     * Every shorter constructor ends here, so the paints and the marker bitmap are created once
     * per instance.
     */
    public ChairLineChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initPaints();
    }

    // ==================== Initialization ====================

    private void initPaints() {
        // Label text (axis labels + tooltip text)
        labelPaint = new TextPaint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(colorDark);
        labelPaint.setTextSize(sp2px(10));
        labelPaint.setFakeBoldText(true);

        // Selector line paint
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(colorPeach);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(sp2px(1.1f));

        // Grid line paint
        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(colorCream);
        gridPaint.setStrokeWidth(sp2px(1.1f));

        // Series line paint
        markerPaint = new Paint();
        markerPaint.setAntiAlias(true);
        markerPaint.setColor(colorDeepOrange);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(sp2px(1.1f));

        firstPath = new Path();
        secondPath = new Path();

        // Tooltip background
        markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chair_chart_marker_bg);
    }

    // ==================== Public API ====================

    /**
     * Sets chart data and triggers rendering (with optional animation).
     *
     * @param yMax   value the y-axis limit is derived from
     * @param data   list of data points (x = label, y_max, y_average)
     * @param animate whether to play draw animation
     */
    public void setChartData(int yMax, List<ChairLineChartData> data, boolean animate) {
        selectedIndex = -1; // reset tooltip
        chartData = data;
        this.animate = animate;

        // Stored as the limit the y labels and point scale are built from.
        this.yMax = computeYMax(yMax);

        // data must be non-null because computeLayout reads chartData.size() before the check
        // below. It must also run before buildPoints, which places points using xStep and
        // baselineY.
        computeLayout(); // compute x-step and baseline

        if (chartData != null && chartData.size() > 0) {
            pointLists = buildPoints(data);

            // With animation, redraws come from the animator's update callback, and its end
            // selects the last point. Without it, only one invalidate is posted and nothing is
            // preselected.
            if (this.animate) {
                if (pointLists.size() == 2) {
                    animatePaths(buildPath(pointLists.get(0)), buildPath(pointLists.get(1)));
                }
            } else {
                postInvalidate();
            }
        }
    }

    // ==================== Layout ====================

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Outside EXACTLY the view takes half the offered size, e.g. AT_MOST 1080 gives 540. Under
        // UNSPECIFIED the offered size may be 0.
        int resultWidth = (widthMode == MeasureSpec.EXACTLY) ? w : w / 2;
        int resultHeight = (heightMode == MeasureSpec.EXACTLY) ? h : h / 2;

        setMeasuredDimension(resultWidth, resultHeight);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int oldWidth = viewWidth;
        int oldHeight = viewHeight;
        viewWidth = getWidth();
        viewHeight = getHeight();

        // These fixed 20dp margins are set on every layout, independent of the view's own padding.
        // They are 0 until the first layout pass.
        paddingLeft = dp2px(20);
        paddingRight = dp2px(20);
        paddingTop = dp2px(20);
        paddingBottom = dp2px(20);

        if ((viewWidth != oldWidth || viewHeight != oldHeight) && chartData != null && chartData.size() > 0) {
            computeLayout();
            pointLists = buildPoints(chartData);
            if (animate && pointLists.size() == 2) {
                animatePaths(buildPath(pointLists.get(0)), buildPath(pointLists.get(1)));
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Recomputed on every frame because the size may have changed since setChartData. The
        // stored points keep the geometry they were built with.
        computeLayout(); // ensure geometry is up to date

        if (chartData != null && chartData.size() > 0) {
            // Order matters. drawXLabels sets labelPaint back to dark after drawSelectedMarker
            // left it white, and drawYLabels draws with whatever colour it finds.
            drawXLabels(canvas);
            drawYLabels(canvas);
            drawLines(canvas, chartData);
            drawSelectedMarker(canvas);
        }
    }

    // ==================== Interactions ====================

    /**
     * Handles touch input (touch down/up) to detect a tap on a data point.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_UP:
                long currentTime = System.currentTimeMillis();
                // Only the wall-clock gap between down and up is checked, not movement or the
                // events' own timestamps. So simulateTap's back-to-back events always count as a
                // tap.
                if (currentTime - touchDownTime <= 500) { // 500ms tap timeout
                    handleTap(pointLists, x, y);
                }
                break;
        }
        // Returning true for ACTION_DOWN is what makes the matching ACTION_UP arrive here.
        return true;
    }

    /** Simulates a tap on the last data point to select it. */
    public void simulateTap() {
        long downTime = SystemClock.uptimeMillis();

        // This is the same x formula buildPoints uses for the last index. y at baselineY passes
        // handleTap's y <= baselineY test. Needs a non-empty chartData.
        float selectedX = paddingLeft + offsetStart + xStep * (chartData.size() - 1);
        float selectedY = baselineY;

        MotionEvent downEvent = MotionEvent.obtain(downTime, 100, MotionEvent.ACTION_DOWN, selectedX, selectedY, 0);
        MotionEvent upEvent = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, selectedX, selectedY, 0);

        onTouchEvent(downEvent);
        onTouchEvent(upEvent);

        downEvent.recycle();
        upEvent.recycle();
    }

    // ==================== Data & Computation ====================

    /**
     * Converts chart data into plotted points for two series.
     */
    public final List<List<ChartPoint>> buildPoints(List<ChairLineChartData> data) {
        List<List<ChartPoint>> pointLists;
        // The sorted copy only finds the peak. data keeps its order, so point i still matches
        // chartData index i.
        List<ChairLineChartData> sortedList = new ArrayList<>(data);

        // Sort descending by max of max-series or average-series
        Collections.sort(sortedList,
                (first, second) ->
                        Float.compare(
                                Math.max(second.getY_max(), second.getY_average()), Math.max(first.getY_max(), first.getY_average())
                        )
        );

        ChairLineChartData item0 = sortedList.get(0);
        float maxValue = Math.max(item0.getY_max(), item0.getY_average());

        // Vertical range divided by the number of data points
        float yStepValue = (viewHeight - paddingTop - paddingBottom - markerOffsetTop - markerOffsetBottom - dp2px(30)) / data.size();

        float valueScale = 0f;
        if (maxValue != 0) {
            // E.g. a plot height of 300px and a y limit of 60 give 5px per unit, so a 60 sits
            // 300px above baselineY and a 30 sits 150px above. A zero peak keeps the scale at 0,
            // so every point lies on the baseline.
            valueScale = yStepValue / yMax * data.size();
        }

        List<ChartPoint> firstSerisPoints = new ArrayList<>();  // Max values series
        List<ChartPoint> secondSerisPoints = new ArrayList<>(); // Average values series

        for (int i = 0; i < data.size(); i++) {
            float valueMax = data.get(i).getY_max();
            float valueAverage = data.get(i).getY_average();

            float maxY = baselineY - (valueMax * valueScale);

            // x is the same for index i in both series. E.g. width 1080 at 3x density leaves 1080
            // - 60 - 60 - 45 - 45 = 870px, so 7 points give an xStep of 145.
            float maxX = paddingLeft + offsetStart + xStep * i;
            firstSerisPoints.add(new ChartPoint(maxX, maxY));

            float averageY = baselineY - (valueAverage * valueScale);
            float averageX = paddingLeft + offsetStart + xStep * i;
            secondSerisPoints.add(new ChartPoint(averageX, averageY));
        }

        pointLists = new ArrayList<>();
        pointLists.add(firstSerisPoints);
        pointLists.add(secondSerisPoints);

        return pointLists;
    }

    /**
     * Scales the max Y value to align with grid intervals or minimum.
     */
    public final int computeYMax(int yMax) {
        // Values up to minYMax give minYMax. Larger ones round up to a multiple of minYMax:
        // 12 gives 15 and 10 stays 10.
        int result = minYMax;
        if (yMax <= minYMax) {
            result = minYMax;
        } else if (yMax % minYMax != 0) {
            result = minYMax * (yMax / minYMax + 1);
        } else {
            result = yMax;
        }
        return result;
    }

    /** Computes xStep and baselineY for rendering. */
    public final void computeLayout() {
        // Evenly space data points
        xStep = (viewWidth - paddingLeft - paddingRight - offsetStart - offsetEnd) / Math.max(1, chartData.size() - 1);

        // Compute baseline (x-axis)
        float[] size = measureText("00/00", labelPaint);
        float xLabelHeight = size[1];

        // Leaves two label heights above the bottom padding. The x labels fill the lower one, and
        // the upper one is a gap below the axis.
        baselineY = viewHeight - paddingBottom - xLabelHeight * 2;
    }

    // ==================== Drawing ====================

    private void drawXLabels(Canvas canvas) {
        // Sample text only to measure X-axis label dimensions
        final String emptyXLabel = "00/00";
        // Label boxes are sized from the sample text, not from the actual x values.
        float xLabelWidth = measureText(emptyXLabel, labelPaint)[0];
        float xLabelHeight = measureText(emptyXLabel, labelPaint)[1];

        float xLabelTopFixed = viewHeight - paddingBottom;

        for (int i = 0; i < chartData.size(); i++) {
            float xAxis = paddingLeft + offsetStart + xStep * i;

            RectF textRectf = new RectF();
            textRectf.top = xLabelTopFixed - xLabelHeight;
            textRectf.bottom = xLabelTopFixed;
            // The box spans from one sample width left of the tick up to the tick itself.
            textRectf.left = xAxis - xLabelWidth;
            textRectf.right = xAxis;

            float[] rectXY = getTextPosition(textRectf, labelPaint);
            labelPaint.setColor(colorDark);

            canvas.drawText(chartData.get(i).getX(), rectXY[0], rectXY[1], labelPaint);

            // Vertical grid line at each X tick
            gridPaint.setPathEffect(new DashPathEffect(new float[]{10, 15}, 0));
            // 10px dashes with 15px gaps, drawn from the top of the plot down to the axis.
            canvas.drawLine(xAxis, paddingTop + markerOffsetTop, xAxis, baselineY, gridPaint);
        }
    }

    public final void drawYLabels(Canvas canvas) {
        //划分三组Y坐标
        float yAxisStep = (viewHeight - paddingTop - paddingBottom - markerOffsetTop - markerOffsetBottom - dp2px(30)) / gridLineCount;
        float yMinSize = measureText("000′", labelPaint)[0];
        float yItemHeight = measureText("000′", labelPaint)[1];

        // Label boxes end labelOffsetX to the right of the left margin and extend leftwards by the
        // sample width.
        float yMinFixed = paddingLeft + labelOffsetX;

        for (int i = 0; i < gridLineCount; i++) {
            // Row i sits (i + 1) steps above baselineY. The top row is the full plot height up,
            // the same level buildPoints gives the y limit.
            float thisY = baselineY - (i + 1) * yAxisStep;

            RectF textRectf = new RectF();
            textRectf.top = thisY - yItemHeight;
            textRectf.bottom = thisY;
            textRectf.left = yMinFixed - yMinSize;
            textRectf.right = yMinFixed;

            float[] rectYY = getTextPosition(textRectf, labelPaint);

            //Y轴标签
            String[] yLabels = buildYLabels(yMax);
            // Called with the field itself, so the first branch in buildYLabels always applies
            // here.
            canvas.drawText(yLabels[i], rectYY[0], rectYY[1], labelPaint);
        }
    }

    public final String[] buildYLabels(int yMax) {
        int level = gridLineCount; //区间实际分级数
        String[] labels = new String[level];

        // An argument above the field is instead rounded up to a multiple of three, e.g. 16 gives
        // 18.
        if (yMax <= this.yMax) {
            yMax = this.yMax;
        } else {
            if (yMax % 3 != 0) {
                yMax = (yMax / level + 1) * level;
            }
        }

        for (int i = 0; i < level; i++) {
            // Rounded to whole units: a yMax of 15 gives 5′, 10′ and 15′, bottom row first.
            labels[i] = Math.round(yMax * (i + 1) / (float) level) + "′";
        }

        return labels;
    }

    public final void drawSeries(Canvas canvas, List<ChartPoint> points, boolean isMax) {
        if (points != null) {
            // markerPaint is shared with the tooltip bitmap, so its colour is set on every call.
            markerPaint.setColor(isMax ? colorDeepOrange : colorTeal);
            markerPaint.setStyle(Paint.Style.STROKE);

            // Animated mode draws the partial paths the animator fills. Otherwise the full
            // polyline is rebuilt on every draw.
            if (animate) {
                // Draw the current animated path
                Path path = isMax ? firstPath : secondPath;
                canvas.drawPath(path, markerPaint);
            } else {
                // Draw the full path
                Path path = buildPath(points);
                canvas.drawPath(path, markerPaint);
            }
        }
    }

    public final void drawLines(Canvas canvas, List<ChairLineChartData> data) {
        // buildPoints always yields two lists. The list stays empty until data with at least one
        // item is set.
        if (pointLists.size() == 2) {
            // Max data series
            drawSeries(canvas, pointLists.get(0), true);
            // Average data series
            drawSeries(canvas, pointLists.get(1), false);
        }
    }

    private Path buildPath(List<ChartPoint> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            ChartPoint p = points.get(i);
            // Only the first point starts a contour, so each series is one open polyline that
            // PathMeasure treats as a single contour.
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        return path;
    }

    /** Draws vertical selector line and tooltip for selected point. */
    public final void drawSelectedMarker(Canvas canvas) {
        if (pointLists == null || pointLists.size() != 2) return;

        // Use first series to compute X position
        List<ChartPoint> points = pointLists.get(0);
        // markerLabels is set in the same handleTap step as selectedIndex, so a valid index here
        // means the labels exist.
        if (selectedIndex < 0 || points.size() <= selectedIndex) return;

        ChartPoint p = points.get(selectedIndex);

        // Selector line under tooltip
        linePaint.setColor(colorPeach);
        canvas.drawLine(p.x, paddingTop + markerOffsetTop, p.x, baselineY, linePaint);

        // Tooltip background
        float bgWidth = markerBitmap.getWidth();
        float bgHeight = markerBitmap.getHeight();
        // The bitmap is drawn at its pixel size, centred on the point, with its bottom edge on the
        // max-series point.
        float bgX = p.x - bgWidth * 0.5f;
        float bgY = p.y - bgHeight;
        canvas.drawBitmap(markerBitmap, bgX, bgY, markerPaint);

        // Tooltip title
        float titleWidth = measureText(markerLabels[0], labelPaint)[0];

        RectF ltRectf = new RectF();
        ltRectf.top = bgY + dp2px(1);
        // The upper half of the bitmap holds the max text and the lower half the average. Both
        // boxes end at the point's x, and the lower box is 8dp shorter.
        ltRectf.bottom = ltRectf.top + bgHeight * 0.5f;
        ltRectf.left = p.x - titleWidth;
        ltRectf.right = p.x;

        float[] maxRectXY = getTextPosition(ltRectf, labelPaint);

        // Tooltip value
        float averageWidth = measureText(markerLabels[1], labelPaint)[0];

        RectF rbRectf = new RectF();
        rbRectf.top = bgY + bgHeight * 0.5f;
        rbRectf.bottom = bgY + bgHeight * 0.5f + bgHeight * 0.5f - dp2px(8);
        rbRectf.left = p.x - averageWidth;
        rbRectf.right = p.x;

        float[] averageRectXY = getTextPosition(rbRectf, labelPaint);

        // Left white here. The next frame's drawXLabels sets it back to dark.
        labelPaint.setColor(Color.WHITE);
        canvas.drawText(markerLabels[0], maxRectXY[0], maxRectXY[1], labelPaint);
        canvas.drawText(markerLabels[1], averageRectXY[0], averageRectXY[1], labelPaint);
    }

    // ==================== Animation ====================

    public final void animatePaths(Path firstPath, Path secondPath) {
        // Cancelling also delivers onAnimationEnd to the old listener, which runs simulateTap
        // before the new animation starts.
        if (animator != null && animator.isStarted() && animator.isRunning()) {
            animator.cancel();
        }
        // The drawn paths start empty. The parameters shadow these fields and remain the
        // full-length sources measured below.
        this.firstPath.reset();
        this.secondPath.reset();

        final PathMeasure firstMeasure = new PathMeasure(firstPath, false);
        final PathMeasure secondMeasure = new PathMeasure(secondPath, false);

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setRepeatCount(0);
        animator.setRepeatMode(ValueAnimator.RESTART);
        // A single 1.5 s pass, after which onAnimationEnd selects the last point through
        // simulateTap.
        animator.setDuration(1500L);
        animator.addUpdateListener(animation -> onAnimationUpdate(firstMeasure, secondMeasure, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                simulateTap();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                firstMeasure.getSegment(0, firstMeasure.getLength(), ChairLineChart.this.firstPath, true);
                secondMeasure.getSegment(0, secondMeasure.getLength(), ChairLineChart.this.secondPath, true);

                firstMeasure.nextContour();
                secondMeasure.nextContour();

                if (firstMeasure.getLength() == 0) {
                    ChairLineChart.this.firstPath.reset();
                    ChairLineChart.this.firstPath.lineTo(0, viewHeight);
                    firstMeasure.setPath(firstPath, false);
                }
                if (secondMeasure.getLength() == 0) {
                    ChairLineChart.this.secondPath.reset();
                    ChairLineChart.this.secondPath.lineTo(0, viewHeight);
                    secondMeasure.setPath(secondPath, false);
                }
            }
        });
        animator.start();
    }

    /** Extracts the animated share of both series into the drawn paths. */
    public final void onAnimationUpdate(PathMeasure firstMeasure, PathMeasure secondMeasure, ValueAnimator animation) {
        // E.g. a 900px series at fraction 0.5 yields its first 450px. getSegment appends to the
        // field paths, which only animatePaths resets.
        animatedFraction = (Float) animation.getAnimatedValue();
        float firstLength = firstMeasure.getLength() * animatedFraction;
        float secondLength = secondMeasure.getLength() * animatedFraction;
        firstMeasure.getSegment(0, firstLength, firstPath, true);
        secondMeasure.getSegment(0, secondLength, secondPath, true);
        postInvalidate();
    }

    // ==================== Tap Handling ====================

    public final void handleTap(List<List<ChartPoint>> datalists, int x, int y) {
        if (datalists == null || datalists.size() <= 0) {
            return;
        }

        // Both series share x positions, so they match the same index. At a shared band edge the
        // later index wins, and a touch outside every band keeps the previous selection.
        for (int j = 0; j < datalists.size(); j++) {
            List<ChartPoint> datalist = datalists.get(j);
            for (int i = 0; i < datalist.size(); i++) {
                ChartPoint p = datalist.get(i);
                float centerX = p.x;
                // Each point owns a band one xStep wide centred on it, e.g. x 105 with xStep 145
                // covers 32.5 to 177.5. Only touches at or above baselineY count.
                float centerLeft = centerX - xStep * 0.5f;
                float centerRight = centerX + xStep * 0.5f;

                if (x >= centerLeft && x <= centerRight && y <= baselineY) {
                    selectedIndex = i;

                    if (chartData != null && chartData.size() > selectedIndex) {
                        // Index i here is also chartData index i, because buildPoints keeps the
                        // data order.
                        markerLabels = buildTooltipLabels(chartData.get(selectedIndex).getY_max(), chartData.get(selectedIndex).getY_average());
                    }
                    postInvalidate();
                }
            }
        }
    }

    public final String[] buildTooltipLabels(float max, float average) {
        List<String> result = new ArrayList<>();
        // Values are cast to int, so 3.9 shows as 3. Entry 0 is the max and entry 1 the average,
        // the order drawSelectedMarker expects.
        result.add("最长：" + (int) max + "′");
        result.add("平均：" + (int) average + "′");
        return result.toArray(new String[0]);
    }

    // ==================== Helper Classes ====================

    /** Represents a data point in the chart. */
    public static class ChartPoint {
        /**
         * Pixel coordinates in view space, not data values.
         */
        public final float x;
        public final float y;

        public ChartPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
