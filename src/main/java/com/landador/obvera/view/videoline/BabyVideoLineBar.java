/*
 * Draws a horizontal time ruler whose center stands for currentTimeMillis. It puts a tick every
 * half hour, an HH:mm label on each full hour, and recorded segments and events as coloured bands
 * in a strip below the ticks. Time and x are tied together by mScaleWidth pixels per half hour:
 * getXByTime turns a time into a position and getTimeByDistance turns a finger movement back into
 * time. A one-finger drag shifts currentTimeMillis and reports it through onDragBar. On release
 * the time is usually snapped onto a recorded segment and reported through
 * locationToTargetTimeAndPlay. A two-finger pinch changes mScaleWidth while holding the center on
 * the time saved when the second finger landed.
 */
package com.landador.obvera.view.videoline;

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

/**
 * All timeline state lives in fields shared by the touch handler and the draw methods, and each
 * change is followed by invalidate() so the next frame redraws from those fields.
 */
public class BabyVideoLineBar extends View {
    private final String TAG = BabyVideoLineBar.class.getSimpleName();

    public static final int ONE_HOUR_SCALE_COUNT = 1;
    public static final int SCALE_COUNT = 2;

    /**
     * Time between neighbouring ticks. mScaleWidth pixels cover exactly this span, so it is the
     * divisor in every pixel/time conversion.
     */
    public static final int SCALE_VALUE_MILLISECOND = 30 * 60 * 1000;//刻度单位time描述
    private static final int SCALE_VALUE_MINUTE = 30;//刻度单位time描述

    private static final int SCALE_VALUE_SECONDS = SCALE_VALUE_MINUTE * 60;//刻度单位time描述

    private static final int ONE_HOUR_MINUTE = 60;//刻度单位time描述
    private static final int ONE_HOUR_SECONDS = ONE_HOUR_MINUTE * 60;//刻度单位time描述
    private static final int ONE_HOUR_MILLISECOND = ONE_HOUR_SECONDS * 1000;//刻度单位time描述
    /**
     * Ticks whose millisecond value is a multiple of one hour get the tall mark and a label; the
     * other half-hour ticks get the short mark.
     */
    private static final int ONE_MAX_SCALE_VALUE = ONE_HOUR_MILLISECOND;//刻度单位time描述

    /**
     * Base tick spacing for pinch zoom: each applied zoom step sets mScaleWidth from this value
     * plus zoom, not from the screen-based starting width.
     */
    private static final int DEFAULT_SCALE_WIDTH = CUtils.dp2px(10);

    private Paint centerLinePaint, centerTimePaint;

    private int centerLineWidth = CUtils.dp2px(1.5f);//中心线宽度
    private int centerLineColor = Color.parseColor("#4DD0D2");

    private int centerTimeColor = Color.parseColor("#4DD0D2");//中心时间颜色

    private Paint bigScalePaint, smallScalePaint;
    private int scaleColor = Color.parseColor("#CCCCCC");//大刻度颜色
    private int scaleWidthBig = CUtils.dp2px(1.5f), scaleHeightBig = CUtils.dp2px(10);//大刻度

    private int scaleWidthSmall = CUtils.dp2px(1.5f), scaleHeightSmall = CUtils.dp2px(4);//小刻度

    private TextPaint scaleTextPaint;
    private int scaleTextColor = Color.parseColor("#131317");//大刻度时间颜色
    private int scaleTextColorOver = Color.parseColor("#B5B5B5");//大刻度时间颜色
    private int scaleTextSize = CUtils.sp2px(10);
    private int mWidth, mHeight; // 控件宽高
    /**
     * Ratio of the current finger spread to the previous one; only whether it is above 1 is used.
     */
    private float mScale;// 缩放比例
    private long currentTimeMillis;//当前毫秒数
    /**
     * Center time saved when the second finger lands or a target is set; each zoom step puts
     * currentTimeMillis back to it so pinching does not move the view.
     */
    private long lastTimeMillis;

    /**
     * Pixels per 30-minute tick. It starts from the screen width and afterwards changes only in
     * onZooming.
     */
    private float mScaleWidth;// 每半小时刻度实际宽度
    /**
     * Used as the height of the segment strip at the bottom; ticks, labels and the center line are
     * all placed relative to it.
     */
    private float mScaleHeight;// 刻度高度
    /**
     * Gap below the strip and again between the strip and the foot of the ticks.
     */
    private float mScaleHeightDiff;// 视频区域上下和刻度的上间距
    private Paint videoAreaPaint = new Paint();
    private int videoAreaColor = Color.parseColor("#F7F7F7");//刻度下面背景条背景
    private int videoColor = Color.parseColor("#DDDDDD");
    private RectF videoAreaRect = new RectF();

    /**
     * Accumulated pinch offset in pixels. It keeps counting outside the allowed range, so the user
     * must pinch back the same number of steps before the width changes again.
     */
    private float zoom = 0;
    private float beforeLength, afterLenght;// 两触点距离
    /**
     * Set when a second finger lands; while it is true and two pointers are down, moves zoom
     * instead of drag.
     */
    private boolean isDoubleTouch;//是否双指
    /**
     * Cleared while a finger is down and set again on release or when new segments arrive; the
     * view itself only writes it, and callers read it through the getter.
     */
    private boolean isUpdateRealtimePosition = true;//无操作时是否更新进度条位置
    /**
     * Where the gesture started and ended; their order picks which neighbouring segment a release
     * inside a gap snaps to.
     */
    private float mDownX = 0, mUpX = 0;//Touch按下和放开点
    /**
     * Last x seen during a drag, so each move event turns only its own delta into time.
     */
    private float mStartX = 0;//上一次Touch点
    private List<VideoInfo> videoInfoList;
    private List<VideoEvent> videoEventList;
    private Context context;

    private OnBarMoveListener onBarMoveListener;

    private void init(Context context) {
        this.context = context;
        // A bar as wide as the screen therefore shows five tick spacings, two and a half hours.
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
    //1.首先判断父View给自View提供的剩余空间大小
    //2.判断自己声明的大小
    //3.对比取值
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is fixed at about 76dp (20dp times 3.8) whatever the parent allows; only the
        // width depends on the measure spec.
        mHeight = (int) (CUtils.dp2px(20) * 3.8f);
        mWidth = (int) measureVideoLine(widthMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);
    }

    private float measureVideoLine(int spec) {
        int mode = MeasureSpec.getMode(spec);//获取测量模式
        int size = MeasureSpec.getSize(spec);//获取大小
        float result = 0;
        switch (mode) {
            //1.match-parent或者具体数值的 ：取具体数值和刻度宽度中的较大值
            case MeasureSpec.EXACTLY:
                // Never narrower than one tick spacing, even if the parent offers less.
                result = Math.max(size, mScaleWidth);
                break;
            //2.wrap_content :自view大小不确定，取刻度宽度
            case MeasureSpec.AT_MOST:
                result = mScaleWidth;
                break;
            // With UNSPECIFIED the result stays 0, so the view measures to zero width.
            default:
                break;
        }
        return result;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Ticks are drawn outward from the center in each direction, excluding the center time
        // itself, whose tick drawCenterLine adds.
        drawScale(canvas, currentTimeMillis, mWidth / 2, true);
        drawScale(canvas, currentTimeMillis, mWidth / 2, false);
        drawCenterLine(canvas);
        // The strip and bands are painted after the center line and cover its middle, so the line
        // shows above and below the strip but not across it.
        drawVedioLineBg(canvas);
        drawVedioArea(canvas);
        drawCenterTime(canvas);
    }

    private void drawCenterLine(Canvas canvas) {
        drawScale(canvas, currentTimeMillis, mWidth / 2);
        // Short stub from two gaps above the bottom to the bottom edge; the strip hides its upper
        // part, leaving the bottom gap visible.
        canvas.drawLine(mWidth / 2, mHeight - mScaleHeightDiff * 2, mWidth / 2, mHeight, centerLinePaint);
        // Long part from the top of the tall ticks down into the strip.
        canvas.drawLine(mWidth / 2, mHeight - mScaleHeight - mScaleHeightDiff * 2 - scaleHeightBig,
                mWidth / 2, mHeight - mScaleHeight, centerLinePaint);
    }

    /**
     * 绘制中间时间
     */
    private void drawCenterTime(Canvas c) {
        String play_centertime = VideoLineDateUtils.long2StringTime(currentTimeMillis, "HH:mm");
        float center = mWidth / 2;
        float timeY;
        // timeY is the vertical middle of the label: the shared label baseline, 6dp above the tall
        // ticks, raised by half the text height.
        timeY = mHeight - mScaleHeight - mScaleHeightDiff * 2 - scaleHeightBig
                - CUtils.dp2px(6) - (float) (0.5 * getTextHeight(play_centertime, centerTimePaint));
        RectF rf = new RectF();
        // The pill is a fixed 40dp wide around the center and 12dp taller than the text; its
        // corner radius is an eighth of its height.
        rf.left = center - CUtils.dp2px(20);
        rf.top = (float) (timeY - 0.5 * getTextHeight(play_centertime, centerTimePaint) - CUtils.dp2px(6));
        rf.right = center + CUtils.dp2px(20);
        rf.bottom = (float) (timeY + 0.5 * getTextHeight(play_centertime, centerTimePaint) + CUtils.dp2px(6));
        float rx = (rf.bottom - rf.top) / 8;
        float ry = (rf.bottom - rf.top) / 8;
        // The same paint fills the pill and then draws the text, so its colour is switched between
        // the two calls on every frame.
        centerTimePaint.setColor(Color.parseColor("#4DD0D2"));

        c.drawRoundRect(rf, rx, ry, centerTimePaint);
        centerTimePaint.setColor(Color.parseColor("#FFFFFF"));

        c.drawText(play_centertime,
                (float) (mWidth / 2 - 0.5 * getTextWidth(play_centertime, centerTimePaint)),
                mHeight - mScaleHeight - mScaleHeightDiff * 2 - scaleHeightBig - CUtils.dp2px(6),
                centerTimePaint);
    }

    /**
     * 绘制 大、小刻度
     *
     * @param canvas
     * @param time   居中的刻度线
     * @param x      居中的刻度线
     */
    private void drawScale(Canvas canvas, long time, float x) {
        // Draws only when time sits exactly on a tick; a time between ticks draws nothing, so the
        // center tick appears only when currentTimeMillis lands on one.
        if (time % ONE_MAX_SCALE_VALUE == 0) {
            canvas.drawLine(x, mHeight - mScaleHeight - mScaleHeightDiff * 2 - scaleHeightBig, x, mHeight - mScaleHeight - mScaleHeightDiff * 2, bigScalePaint);
            scaleTextPaint.setAntiAlias(true);
            scaleTextPaint.setTextSize(scaleTextSize);
            // Labels after the end of the list's last segment use the faded colour; both size
            // branches compare against that last element, and an empty or null list keeps the
            // normal colour.
            if (videoInfoList != null) {
                if (videoInfoList.size() > 1 && time > videoInfoList.get(videoInfoList.size() - 1).getEndTimeMillis()) {
                    scaleTextPaint.setColor(scaleTextColorOver);
                } else if (videoInfoList.size() == 1 && time > videoInfoList.get(0).getEndTimeMillis()) {
                    scaleTextPaint.setColor(scaleTextColorOver);
                } else {
                    scaleTextPaint.setColor(scaleTextColor);
                }
            } else {
                scaleTextPaint.setColor(scaleTextColor);
            }
            String playTime = VideoLineDateUtils.long2StringTime(time, "HH:mm");
            // The label is centered on the tick, with its baseline 6dp above the tall mark, the
            // same baseline the center time uses.
            canvas.drawText(playTime, (float) (x - 0.5 * getTextWidth(playTime, scaleTextPaint)), mHeight - mScaleHeight - mScaleHeightDiff * 2 - scaleHeightBig - CUtils.dp2px(6), scaleTextPaint);
        } else if (time % SCALE_VALUE_MILLISECOND == 0) {
            canvas.drawLine(x, mHeight - mScaleHeight - mScaleHeightDiff * 2 - scaleHeightSmall, x, mHeight - mScaleHeight - mScaleHeightDiff * 2, smallScalePaint);
        }
    }

    /**
     * time坐标点左右逐个绘制刻度单位时间[不含time]
     *
     * @param canvas
     * @param time   居中的刻度线
     * @param left   是否是左边
     */
    private void drawScale(Canvas canvas, long time, float x, boolean left) {
        float left_x = x;
        long left_time;
        // How far time is past the previous tick; zero means time is on a tick and the next one
        // out is a full spacing away.
        long timePaddingRight = time % SCALE_VALUE_MILLISECOND;
        if (timePaddingRight == 0) {
            //当前time是刻度值的倍数，左右分别减/加1位置值
            left_time = left ? time - SCALE_VALUE_MILLISECOND : time + SCALE_VALUE_MILLISECOND;
            left_x = left ? (left_x - mScaleWidth) : (left_x + mScaleWidth);
        } else {
            //左边象限 [left_time,time) 右边象限（time,left_time] time不绘制
            left_time = time - timePaddingRight;
            if (!left) {
                left_time += SCALE_VALUE_MILLISECOND;
            }
            float mScaleValueWidth = mScaleWidth / ((float) SCALE_VALUE_MILLISECOND);
            float moveDistance = left ? timePaddingRight * mScaleValueWidth : ((float) SCALE_VALUE_MILLISECOND - timePaddingRight) * mScaleValueWidth;
            left_x = left ? (left_x - moveDistance) : (left_x + moveDistance);
        }
        // Recursion stops at the first tick past either edge, so call depth grows with the number
        // of ticks visible on that side.
        if (left_x < 0 || left_x > mWidth) {
            return;
        }
        // Draw this tick, then recurse from it to find the next one further out.
        drawScale(canvas, left_time, left_x);
        drawScale(canvas, left_time, left_x, left);
    }

    /**
     * 绘制刻度下面背景条背景
     */
    private void drawVedioLineBg(Canvas canvas) {
        // Full-width strip one strip height tall, ending one gap above the bottom edge.
        videoAreaRect.set(0, mHeight - mScaleHeight - mScaleHeightDiff, mWidth, mHeight - mScaleHeightDiff);
        videoAreaPaint.setColor(videoAreaColor);
        canvas.drawRect(videoAreaRect, videoAreaPaint);
    }

    /**
     * 绘制视频区域
     */
    private void drawVedioArea(Canvas canvas) {
        if (videoInfoList != null) {
            for (VideoInfo videoInfo : videoInfoList) {
                long startTime = videoInfo.getStartTimeMillis();
                long endTime = videoInfo.getEndTimeMillis();
                if (endTime <= startTime) {
                    continue;
                }
                // Bands are widened by half the center line width on each side, so a center line
                // at a segment edge still lies on the band.
                float rectLeft = getXByTime(videoInfo.getStartTimeMillis()) - (float) (centerLineWidth * 0.5);
                float rectRgith = getXByTime(videoInfo.getEndTimeMillis()) + (float) (centerLineWidth * 0.5);
                // Because mWidth is not negative, this skips only bands whose right edge is at or
                // left of 0; the edges are then clamped to the view width.
                if (rectRgith <= 0 && rectRgith <= mWidth) {
                    continue;
                }
                videoAreaRect.set(
                        rectLeft < 0 ? 0 : rectLeft,
                        mHeight - mScaleHeight - mScaleHeightDiff,
                        rectRgith > mWidth ? mWidth : rectRgith,
                        mHeight - mScaleHeightDiff);
                videoAreaPaint.setColor(videoColor);
                canvas.drawRect(videoAreaRect, videoAreaPaint);
            }
        }
        if (videoEventList != null) {
            // Events are drawn after all segments, so they paint over them, and unlike segments
            // they are not widened.
            for (VideoEvent event : videoEventList) {
                long startTime = event.getStartTimeMillis();
                long endTime = event.getEndTimeMillis();
                if (endTime <= startTime) {
                    continue;
                }
                float rectLeft = getXByTime(event.getStartTimeMillis());
                float rectRgith = getXByTime(event.getEndTimeMillis());
                if (rectRgith <= 0 && rectRgith <= mWidth) {
                    continue;
                }
                videoAreaRect.set(
                        rectLeft < 0 ? 0 : rectLeft,
                        mHeight - mScaleHeight - mScaleHeightDiff,
                        rectRgith > mWidth ? mWidth : rectRgith,
                        mHeight - mScaleHeightDiff);
                videoAreaPaint.setColor(event.getEventType().getEventColor(context));
                canvas.drawRect(videoAreaRect, videoAreaPaint);
            }
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // A new touch resets the drag reference points, leaves pinch mode and clears the realtime
        // flag.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mStartX = event.getX();
            mDownX = event.getX();
            isDoubleTouch = false;
            isUpdateRealtimePosition = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Treated as a drag unless exactly two pointers are down and a pinch has begun.
            if (event.getPointerCount() != 2 || !isDoubleTouch) {
                //不是双指缩放触摸
                long moveTime = getTimeByDistance(event.getX() - mStartX);
                mStartX = event.getX();
                currentTimeMillis -= moveTime;
                if (videoInfoList != null) {
                    //判断时间是否超过最后一个录播时间点
                    if (videoInfoList.size() > 1 && currentTimeMillis > videoInfoList.get(videoInfoList.size() - 1).getEndTimeMillis()) {
                        currentTimeMillis = videoInfoList.get(videoInfoList.size() - 1).getEndTimeMillis();
                    } else if (videoInfoList.size() == 1 && currentTimeMillis > videoInfoList.get(0).getEndTimeMillis()) {
                        currentTimeMillis = videoInfoList.get(0).getEndTimeMillis();
                    }
                }
                invalidate();
                if (onBarMoveListener != null) {
                    onBarMoveListener.onDragBar(currentTimeMillis);
                }
            } else {
                afterLenght = getDistance(event);
                // beforeLength is updated after each step, so each move is compared with the
                // previous one, not with the start of the pinch.
                if (afterLenght != beforeLength) {
                    mScale = afterLenght / beforeLength;
                    onZooming();
                    beforeLength = afterLenght;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            isUpdateRealtimePosition = true;
            mUpX = event.getX();
            if (event.getPointerCount() != 2 || !isDoubleTouch) {
                //不是双指缩放触摸
                if (videoInfoList == null) {
                    if (onBarMoveListener != null) {
                        onBarMoveListener.onDragBarFinish(currentTimeMillis,
                                VideoLineDateUtils.getVideoInfoBySelectedTime(currentTimeMillis, videoInfoList));
                    }
                    return true;
                }

                //判断当前位置是否在一段录播之中，在的话直接播放
                for (int i = 0; i < videoInfoList.size(); i++) {
                    if (currentTimeMillis >= videoInfoList.get(i).getStartTimeMillis()
                            && currentTimeMillis < videoInfoList.get(i).getEndTimeMillis()) {
                        locationToTargetTimeAndPlay(currentTimeMillis, true);
                        return true;
                    }
                }

                //不在一段录播之中，判断时间位置
                for (int i = 0; i < videoInfoList.size(); i++) {
                    //1.是否在首段之前
                    if (currentTimeMillis <= videoInfoList.get(0).getStartTimeMillis()) {
                        currentTimeMillis = videoInfoList.get(0).getStartTimeMillis();
                        locationToTargetTimeAndPlay(currentTimeMillis, true);
                        return true;
                    }
                    //2.是否在尾端之后
                    else if (i == videoInfoList.size() - 1) {
                        //在录播时段尾是否还在当前时间前
                        if (currentTimeMillis >= videoInfoList.get(i).getEndTimeMillis()
                                && currentTimeMillis < System.currentTimeMillis()) {
                            locationToTargetTimeAndPlay(videoInfoList.get(i).getStartTimeMillis(), true);
                            return true;
                        }
                    }
                    //3.是否在中间
                    else {
                        //当前时间在两段之间
                        if (currentTimeMillis >= videoInfoList.get(i).getEndTimeMillis()
                                && currentTimeMillis <= videoInfoList.get(i + 1).getStartTimeMillis()) {
                            //判断上下段取值
                            if (mUpX > mDownX) {
                                currentTimeMillis = videoInfoList.get(i).getStartTimeMillis();
                            } else {
                                currentTimeMillis = videoInfoList.get(i + 1).getStartTimeMillis();
                            }
                            locationToTargetTimeAndPlay(currentTimeMillis, true);
                            return true;
                        }
                    }
                }
            }
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
            //第二个触点按下
            if (event.getPointerCount() == 2) {
                // Save the center time and the finger spread, so zoom steps can restore the first
                // and compare against the second.
                this.lastTimeMillis = this.currentTimeMillis;
                this.beforeLength = getDistance(event);
                isDoubleTouch = true;
                isUpdateRealtimePosition = false;
            }
        }
        // Every event is consumed. A release that matches no snapping case, such as an empty list
        // or a time at or after the device clock, ends here with no listener call.
        return true;
    }

    /**
     * 获得两点之间的距离
     */
    private float getDistance(MotionEvent event) {
        float distance = 0;
        // Returns 0 unless exactly two pointers are present.
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            distance = (float) Math.sqrt(x * x + y * y);
        }
        return distance;
    }

    /**
     * 根据x像素距离计算相差的时间
     */
    private int getTimeByDistance(float distance) {
        // Pixels divided by pixels-per-millisecond, rounded to an int, which is the inverse of the
        // scale getXByTime uses.
        return Math.round(distance / (mScaleWidth / ((float) SCALE_VALUE_MILLISECOND)));
    }

    /**
     * 缩放
     */
    private void onZooming() {
        // Only the direction counts: each step changes zoom by 5px however far the fingers moved.
        if (mScale > 1) {
            zoom += 5;
        } else {
            zoom -= 5;
        }
        // The width changes only while zoom stays strictly between -0.8 and 1.8 times the base, so
        // the tick spacing stays between 0.2 and 2.8 times DEFAULT_SCALE_WIDTH.
        if (zoom > -DEFAULT_SCALE_WIDTH * 0.8f && zoom < DEFAULT_SCALE_WIDTH * 1.8f) {
            this.currentTimeMillis = lastTimeMillis;
            mScaleWidth = DEFAULT_SCALE_WIDTH + zoom;
            invalidate();
        }
    }

    private void setCurrentTimeMillis(long currentTimeMillis) {
        this.currentTimeMillis = currentTimeMillis;
        // Also updates lastTimeMillis, so a later pinch keeps this time centered.
        lastTimeMillis = this.currentTimeMillis;
        invalidate();
    }

    /**
     * 显示对应时间刻度
     */
    public synchronized void locationToTargetTimeAndPlay(long target, boolean shouldPlay) {
        new StringBuilder().append("locationToTargetTime ")
                .append(VideoLineDateUtils.long2StringTime(target, "yyyy-MM-dd HH:mm:ss"));
        setCurrentTimeMillis(target);
        if (onBarMoveListener != null) {
            if (shouldPlay) {
                onBarMoveListener.onDragBarFinish(target, getVideoInfoBySelectedTime(target));
            } else {
                onBarMoveListener.onFirstEnterFinish(target, firstLocationVideoInfo(target));
            }
        }
    }

    /**
     * move to position, don't play video
     *
     * @param target target time in millis
     */
    public synchronized void moveToTargetTime(long target) {
        // Moves the bar without any listener call, unlike locationToTargetTimeAndPlay.
        setCurrentTimeMillis(target);
    }

    /**
     * 定位显示时间刻度为第一段录播，无视时间误差
     */
    private VideoInfo firstLocationVideoInfo(long target) {
        // target is not used: the first segment is returned whatever the time, or null for a null
        // or empty list.
        if (videoInfoList == null) {
            return null;
        }
        if (videoInfoList.size() > 0) {
            return videoInfoList.get(0);
        } else {
            return null;
        }
    }

    private int getTextWidth(String text, Paint paint) {
        // Measures the tight ink bounds of the glyphs, not the advance width or font metrics.
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    private int getTextHeight(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    /**
     * 时间线中time对应的x坐标，中心点对应的时间为currentTimeMillis
     */
    private float getXByTime(long time) {
        // Example: mWidth 1000, 200px per tick, time 15 minutes after the center: 900000 ms times
        // 200/1800000 is 100px, so x is 600; earlier times give negative distances.
        float mScaleValueWidth = mScaleWidth / ((float) SCALE_VALUE_MILLISECOND);
        float distance = (time - currentTimeMillis) * mScaleValueWidth;
        return mWidth / 2f + distance;
    }

    /**
     * 判断时间位置是否在有效视频时间段，返回对应视频段
     */
    private VideoInfo getVideoInfoBySelectedTime(long selected) {
        if (videoInfoList == null) {
            return null;
        }
        // Returns the first segment in list order that isInnerVideoArea accepts, or null.
        for (int i = 0; i < videoInfoList.size(); i++) {
            if (VideoLineDateUtils.isInnerVideoArea(videoInfoList.get(i), selected)) {
                return videoInfoList.get(i);
            }
        }
        return null;

    }

    public void setVideoInfoList(List<VideoInfo> videoInfoList, List<VideoEvent> videoEventList) {
        // Both lists are kept by reference and read on every draw and touch; either may be null,
        // which skips that layer.
        this.videoInfoList = videoInfoList;
        this.videoEventList = videoEventList;
        isUpdateRealtimePosition = true;
        invalidate();
    }

    public void setOnBarMoveListener(OnBarMoveListener onBarMoveListener) {
        this.onBarMoveListener = onBarMoveListener;
    }

    public void setScaleColor(int scaleColor) {
        // Tick colour is pushed into both paints at once; the label colours below take effect when
        // the next label is drawn.
        this.scaleColor = scaleColor;
        bigScalePaint.setColor(scaleColor);
        smallScalePaint.setColor(scaleColor);
        invalidate();
    }

    public void setScaleTextColor(int scaleTextColor, int scaleTextColorOver) {
        this.scaleTextColor = scaleTextColor;
        this.scaleTextColorOver = scaleTextColorOver;
        invalidate();
    }

    public void setVideoAreaColor(int videoAreaColor) {
        // Takes effect because drawVedioLineBg sets the paint colour on every frame.
        this.videoAreaColor = videoAreaColor;
        invalidate();
    }

    public void setVideoColor(int videoColor) {
        this.videoColor = videoColor;
        invalidate();
    }

    public long getCurrentTimeMillis() {
        return currentTimeMillis;
    }

    public boolean isUpdateRealtimePosition() {
        return isUpdateRealtimePosition;
    }

    public void setUpdateRealtimePosition(boolean updateRealtimePosition) {
        isUpdateRealtimePosition = updateRealtimePosition;
    }

    public BabyVideoLineBar(Context context) {
        this(context, null);
    }

    public BabyVideoLineBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BabyVideoLineBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Each constructor ends in init, so the paints and sizes exist before the first measure or
        // draw.
        init(context);
    }

    public BabyVideoLineBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }
}
