/*
 * Draws an animated, ECG-like trace whose spike density follows a heart-rate value, over a
 * background that fades out toward both sides. Each setData call is posted to the view's thread,
 * where pushValue turns the current samples into the previous ones and synthesizes pointCount
 * fresh samples from the bpm. updateCurves then scales both lists to pixel points and paths using
 * the size saved in onLayout. A ValueAnimator drives updateSegment, which reveals the new path
 * from the left while trimming the old path so it only shows ahead of the new one. onDraw paints
 * the background and both trimmed segments with one shared Paint.
 */
package com.bridarex.babypro2.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import ui.common.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BabyPro2HeartChart extends View implements UiHelper {

    public final String TAG = BabyPro2HeartChart.class.getSimpleName();

    public int width;
    public int height;

    public int backgroundColor = Color.parseColor("#EBF3FF");
    public int lineColor = Color.parseColor("#EBF3FF");
    public boolean gradientEnabled = true;

    /**
     * Sample value that maps to the full drawable height; every spike sample takes this value and
     * the wave bounds are derived from it.
     */
    public int spikeHeight = 45;
    /**
     * Number of samples generated per push, and so the number of x steps across the drawable
     * width.
     */
    public int pointCount = 100;
    public long animationDuration = 500;
    /**
     * Gap in pixels kept between the head of the new trace and where the old trace resumes.
     */
    public float spikeWidth = dpToPx(40);

    public float paddingLeft = dpToPx(12);
    public float paddingRight = dpToPx(12);
    public float paddingTop = dpToPx(7);
    public float paddingBottom = dpToPx(7);

    /**
     * Cleared by the first pushValue; only later pushes move currentData into previousData.
     */
    public boolean firstData = true;
    public List<Integer> previousData = new ArrayList<>();
    public List<Integer> currentData = new ArrayList<>();

    public List<Point2> previousPoints = new ArrayList<>();
    public List<Point2> currentPoints = new ArrayList<>();

    public Paint paint;
    public Path previousPath, currentPath;
    /**
     * Rebuilt in startAnimation from the freshly built paths and read on every animation frame.
     */
    public PathMeasure previousMeasure, currentMeasure;
    private ValueAnimator pathAnimator;
    /**
     * Visible parts of the two paths, reset and refilled on each animation frame and stroked by
     * drawLines.
     */
    public Path previousSegment, currentSegment;
    public boolean lineVisible = true; // 线的显示开关，默认显示


    public BabyPro2HeartChart(Context context) {
        this(context, null);
    }

    public BabyPro2HeartChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BabyPro2HeartChart(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BabyPro2HeartChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }


    /**
     * The single Paint is shared by background and line drawing, so each draw routine sets its own
     * shader and style before use.
     */
    public final void initPaints() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(dpToPx((float) 2));
        paint.setStrokeJoin(Paint.Join.ROUND);
        previousPath = new Path();
        currentPath = new Path();
        previousSegment = new Path();
        currentSegment = new Path();
    }


    /**
     * With the gradient on, splits the width into 30%, 40% and 30% bands: the side bands blend
     * between the edge color and the center color and the middle band stays the center color, e.g.
     * width 1000 gives bands 0–300, 300–700 and 700–1000 px.
     */
    private void drawBackground(Canvas canvas) {
        if (gradientEnabled) {
            int centerColor = applyAlpha(backgroundColor, 0.3f);
            int edgeColor = applyAlpha(backgroundColor, 0.0f);

            // 左段：透明 → 中色
            int[] leftColors = {edgeColor, centerColor};
            LinearGradient leftGradient = new LinearGradient(
                    0, 0,
                    width * 0.3f, 0,
                    leftColors,
                    null,
                    Shader.TileMode.CLAMP
            );
            paint.setShader(leftGradient);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, width * 0.3f, height, paint);

            // 中段：中色保持连续渐变
            int[] centerColors = {centerColor, centerColor};
            LinearGradient centerGradient = new LinearGradient(
                    width * 0.3f, 0,
                    width * 0.7f, 0,
                    centerColors,
                    null,
                    Shader.TileMode.CLAMP
            );
            paint.setShader(centerGradient);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(width * 0.3f, 0, width * 0.7f, height, paint);

            // 右段：中色 → 透明
            int[] rightColors = {centerColor, edgeColor};
            LinearGradient rightGradient = new LinearGradient(
                    width * 0.7f, 0,
                    width, 0,
                    rightColors,
                    null,
                    Shader.TileMode.CLAMP
            );
            paint.setShader(rightGradient);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(width * 0.7f, 0, width, height, paint);
        } else {
            canvas.drawColor(backgroundColor);
        }
    }


    /**
     * The gradient runs from the first color at x 0 to the second at half the width, and MIRROR
     * reverses it past that, so at x = width the stroke is back to the first color; width 800 puts
     * the second color at x 400.
     */
    private void drawLines(Canvas canvas) {
        LinearGradient gradient = new LinearGradient(0, 0, width * 0.5f, 0,
                new int[]{applyAlpha(lineColor, 0.0f), applyAlpha(lineColor, 1.0f)},
                null,
                LinearGradient.TileMode.MIRROR);
        paint.setShader(gradient);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(previousSegment, paint);
        canvas.drawPath(currentSegment, paint);
    }


    /**
     * Points with x or y equal to -1 are skipped and the first kept point starts the path with
     * moveTo, so a skipped run is bridged by a straight line to the next kept point; null or empty
     * input gives an empty path.
     */
    private Path buildPath(List<Point2> points) {
        Path path = new Path();
        if (points != null && points.size() > 0) {
            boolean first = true;
            for (int i = 0; i < points.size(); i++) {
                if (Point2.getX(points.get(i)) == -1 || Point2.getY(points.get(i)) == -1) continue;
                if (first) {
                    first = false;
                    path.moveTo(Point2.getX(points.get(i)), Point2.getY(points.get(i)));
                } else {
                    path.lineTo(Point2.getX(points.get(i)), Point2.getY(points.get(i)));
                }
            }
        }
        return path;
    }


    /**
     * Places sample i at x = paddingLeft + i * xGap and maps value v to y = height - paddingBottom
     * - v * yPerAmp, so larger values sit higher; a negative value becomes y -1, the marker
     * buildPath skips.
     */
    private List<Point2> buildPoints(List<Integer> data, float xGap, float yPerAmp) {
        List<Point2> points = new ArrayList<>();
        if (null != data && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                float x = paddingLeft + i * xGap;
                float y = data.get(i) < 0 ? -1 : (height - paddingBottom - data.get(i) * yPerAmp);
                points.add(new Point2(x, y));
            }
        }
        return points;
    }


    /**
     * Spikes fall every pointCount / (bpm / 4) samples, so a higher bpm packs more of them. With
     * pointCount 100 and bpm 60: speed 15, interval 6, burstDelay 3, so spikes land at i = 3, 9,
     * 15, …; each is followed by two spike-height samples, one sample at MIN_DISPLAY_HEIGHT, then
     * random wave samples until the next spike. The starting distance of 2 also makes samples 0
     * and 1 spike-height.
     */
    private List<Integer> generateData(int bpm) {
        List<Integer> list = new ArrayList<>();
        // 最小波形幅度，避免完全接近 0
        final int MIN_DISPLAY_HEIGHT = 5;

        // A bpm below the minimum display height gives a flat line of pointCount samples at that
        // minimum.
        if (bpm < MIN_DISPLAY_HEIGHT) {
            for (int i = 0; i < pointCount; i++) {
                list.add(MIN_DISPLAY_HEIGHT);
            }
            return list;
        }

        // 动态参数
        int speed = (int) Math.max(bpm / 4f, 1);
        // Integer division: once bpm / 4 exceeds pointCount the interval is 0 and an empty list is
        // returned, e.g. pointCount 100 with bpm 404 gives speed 101 and interval 0.
        int heartBeatInterval = pointCount / speed;
        if (heartBeatInterval <= 0) {
            return list; // 避免除零
        }
        int burstDelay = heartBeatInterval / 2; // 延迟后再开始心跳爆发
        int maxRandomDistance = heartBeatInterval / 3; // 心跳爆发间隔的随机范围

        int baseLine = spikeHeight / 2;
        int tuWaveMax = spikeHeight / 2;
        // Clamping these bounds to at least MIN_DISPLAY_HEIGHT keeps every random.nextInt bound
        // positive even for a small spikeHeight, since Random.nextInt throws for a bound of zero
        // or less.
        int pWaveMax = Math.max(spikeHeight / 2, MIN_DISPLAY_HEIGHT);
        int tWaveMax = Math.max(spikeHeight / 3, MIN_DISPLAY_HEIGHT);
        int tWaveSmallMax = Math.max(spikeHeight / 4, MIN_DISPLAY_HEIGHT);
        int uWaveSmallMax = Math.max(spikeHeight / 5, MIN_DISPLAY_HEIGHT);

        int distance = 2;     // 下一次脉冲剩余距离
        boolean isDelay = true;         // 是否处于心跳间歇

        Random random = new Random();

        for (int i = 0; i < pointCount; i++) {
            int progress = i + burstDelay;        // 延迟 burstDelay 才开始心跳爆发
            boolean isBeat = (progress % heartBeatInterval == 0); // 尖峰

            int point;
            if (isBeat) {
                point = spikeHeight;
                // The tail after a spike is clamped to 2..5 samples; when heartBeatInterval is
                // below 3, maxRandomDistance is 0 and 2 is used without calling nextInt.
                distance = maxRandomDistance <= 0 ? 2 : random.nextInt(maxRandomDistance);
                if (distance < 2) distance = 2;
                if (distance > 5) distance = 5;
                isDelay = false;
            } else if (distance <= 0) {
                // 到了一个新的心跳周期
                if (!isDelay) {
                    point = MIN_DISPLAY_HEIGHT;
                } else {
                    // progress % 3 rotates the T, P and U-or-T shapes across consecutive samples.
                    switch (progress % 3) {
                        case 0:
                            // T 波（小幅）
                            if (random.nextBoolean()) {
                                point = random.nextInt(tWaveSmallMax);
                            } else {
                                point = random.nextInt(uWaveSmallMax);
                            }
                            if (random.nextBoolean()) {
                                point += baseLine / 2;
                            } else {
                                point = baseLine - point;
                            }
                            if (point > tuWaveMax) point = tuWaveMax;
                            if (point < MIN_DISPLAY_HEIGHT) point = MIN_DISPLAY_HEIGHT;
                            break;
                        case 1:
                            // P 波
                            point = random.nextInt(pWaveMax);
                            point = Math.max(point, baseLine);
                            break;
                        case 2: {
                            // U 波(单方向)或T波(双方向)
                            int tRand;
                            if (random.nextBoolean()) {
                                tRand = random.nextInt(tWaveMax);
                            } else {
                                tRand = random.nextInt(tWaveSmallMax);
                            }
                            if (random.nextBoolean()) {
                                point = baseLine + tRand;
                            } else {
                                point = baseLine - tRand;
                            }
                            if (point > tuWaveMax) point = tuWaveMax;
                            if (point < MIN_DISPLAY_HEIGHT) point = MIN_DISPLAY_HEIGHT;
                            break;
                        }
                        default:
                            point = random.nextInt(tWaveMax);
                            break;
                    }

                    // 保证最小显示高度
                    point = Math.max(point, MIN_DISPLAY_HEIGHT);
                }
                // 下一个波形以当前点为基准
                baseLine = point;
                isDelay = true;
            } else {
                // 保持上一个尖峰的延续趋势
                point = spikeHeight;
                distance--;
                isDelay = false;
            }

            list.add(point);
        }
        return list;
    }


    /**
     * Measures are rebuilt here because the paths were just replaced and updateSegment reads the
     * measures each frame; cancelling the running animator first keeps an older animation from
     * writing into the same segment paths.
     */
    private void startAnimation() {
        previousMeasure = new PathMeasure(previousPath, false);
        currentMeasure = new PathMeasure(currentPath, false);
        if (pathAnimator != null) {
            pathAnimator.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setRepeatCount(0);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setDuration(animationDuration);
        animator.addUpdateListener(this::updateSegment);
        pathAnimator = animator;
        animator.start();
    }


    /**
     * Both lists are rescaled on every push, so a size or padding change since the last push also
     * applies to the older curve.
     */
    private void updateCurves() {
        previousPoints = scalePoints(previousData);
        currentPoints = scalePoints(currentData);
        previousPath = buildPath(previousPoints);
        currentPath = buildPath(currentPoints);
        startAnimation();
    }


    private List<Point2> scalePoints(List<Integer> data) {
        float realHeight = height - paddingTop - paddingBottom;
        // A value equal to spikeHeight maps to y = paddingTop, the top of the drawable area.
        float yPerAmp = realHeight / spikeHeight;
        float realWidth = width - paddingLeft - paddingRight;
        // Spreads the samples so the last one lands at width - paddingRight, e.g. 100 samples over
        // 600 px gives 600 / 99 ≈ 6.06 px; an empty list gives a negative gap, but buildPoints
        // then returns no points.
        float xGap = realWidth / (data.size() - 1);
        return buildPoints(data, xGap, yPerAmp);
    }


    /**
     * Reveals the first percent of the current path, then keeps the previous path only from where
     * it passes x = tx, just ahead of the current head, to its end, so the old trace is wiped a
     * little ahead of the new one.
     */
    public final void updateSegment(ValueAnimator valueAnimator) {
        previousSegment.reset();
        currentSegment.reset();

        float percent = (float) valueAnimator.getAnimatedValue();

        float previousLen = previousMeasure.getLength();
        float currentLen = currentMeasure.getLength();

        float currentSegLen = percent * currentLen;
        float segLen = percent * spikeWidth;


        currentMeasure.getSegment(0, currentSegLen, currentSegment, true);

        float[] temp = new float[2];
        currentMeasure.getPosTan(currentSegLen, temp, null);

        float tx = temp[0] + spikeWidth;

        // While the revealed length is shorter than spikeWidth, the gap grows at eight times
        // percent * spikeWidth and is capped at spikeWidth; with spikeWidth 40 and percent 0.05
        // the gap is 0.05 × 40 × 8 = 16 px.
        if (currentSegLen < spikeWidth) {
            tx = temp[0] + segLen * 8;
            tx = tx < temp[0] + spikeWidth ? tx : temp[0] + spikeWidth;
        }

        float[] pos = new float[2];
        float[] pos2 = new float[2];

        // Walks the previous path in 1-pixel steps of length and stops at the first step whose x
        // range contains tx; if none does before the last step only the final stub is kept, and an
        // empty previous path leaves previousSegment empty.
        Float dis = previousMeasure.getLength() / 1f;
        int distance = dis.intValue();
        for (int i = 0; i < distance; i++) {
            if (i >= distance - 1) {
                previousMeasure.getSegment(i * 1f, previousMeasure.getLength(), previousSegment, true);
                break;
            }
            previousMeasure.getPosTan(i * 1f, pos, null);
            previousMeasure.getPosTan((i + 1) * 1f, pos2, null);

            if (tx >= pos[0] && tx < pos2[0]) {
                previousMeasure.getSegment(i * 1f, previousMeasure.getLength(), previousSegment, true);
                break;
            }
        }
        postInvalidate();
    }


    public final void pushValue(int bpm) {
        // The first push leaves previousData as the initial empty list; each later push turns the
        // last samples into the old curve.
        if (firstData) firstData = false;
        else previousData = currentData;
        currentData = generateData(bpm);
        updateCurves();
    }


    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Saved for scaling and drawing; both stay 0 until the first layout.
        width = getWidth();
        height = getHeight();
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas); // 背景始终显示
        if (lineVisible) drawLines(canvas); // 波峰线按开关显示
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Without an EXACTLY spec the view takes half the offered size, e.g. AT_MOST 400 px yields
        // 200.
        int width = widthMode != MeasureSpec.EXACTLY ? measuredWidth / 2 : measuredWidth;
        int height = heightMode != MeasureSpec.EXACTLY ? measuredHeight / 2 : measuredHeight;
        setMeasuredDimension(width, height);
    }


    /**
     * Posts the push to the view's message queue, so sample generation, path building and the
     * animation start run on the view's thread.
     */
    public void setData(int bpm) {
        post(() -> pushValue(bpm));
    }

    /**
     * Colors and the gradient switch apply on the redraw this requests; spikeHeight, pointCount
     * and animationDuration take effect from the next push, while spikeWidth is read on every
     * animation frame.
     */
    public void setParams(int backgroundColor,
                          boolean gradientEnabled,
                          int lineColor,
                          int spikeHeight,
                          int pointCount,
                          long animationDuration,
                          float spikeWidth) {
        this.backgroundColor = backgroundColor;
        this.lineColor = lineColor;
        this.gradientEnabled = gradientEnabled;
        this.spikeHeight = spikeHeight;
        this.pointCount = pointCount;
        this.animationDuration = animationDuration;
        this.spikeWidth = spikeWidth;
        postInvalidate();
    }

    public void setLineVisible(boolean visible) {
        lineVisible = visible;
        postInvalidate();
    }

    /**
     * Takes dp values and converts them to pixels; they reshape the curves only when the next push
     * rescales them, and the background still covers the full view.
     */
    public void setChartPadding(int left, int top, int right, int bottom) {
        paddingLeft = dpToPx(left);
        paddingTop = dpToPx(top);
        paddingRight = dpToPx(right);
        paddingBottom = dpToPx(bottom);
        postInvalidate();
    }


    /**
     * Immutable pixel position; an x or y of -1 marks a point that buildPath skips.
     */
    public static class Point2 {

        public final float x;
        public final float y;


        public Point2(float x, float y) {
            this.x = x;
            this.y = y;
        }


        public static float getX(Point2 temp) {
            return temp.x;
        }

        public static float getY(Point2 temp) {
            return temp.y;
        }

    }

}
