/*
 * Turns touch events on a VideoMonitorDrag into three behaviours: one-finger drags pan a zoomed
 * picture by moving the view's pivot, two-finger pinches change its scale, and on lift an unzoomed
 * one-finger swipe or a short tap is reported to the view's ControlListener. State is carried
 * between events in the fields. DOWN records the start point and time and sets pointerCount to 1,
 * POINTER_DOWN stores the pinch spacing and raises the count, MOVE consumes and updates them, and
 * UP classifies the whole gesture.
 */
package com.bridarex.decoding;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ScreenUtils;

public class DragTouchListener implements View.OnTouchListener {

    public final String tag = DragTouchListener.class.getSimpleName();

    public double initialSpacing = 0;
    public double currentSpacing = 0;
    public double lastX = 0;
    public double lastY = 0;

    public double downX = 0;
    public double downY = 0;

    public double rawX = 0;
    public double rawY = 0;
    /**
     * Counts fingers since the last DOWN and is not lowered on POINTER_UP, so once a second finger
     * lands, the rest of the gesture stays in pinch mode and UP skips both swipe and tap.
     */
    public int pointerCount = 0;
    /**
     * Refreshed from the view at the start of every event, and compared with exactly 1.0 at UP to
     * tell whether the picture is zoomed.
     */
    public float currentScale;
    public final int swipeThreshold = 50; // 滚动距离

    public long downTime;
    public long upTime;
    public float[] downPos = new float[2];
    public float[] upPos = new float[2];

    public Context context;

    public VideoMonitorDrag view;

    public DragTouchListener(Context context, VideoMonitorDrag videoMonitorDrag) {
        this.context = context;
        view = videoMonitorDrag;
    }

    public void setPivot(float x, float y) {
        view.setPivotX(x);
        view.setPivotY(y);
    }

    public void setScale(float value) {
        view.setScaleX(value);
        view.setScaleY(value);
    }

    /**
     * Adds the offset to the pivot, then pulls a coordinate that left the view back to 0 or to the
     * view's width or height, with the branch chosen by the signs. For example, with width 1000,
     * pivot x 980 and offset +50, x becomes 1030 and is stored as 1000.
     */
    public final void panBy(float distanceX, float distanceY) {
        float x = view.getPivotX() + distanceX;
        float y = view.getPivotY() + distanceY;

        float maxX = view.getWidth();
        float maxY = view.getHeight();

        if (x < 0 && y < 0) { // 向左上方向拖动
            x = 0;
            y = 0;
        } else if ((x > 0) && (y < 0)) { // 向右上移动
            x = x > maxX ? maxX : x;
            y = 0;
        } else if ((x < 0) && (y > 0)) { // 向左下移动
            x = 0;
            y = y > maxY ? maxY : y;
        } else { // 向右下移动
            x = x > maxX ? maxX : x;
            y = y > maxY ? maxY : y;
        }
        setPivot(x, y);
    }

    /**
     * Distance between the first two pointers, or 0 when not exactly two are down.
     */
    public final double pointerSpacing(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return Math.sqrt((x * x) + (y * y));
        } else {
            return 0;
        }
    }

    public final double pointDistance(float[] p1, float[] p2) {
        if (p1.length == 2 && p2.length == 2) {
            float dx = p1[0] - p2[0];
            float dy = p1[1] - p2[1];
            return Math.sqrt(dx * dx + dy * dy);
        } else {
            return 0;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking drops the pointer-index bits, so POINTER_DOWN is recognised whichever finger
        // lands.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        this.currentScale = view.getScaleX();
        if (action == MotionEvent.ACTION_POINTER_DOWN) { // 另一根手指按下
            // The spacing when the second finger lands is the base that the first pinch MOVE
            // measures against.
            initialSpacing = pointerSpacing(event);
            pointerCount += 1;
        } else if (action == MotionEvent.ACTION_DOWN) { // 按下
            downTime = System.currentTimeMillis();
            downPos[0] = event.getX();
            downPos[1] = event.getY();
            pointerCount = 1;
            downX = event.getX();
            downY = event.getY();
        } else if (action == MotionEvent.ACTION_MOVE) { // 滑动
            if (pointerCount == 1) {
                // The offset is measured from the previous MOVE (or the down point) and is added
                // to the pivot. The pivot moves opposite to the finger.
                float offsetX = (float) (downX - event.getX());
                float offsetY = (float) (downY - event.getY());
                downX = event.getX();
                downY = event.getY();
                lastX = event.getX();
                lastY = event.getY();
                rawX = event.getRawX();
                rawY = event.getRawY();
                panBy(offsetX, offsetY);
            } else if (pointerCount == 2 && event.getPointerCount() == 2) {
                // 放大缩小
                currentSpacing = pointerSpacing(event);
                double getOffsetX = currentSpacing - initialSpacing;
                initialSpacing = currentSpacing;
                // initialSpacing follows the previous MOVE, so each MOVE adds the new spread over
                // the width: 200 px wider on a 1000 px view adds 0.2 in total. Scale is applied only
                // strictly between 1 and 4, snaps back to 1 below, and is left as is at 4 or more.
                currentScale = (float) (view.getScaleX() + getOffsetX / view.getWidth());
                if (currentScale > 1 && currentScale < 4) {
                    setScale(currentScale);
                } else if (currentScale < 1) {
                    setScale(1.0f);
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            upPos[0] = event.getX();
            upPos[1] = event.getY();
            // DOWN sets these again before any MOVE, so zeroing them does not affect the next
            // gesture.
            downX = 0;
            downY = 0;
            // 尝试控制云台
            if (currentScale == 1.0f && pointerCount == 1) {
                // Swipes are reported only when the scale is exactly 1 and one finger was used; in
                // a zoomed view, drags pan instead.
                LogUtils.d("发送控制云台Y", view.getMeasuredHeight() + "  ======   " + Math.abs(downPos[1] - upPos[1]));
                // Levels split the measured size into thirds using integer division. On a 900 px
                // wide view, a 200 px horizontal move gives level 1, 500 px gives 2 and 700 px
                // gives 3. The height is split the same way, and onMove always receives levelY.
                LogUtils.d("发送控制云台X", view.getMeasuredWidth() + "======   " + Math.abs(upPos[0] - downPos[0]));
                // 计算控制台的量化级别
                int levelX = Math.abs(downPos[0] - upPos[0]) < 50 ? 0 :
                        (Math.abs(downPos[0] - upPos[0]) > 50 && Math.abs(downPos[0] - upPos[0]) <= view.getMeasuredWidth() / 3 ? 1 :
                                (Math.abs(downPos[0] - upPos[0]) > view.getMeasuredWidth() / 3 && Math.abs(downPos[0] - upPos[0]) <= 2 * (view.getMeasuredWidth() / 3) ? 2 :
                                        3));
                // 上下滑动距离不足时沿用 levelX
                int levelY = Math.abs(downPos[1] - upPos[1]) < 50 ? levelX :
                        (Math.abs(downPos[1] - upPos[1]) > 50 && Math.abs(downPos[1] - upPos[1]) <= view.getMeasuredHeight() / 3 ? 1 :
                                (Math.abs(downPos[1] - upPos[1]) > view.getMeasuredHeight() / 3 && Math.abs(downPos[1] - upPos[1]) <= 2 * (view.getMeasuredHeight() / 3) ? 2 :
                                        3));
                // 往左滑
                if (downPos[0] - upPos[0] > 50) {
                    // Horizontal moves are checked first, so a diagonal swipe that travels more
                    // than 50 px sideways is sent as LEFT or RIGHT even when its vertical part is
                    // longer. Every branch sends a level from 1 to 3.
                    LogUtils.i(tag,"发送控制云台：左滑(从右向左滑动)=LEFT---" + levelY);
                    if (view.getOnControlListener() != null) {
                        view.getOnControlListener().onMove("LEFT", levelY);
                        // Returning here skips the tap check. Without a listener, control falls
                        // through to it.
                        return true;
                    }

                    // 往右滑
                } else if (upPos[0] - downPos[0] > 50) {
                    LogUtils.i(tag,"发送控制云台：右滑(从左向右滑动)=RIGHT---" + levelY);
                    if (view.getOnControlListener() != null) {
                        view.getOnControlListener().onMove("RIGHT", levelY);
                        return true;
                    }
                    // 往上滑
                } else if (downPos[1] - upPos[1] > 50) {
                    LogUtils.i(tag,"发送控制云台：上滑(从下向上滑动)=UP---" + levelY);
                    if (view.getOnControlListener() != null) {
                        view.getOnControlListener().onMove("UP", levelY);
                        return true;
                    }
                    // 往下滑
                } else if (upPos[1] - downPos[1] > 50) {
                    LogUtils.i(tag,"发送控制云台：下滑(从上向下滑动)=DOWN---" + levelY);
                    if (view.getOnControlListener() != null) {
                        view.getOnControlListener().onMove("DOWN", levelY);
                        return true;
                    }
                }
            }
            upTime = System.currentTimeMillis();
            // A tap is a one-finger gesture that lifts within 10 dp of its down point (10 times
            // the screen density in pixels, so 30 px at density 3) and lasts under 200 ms of
            // wall-clock time.
            double spacing = pointDistance(downPos, upPos);
            // 处理单击
            if (spacing < 10 * ScreenUtils.getScreenDensity() && pointerCount == 1) {
                if (upTime - downTime < 200) {
                    if (view.getOnControlListener() != null) {
                        view.getOnControlListener().onTap();
                        return true;
                    }
                }
            }
        }

        // Returning false lets the view's own onTouchEvent run. That method returns true, so the
        // view keeps receiving the gesture's later events.
        return false;
    }


}
