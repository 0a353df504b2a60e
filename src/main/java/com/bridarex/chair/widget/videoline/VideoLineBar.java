/*
 * Draws a horizontally scrolling time ruler for recorded video. It shows a tick scale around a
 * fixed center line, a strip marking where video and event ranges fall, and a badge with the time
 * under the center line. currentTimeMillis is the time at the center, and every x position is
 * derived from it and from mScaleWidth, the pixel span of one 30-minute interval. Touch drags
 * change that time and pinch zooms change mScaleWidth. On release the time is snapped onto a
 * recording and reported through OnBarMoveListener. Outside code positions the bar through the
 * synchronized locate and move methods, which redraw and, for the locate methods, notify any
 * listener.
 */
package com.bridarex.chair.widget.videoline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bridarex.baselib.util.ScreenUtils;

import java.util.List;

public class VideoLineBar extends View {

    private final String TAG = VideoLineBar.class.getSimpleName();

    private Context context;

    /**
     * Time between adjacent ticks: 30 minutes. mScaleWidth pixels stand for this span in every
     * conversion, so pixels per millisecond is mScaleWidth / 1,800,000.
     */
    public static final int SCALE_VALUE_MILLISECOND = 1000 * 60 * 30;
    private static final int ONE_HOUR_MILLISECOND = 1000 * 60 * 60;
    /**
     * Ticks whose time is an exact multiple of one hour become long ticks with an HH:mm label; the
     * other 30-minute multiples become short ticks without text.
     */
    private static final int ONE_MAX_SCALE_VALUE = 1000 * 60 * 60;

    private static final int SCALE_VALUE_MINUTE = 30;
    private static final int ONE_HOUR_MINUTE = 30 * 2;
    private static final int SCALE_VALUE_SECONDS = 30 * 60;
    private static final int ONE_HOUR_SECONDS = 60 * 60;
    public static final int SCALE_COUNT = 2;
    public static final int ONE_HOUR_SCALE_COUNT = 1;

    //中间固定线宽度
    private int centerLineWidth = CUtils.dp2px(1.5f);
    //中间固定线颜色
    private int centerLineColor = Color.parseColor("#4DD0D2");
    //中间固定线时间颜色
    private int centerTimeColor = Color.parseColor("#4DD0D2");
    //刻度颜色
    private int scaleColor = Color.parseColor("#CCCCCC");
    //大刻度宽度
    private int scaleWidthBig = CUtils.dp2px(1.5f);
    //大刻度高度
    private int scaleHeightBig = CUtils.dp2px(10);
    //小刻度宽度
    private int scaleWidthSmall = CUtils.dp2px(1.5f);
    //小刻度高度
    private int scaleHeightSmall = CUtils.dp2px(4);
    //刻度文字颜色
    private int scaleTextColor = Color.parseColor("#686871");
    /**
     * Label color for hour ticks later than the end of the last entry in videoInfoList; earlier
     * labels use scaleTextColor.
     */
    private int scaleTextColorOver = Color.parseColor("#35353A");
    //刻度文字大小
    private int scaleTextSize = CUtils.sp2px(10);
    //视频条背景颜色
    private int videoAreaColor = Color.parseColor("#F7F7F7");
    /**
     * Fill for recorded video ranges over the strip background; eventColor fills event ranges,
     * which are drawn after the videos and so sit on top of them.
     */
    private int videoColor = Color.parseColor("#DDDDDD");
    private int eventColor = Color.parseColor("#DDDDDD");

    /**
     * Held by reference and read on every draw and release. The release snapping treats index 0 as
     * the earliest recording and the last index as the latest, and checks gaps only between
     * neighbours, so it relies on ascending, non-overlapping order.
     */
    private List<VideoInfo> videoInfoList;
    private List<VideoEvent> videoEventList;

    private Paint centerLinePaint;
    private Paint centerTimePaint;
    private Paint bigScalePaint;
    private Paint smallScalePaint;
    private TextPaint scaleTextPaint;
    /**
     * One Paint and one RectF are reused for the background and for every video and event segment;
     * each drawing step sets the rect and the color before drawing.
     */
    private Paint videoAreaPaint = new Paint();
    private RectF videoAreaRect = new RectF();

    /**
     * 相邻刻度之间的宽度
     */
    private float mScaleWidth;

    /**
     * Height of the video strip (20dp). The ticks, center line and labels are all placed upward
     * from the bottom in terms of it.
     */
    private float mScaleHeight;

    /**
     * A 3dp gap, used below the strip and between the strip top and the tick bottoms.
     */
    private float mScaleHeightDiff;
    /**
     * Base interval width for pinch zoom. Once zooming applies, mScaleWidth becomes this plus
     * zoom, replacing the screen-based width from init.
     */
    private static final int DEFAULT_SCALE_WIDTH = CUtils.dp2px(10);

    /**
     * 当前视频控件的宽度
     */
    private int mWidth;

    /**
     * 当前视频控件的高度
     */
    private int mHeight;

    /**
     * 当前视频控件中间线的时间
     */
    private long currentTimeMillis;
    /**
     * Center time captured when the second finger goes down or when a time is set; onZooming
     * restores it so a pinch does not shift the center.
     */
    private long lastTimeMillis;

    /**
     * Pixel offset added to DEFAULT_SCALE_WIDTH. It changes by 5 on every zoom step and is not
     * itself clamped.
     */
    private float zoom = 0;

    /**
     * False while a finger is down, and true again after release or cancel.
     */
    private boolean isUpdateRealtimePosition = true;

    /**
     * 按下时候的屏幕x坐标
     */
    private float mDownX = 0;
    /**
     * 离开时候的屏幕x坐标
     */
    private float mUpX = 0;

    /**
     * Set when a second finger goes down. While it is set and two pointers are present, moves zoom
     * instead of drag.
     */
    private boolean isDoubleTouch;

    /**
     * Finger distance at the previous zoom step; the ratio afterLenght / beforeLength decides the
     * zoom direction in onZooming.
     */
    private float beforeLength;
    private float afterLenght;
    private float mScale;

    /**
     * X of the previous touch sample. Each move converts only the delta since then into time, then
     * updates it.
     */
    private float mStartX = 0;
    private VideoInfo currentVideoInfo;
    private VideoEvent currentVideoEvent;

    /**
     * 处理自定义的业务的接口
     */
    private OnBarMoveListener onBarMoveListener;

    /**
     * Draws the center tick, which appears only if the center time falls on a 30-minute boundary,
     * and two center-line segments. One runs from the big-tick top down into the strip, the other
     * from 2*mScaleHeightDiff above the bottom down to the bottom. With the init sizes (strip at
     * about 53–73dp, height 76dp), the strip drawn afterwards covers 3dp of each, leaving about
     * 40–53dp and 73–76dp visible.
     */
    private void drawCenterLine(final Canvas canvas) {
        // 画中间位置的刻度
        drawScale(canvas, currentTimeMillis, mWidth / 2);
        // 画视频条下方的短线
        canvas.drawLine(mWidth / 2, mHeight - mScaleHeightDiff * 2, mWidth / 2, mHeight, centerLinePaint);
        // 画视频条上方的长线
        canvas.drawLine(mWidth / 2, mHeight - mScaleHeight - 2 * mScaleHeightDiff - scaleHeightBig, mWidth / 2, mHeight - mScaleHeight, centerLinePaint);
    }

    private void drawCenterTime(final Canvas canvas) {
        String centerTime = VideoLineDateUtils.long2StringTime(currentTimeMillis, "HH:mm");
        // Vertical center of the badge: half a text height above the label baseline, which sits
        // 6dp above the big-tick top like the hour labels.
        float top = mHeight - mScaleHeight - 2 * mScaleHeightDiff - scaleHeightBig - CUtils.dp2px(6) - ((float) (getTextHeight(centerTime, centerTimePaint) * 0.5));
        RectF rectF = new RectF();
        rectF.left = mWidth / 2 - CUtils.dp2px(20);
        // The box extends 6dp beyond half the text height above and below that center, and 20dp
        // each side of the middle, so it is 40dp wide.
        rectF.top = (float) (top - getTextHeight(centerTime, centerTimePaint) * 0.5 - CUtils.dp2px(6));
        rectF.right = mWidth / 2 + CUtils.dp2px(20);
        rectF.bottom = (float) (top + getTextHeight(centerTime, centerTimePaint) * 0.5 + CUtils.dp2px(6));
        // Corner radius is one eighth of the box height.
        float roundRectRadius = (rectF.bottom - rectF.top) / 8;
        // The shared paint is recolored before each use, accent for the box and white for the
        // text. Drawn last in onDraw, the badge covers any hour label at the center.
        centerTimePaint.setColor(Color.parseColor("#4DD0D2"));
        canvas.drawRoundRect(rectF, roundRectRadius, roundRectRadius, centerTimePaint);

        centerTimePaint.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawText(centerTime, (float) (mWidth / 2 - getTextWidth(centerTime, centerTimePaint) * 0.5), mHeight - mScaleHeight - 2 * mScaleHeightDiff - scaleHeightBig - CUtils.dp2px(6), centerTimePaint);
    }

    /**
     * Steps from (currentTime, currentX) to the next 30-minute boundary in one direction, draws
     * it, and recurses from there until x leaves 0..mWidth; onDraw starts it at the center once
     * per side. Example: with mScaleWidth 300px and a center time 10 minutes past a boundary,
     * going left the first tick is 10 minutes earlier at 100px left of center. Going right it is
     * 20 minutes later at 200px right. Recursion depth grows with mWidth / mScaleWidth.
     */
    private void drawScale(Canvas canvas, long currentTime, float currentX, boolean isLeftDirection) {

        long differ = currentTime % SCALE_VALUE_MILLISECOND;
        long leftTime;
        float leftX;
        // Already on a boundary: step a whole interval so the starting tick is not drawn again;
        // drawCenterLine draws the center tick.
        if (differ == 0) {
            if (isLeftDirection) {
                leftTime = currentTime - SCALE_VALUE_MILLISECOND;
            } else {
                leftTime = currentTime + SCALE_VALUE_MILLISECOND;
            }
            if (!isLeftDirection) {
                leftX = currentX + mScaleWidth;
            } else {
                leftX = currentX - mScaleWidth;
            }
        } else {
            leftTime = currentTime - differ;
            if (!isLeftDirection) {
                leftTime += SCALE_VALUE_MILLISECOND;
            }

            // Pixels per millisecond of the scale.
            float oneMinuteWidth = mScaleWidth / (SCALE_VALUE_MILLISECOND * 1.0f);
            if (!isLeftDirection) {
                float distanceX = oneMinuteWidth * (SCALE_VALUE_MILLISECOND - differ);
                leftX = currentX + distanceX;
            } else {
                float distanceX = oneMinuteWidth * differ;
                leftX = currentX - distanceX;
            }
        }

        // Stops once the next tick would fall outside the view; this is the recursion's only exit.
        if ((leftX < 0) || (leftX > mWidth))
            return;

        drawScale(canvas, leftTime, leftX);

        drawScale(canvas, leftTime, leftX, isLeftDirection);
    }

    private void drawScale(Canvas canvas, long currentTime, float currentX) {
        if ((currentTime % ONE_MAX_SCALE_VALUE) == 0) {
            //画大刻度线
            float startY = mHeight - mScaleHeight - 2 * mScaleHeightDiff - scaleHeightBig;

            float endY = mHeight - mScaleHeight - 2 * mScaleHeightDiff;
            canvas.drawLine(currentX, startY, currentX, endY, bigScalePaint);

            scaleTextPaint.setAntiAlias(true);
            scaleTextPaint.setTextSize(scaleTextSize);

            // Both list branches compare against the last entry; a null or empty list keeps the
            // normal label color.
            if (videoInfoList != null) {
                if ((videoInfoList.size() > 1) && (currentTime > videoInfoList.get(videoInfoList.size() - 1).getEndTimeMillis())) {
                    scaleTextPaint.setColor(scaleTextColorOver);
                } else if ((videoInfoList.size() == 1) && (currentTime > videoInfoList.get(0).getEndTimeMillis())) {
                    scaleTextPaint.setColor(scaleTextColorOver);
                } else {
                    scaleTextPaint.setColor(scaleTextColor);
                }
            } else {
                scaleTextPaint.setColor(scaleTextColor);
            }

            String time = VideoLineDateUtils.long2StringTime(currentTime, "HH:mm");
            // Centers the label on the tick by its glyph width, with the baseline 6dp above the
            // tick top.
            canvas.drawText(time, (float) (currentX - getTextWidth(time, scaleTextPaint) * 0.5), startY - CUtils.dp2px(6), scaleTextPaint);
        } else if ((currentTime % SCALE_VALUE_MILLISECOND) == 0) {
            //画中刻度线
            float startY = mHeight - mScaleHeight - 2 * mScaleHeightDiff - scaleHeightSmall;

            float endY = mHeight - mScaleHeight - 2 * mScaleHeightDiff;
            // Half-hour tick: shorter (scaleHeightSmall) and without a label. A time on neither
            // grid draws nothing, which is what the center call from drawCenterLine does between
            // boundaries.
            canvas.drawLine(currentX, startY, currentX, endY, smallScalePaint);
        }
    }

    /**
     * Sets the starting interval width to 20% of the screen width, so a screen-wide bar shows five
     * 30-minute intervals (2.5 hours). It also builds the paints from the current field values.
     * setScaleColor later pushes its color into the tick paints; the other colors are read at draw
     * time.
     */
    private void init(Context context) {
        this.context = context;
        mScaleWidth = (float) (ScreenUtils.getScreenWidth(context) * 0.2);
        mScaleHeight = CUtils.dp2px(20);
        mScaleHeightDiff = CUtils.dp2px(3);

        centerLinePaint = new Paint();
        centerLinePaint.setAntiAlias(true);
        centerLinePaint.setColor(centerLineColor);
        centerLinePaint.setStrokeWidth(centerLineWidth);

        centerTimePaint = new Paint();
        centerTimePaint.setAntiAlias(true);
        centerTimePaint.setColor(centerTimeColor);
        centerTimePaint.setTextSize(scaleTextSize);
        centerTimePaint.setFakeBoldText(true);

        bigScalePaint = new Paint();
        bigScalePaint.setAntiAlias(true);
        bigScalePaint.setColor(scaleColor);
        bigScalePaint.setStrokeWidth(scaleWidthBig);

        smallScalePaint = new Paint();
        smallScalePaint.setAntiAlias(true);
        smallScalePaint.setColor(scaleColor);
        smallScalePaint.setStrokeWidth(scaleWidthSmall);

        scaleTextPaint = new TextPaint();
        scaleTextPaint.setAntiAlias(true);
        scaleTextPaint.setColor(scaleTextColor);
        scaleTextPaint.setTextSize(scaleTextSize);
        scaleTextPaint.setFakeBoldText(true);

        videoAreaPaint = new Paint();
        videoAreaPaint.setAntiAlias(true);
        videoAreaPaint.setColor(videoAreaColor);

    }

    /**
     * AT_MOST yields one interval width, EXACTLY the given size but never less than mScaleWidth,
     * and UNSPECIFIED 0. Example: with mScaleWidth 216, EXACTLY 1080 gives 1080 and AT_MOST 1080
     * gives 216.
     */
    private float measureVideoLine(int measureSpec) {
        // 未指定宽度时为0
        float result = 0;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case View.MeasureSpec.AT_MOST: {
                result = mScaleWidth;
                break;
            }
            case View.MeasureSpec.EXACTLY: {
                result = Math.max(specSize, mScaleWidth);
                break;
            }
        }
        return result;
    }

    /**
     * Uses glyph bounds, so height and width measure the drawn ink, not the line height or advance
     * width.
     */
    private int getTextHeight(String str, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(str, 0, str.length(), rect);
        return rect.height();
    }

    private int getTextWidth(String str, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(str, 0, str.length(), rect);
        return rect.width();
    }

    /**
     * Each call moves zoom by exactly 5px, up when the fingers spread (mScale > 1) and down
     * otherwise, however far they moved. The new width applies only while zoom stays strictly
     * between -0.8 and 1.8 times DEFAULT_SCALE_WIDTH. Outside that range zoom keeps counting, so
     * as many opposite steps are needed to get back. Example: with a 30px default, zoom can take
     * -20 to 50, giving widths of 10 to 80px.
     */
    private void onZooming() {
        if (mScale > 1) {
            zoom += 5;
        } else {
            zoom -= 5;
        }
        if ((zoom > -DEFAULT_SCALE_WIDTH * 0.8f) && (zoom < DEFAULT_SCALE_WIDTH * 1.8f)) {
            currentTimeMillis = lastTimeMillis;
            mScaleWidth = DEFAULT_SCALE_WIDTH + zoom;
            invalidate();
        }
    }

    public long getCurrentTimeMillis() {
        return currentTimeMillis;
    }

    /**
     * Sets both the center time and the pinch anchor, then redraws; all three public positioning
     * methods go through it.
     */
    private void setCurrentTimeMillis(long currentTimeMillis) {
        this.currentTimeMillis = currentTimeMillis;
        lastTimeMillis = currentTimeMillis;
        invalidate();
    }

    /**
     * Positions the bar. If a listener is set, it reports the recording that VideoLineDateUtils
     * finds for that time, with a null event. isDrag picks onDragBarFinish over
     * onFirstEnterFinish.
     */
    public synchronized void initLocationToTargetTimeAndPlay(long millis, boolean isDrag) {
        setCurrentTimeMillis(millis);
        if (onBarMoveListener != null) {
            VideoInfo videoInfo = VideoLineDateUtils.getVideoInfoBySelectedTime(millis, videoInfoList);
            if (isDrag) {
                onBarMoveListener.onDragBarFinish(millis, videoInfo, null);
            } else {
                onBarMoveListener.onFirstEnterFinish(millis, videoInfo, null);
            }
        }
    }

    /**
     * False from a touch down or a second-finger down until release or cancel, unless
     * setUpdateRealtimePosition overrides it.
     */
    public boolean isUpdateRealtimePosition() {
        return isUpdateRealtimePosition;
    }

    /**
     * Like initLocationToTargetTimeAndPlay, but the caller supplies the recording and event;
     * onTouchEvent calls it on release after snapping.
     */
    public synchronized void locationToTargetTimeAndPlay(long millis, VideoInfo videoInfo, VideoEvent videoEvent, boolean isDrag) {
        setCurrentTimeMillis(millis);
        if (onBarMoveListener != null) {
            if (isDrag) {
                onBarMoveListener.onDragBarFinish(millis, videoInfo, videoEvent);
            } else {
                onBarMoveListener.onFirstEnterFinish(millis, videoInfo, videoEvent);
            }
        }
    }

    /**
     * Redraws at the given time without notifying the listener.
     */
    public synchronized void moveToTargetTime(long millis) {
        setCurrentTimeMillis(millis);
    }

    /**
     * The order matters. Ticks and labels come first, then the center line, then the strip and
     * segments over their lower parts, and the time badge last on top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 向左画刻度
        drawScale(canvas, currentTimeMillis, mWidth / 2, true);
        // 向右画刻度
        drawScale(canvas, currentTimeMillis, mWidth / 2, false);

        drawCenterLine(canvas);

        drawVedioLineBg(canvas);

        drawVedioArea(canvas);

        drawCenterTime(canvas);

    }

    /**
     * Full-width strip background, between mScaleHeightDiff and mScaleHeight + mScaleHeightDiff
     * above the bottom.
     */
    private void drawVedioLineBg(Canvas canvas) {
        videoAreaRect.set(0, mHeight - mScaleHeight - mScaleHeightDiff, mWidth, mHeight - mScaleHeightDiff);
        videoAreaPaint.setColor(videoAreaColor);
        canvas.drawRect(videoAreaRect, videoAreaPaint);
    }

    /**
     * Maps each range to x through getXByTime, clamps it to the view and fills it. Ranges whose
     * end is not after their start are skipped. Video ranges are widened by half the center-line
     * width on each side; event ranges are not.
     */
    private void drawVedioArea(Canvas canvas) {
        if (videoInfoList != null) {
            for (VideoInfo videoInfo : videoInfoList) {
                long startTime = videoInfo.getStartTimeMillis();
                long endTime = videoInfo.getEndTimeMillis();
                if (endTime <= startTime) {
                    continue;
                }
                float startDistance = getXByTime(videoInfo.getStartTimeMillis()) - (float) (centerLineWidth * 0.5);
                float endDistance = getXByTime(videoInfo.getEndTimeMillis()) + (float) (centerLineWidth * 0.5);
                // The test reduces to the end lying right of x = 0, so this check skips only
                // ranges ending left of the view.
                if ((endDistance > 0) || (endDistance > mWidth)) {
                    videoAreaRect.set(startDistance < 0 ? 0 : startDistance, mHeight - mScaleHeight - mScaleHeightDiff, endDistance > mWidth ? mWidth : endDistance, mHeight - mScaleHeightDiff);
                    videoAreaPaint.setColor(videoColor);
                    canvas.drawRect(videoAreaRect, videoAreaPaint);
                }
            }
        }

        if (videoEventList != null) {
            for (VideoEvent videoEvent : videoEventList) {
                long startTime = videoEvent.getStartTimeMillis();
                long endTime = videoEvent.getEndTimeMillis();
                if (endTime <= startTime) {
                    continue;
                }
                float startDistance = getXByTime(videoEvent.getStartTimeMillis());
                float endDistance = getXByTime(videoEvent.getEndTimeMillis());
                if ((endDistance > 0) || (endDistance > mWidth)) {
                    videoAreaRect.set(startDistance < 0 ? 0 : startDistance, mHeight - mScaleHeight - mScaleHeightDiff, endDistance > mWidth ? mWidth : endDistance, mHeight - mScaleHeightDiff);
                    videoAreaPaint.setColor(eventColor);
                    canvas.drawRect(videoAreaRect, videoAreaPaint);
                }
            }
        }
    }

    /**
     * Example: with mScaleWidth 300px, a time 15 minutes after the center gives 900,000 * 300 /
     * 1,800,000 = 150px right of mWidth / 2. Earlier times give negative offsets.
     */
    private float getXByTime(long time) {
        //每毫秒需要移动的距离
        float oneMillisecondWidth = mScaleWidth / (SCALE_VALUE_MILLISECOND * 1.0f);
        long differTime = time - currentTimeMillis;
        return mWidth / 2f + differTime * oneMillisecondWidth;
    }

    /**
     * Inverse scaling for a distance: with 300px per interval, 150px gives 900,000 ms. The sign
     * follows distanceX.
     */
    private int getTimeByDistance(float distanceX) {
        //每毫秒需要移动的距离
        float oneMillisecondWidth = mScaleWidth / (SCALE_VALUE_MILLISECOND * 1.0f);
        return Math.round(distanceX / oneMillisecondWidth);
    }

    /**
     * Height is fixed at 3.8 times 20dp (about 76dp) whatever heightMeasureSpec says. Width comes
     * from measureVideoLine, and both are kept in mWidth and mHeight for drawing.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mHeight = (int) (CUtils.dp2px(20) * 3.8f);
        mWidth = (int) measureVideoLine(widthMeasureSpec);

        setMeasuredDimension(mWidth, mHeight);
    }

    public void setOnBarMoveListener(OnBarMoveListener onBarMoveListener) {
        this.onBarMoveListener = onBarMoveListener;
    }

    /**
     * Returns true on every path, so the view consumes all events. One finger drags the center
     * time, two fingers pinch-zoom, and release snaps the time onto a recording and notifies the
     * listener.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            mStartX = motionEvent.getX();
            mDownX = motionEvent.getX();
            isDoubleTouch = false;
            isUpdateRealtimePosition = false;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // Pinch step: zoom only when the distance changed, then make the new distance the
            // baseline for the next step.
            if (motionEvent.getPointerCount() == 2 && isDoubleTouch) {
                afterLenght = getDistance(motionEvent);
                if (afterLenght != beforeLength) {
                    mScale = afterLenght / beforeLength;
                    onZooming();
                    beforeLength = afterLenght;
                }
                return true;
            }

            // Dragging right gives a positive distance and moves the center to earlier times.
            // Example: at 300px per interval, a 150px move right gives differTime 900,000, so the
            // center goes back 15 minutes.
            float distance = motionEvent.getX() - mStartX;
            int differTime = getTimeByDistance(distance);
            mStartX = motionEvent.getX();
            currentTimeMillis = currentTimeMillis - differTime;

            // 不允许拖动到最后一段视频的结束时间之后
            if ((videoInfoList != null) && (videoInfoList.size() > 1) && (currentTimeMillis > videoInfoList.get(videoInfoList.size() - 1).getEndTimeMillis())) {
                // Both branches clamp to the last entry's end; an empty list falls through
                // unclamped.
                currentTimeMillis = videoInfoList.get(videoInfoList.size() - 1).getEndTimeMillis();
            } else if ((videoInfoList != null) && (videoInfoList.size() == 1) && (currentTimeMillis > videoInfoList.get(0).getEndTimeMillis())) {
                currentTimeMillis = videoInfoList.get(0).getEndTimeMillis();
            }
            invalidate();

            if (onBarMoveListener != null) {
                // Reports every intermediate time during a drag; the final time goes out on
                // release.
                onBarMoveListener.onDragBar(currentTimeMillis);
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            isUpdateRealtimePosition = true;
            mUpX = motionEvent.getX();
            if (motionEvent.getPointerCount() == 2 && isDoubleTouch) {
                return true;
            } else {
                // Without a list, the raw time is reported as it is.
                if (videoInfoList == null) {
                    if (onBarMoveListener != null) {
                        onBarMoveListener.onDragBarFinish(currentTimeMillis, null, null);
                    }
                    return true;
                }
                // First pass: a time inside any recording, with both ends inclusive, is kept and
                // reported with that recording.
                for (int i = 0; i < videoInfoList.size(); i++) {
                    if ((currentTimeMillis >= videoInfoList.get(i).getStartTimeMillis()) && (currentTimeMillis <= videoInfoList.get(i).getEndTimeMillis())) {
                        currentVideoInfo = videoInfoList.get(i);
                        locationToTargetTimeAndPlay(currentTimeMillis, currentVideoInfo, null, true);
                        return true;
                    }
                }
                // Second pass: the time lies in no recording, so it is snapped. Before the first
                // recording it jumps to that recording's start; in a gap it jumps to a neighbour's
                // start. After the last recording, and only while still earlier than the device
                // clock, it moves to the last recording's start. If no case matches, nothing is
                // reported.
                for (int i = 0; i < videoInfoList.size(); i++) {

                    // Compares with index 0 on every pass, so it can only match on the first
                    // iteration.
                    if (currentTimeMillis <= videoInfoList.get(0).getStartTimeMillis()) {
                        currentVideoInfo = videoInfoList.get(0);
                        currentTimeMillis = currentVideoInfo.getStartTimeMillis();
                        locationToTargetTimeAndPlay(currentTimeMillis, currentVideoInfo, null, true);
                        return true;
                    }

                    if (i == videoInfoList.size() - 1) {
                        if (currentTimeMillis >= videoInfoList.get(i).getEndTimeMillis() && currentTimeMillis < System.currentTimeMillis()) {
                            currentVideoInfo = videoInfoList.get(i);
                            // Passes the start time, and setCurrentTimeMillis inside that call
                            // moves the center there.
                            locationToTargetTimeAndPlay(currentVideoInfo.getStartTimeMillis(), currentVideoInfo, null, true);
                            return true;
                        }
                    } else {
                        if (currentTimeMillis >= videoInfoList.get(i).getEndTimeMillis() && currentTimeMillis <= videoInfoList.get(i + 1).getStartTimeMillis()) {
                            // A finger that ended right of where it went down pulled the timeline
                            // toward earlier times, so the earlier recording is chosen; otherwise
                            // the later one is. Example: with recordings 10:00–10:30 and
                            // 11:00–11:30 and a release at 10:45, a leftward swipe snaps to 11:00
                            // and a rightward swipe to 10:00.
                            if (mUpX > mDownX) {
                                currentVideoInfo = videoInfoList.get(i);
                            } else {
                                currentVideoInfo = videoInfoList.get(i + 1);
                            }
                            currentTimeMillis = currentVideoInfo.getStartTimeMillis();
                            locationToTargetTimeAndPlay(currentTimeMillis, currentVideoInfo, null, true);
                            return true;
                        }
                    }
                }
            }
        } else if (((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) && (motionEvent.getPointerCount() == 2)) {
            // Anchors the center time so onZooming can hold it during the pinch.
            lastTimeMillis = currentTimeMillis;
            // 手指按下时获取初始距离
            beforeLength = getDistance(motionEvent);
            isDoubleTouch = true;
            isUpdateRealtimePosition = false;
        }

        //  return true表示接受所有的事件
        return true;
    }

    /**
     * Stores the references without redrawing; the lists appear on the next redraw, such as one
     * from moveToTargetTime.
     */
    public void setVideoInfoList(List<VideoInfo> videoInfoList, List<VideoEvent> videoEventList) {
        this.videoInfoList = videoInfoList;
        this.videoEventList = videoEventList;
    }

    /**
     * The label paint takes its color from these fields at each hour label, so a redraw is enough.
     */
    public void setScaleTextColor(int scaleTextColor, int scaleTextColorOver) {
        this.scaleTextColor = scaleTextColor;
        this.scaleTextColorOver = scaleTextColorOver;
        invalidate();
    }

    /**
     * The tick paints are configured only in init, so they are updated here directly.
     */
    public void setScaleColor(int scaleColor) {
        this.scaleColor = scaleColor;
        bigScalePaint.setColor(scaleColor);
        smallScalePaint.setColor(scaleColor);
        invalidate();
    }

    public void setVideoColor(int videoColor) {
        this.videoColor = videoColor;
        invalidate();
    }

    public void setVideoAreaColor(int videoAreaColor) {
        this.videoAreaColor = videoAreaColor;
        invalidate();
    }

    /**
     * Overrides the flag; the next touch down or release sets it again.
     */
    public void setUpdateRealtimePosition(boolean updateRealtimePosition) {
        isUpdateRealtimePosition = updateRealtimePosition;
    }

    /**
     * Uses pointer indices 0 and 1, and returns 0 for any other pointer count.
     */
    private float getDistance(MotionEvent event) {
        // 得到两个手指之间的距离
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } else {
            return 0;
        }
    }

    public void setEventColor(int eventColor) {
        this.eventColor = eventColor;
        invalidate();
    }

    /**
     * Every constructor ends in init, either through the three-argument one or directly.
     */
    public VideoLineBar(Context context) {
        this(context, null);
    }

    public VideoLineBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoLineBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public VideoLineBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }
}
