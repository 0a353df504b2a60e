/*
 * Adds touch routing to the playback view: a short single-finger tap outside the visible control
 * bars toggles the controls, while touches on the bars reach their child views normally.
 * dispatchTouchEvent decides on each DOWN whether this view takes part in the gesture at all, and
 * onInterceptTouchEvent keeps the overlay links reachable. onTouchEvent tracks pointer count and
 * timing to tell a tap from a multi-touch gesture. Every hit test compares raw screen coordinates
 * with a bar's on-screen bounds through isPointInside, and an optional touchTarget receives every
 * event that reaches onTouchEvent.
 */
package com.bridarex.babypro2.view.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 播放视图的触摸交互处理抽象层。
 */
public abstract class BabyPro2PlaybackViewTouch extends BabyPro2PlaybackViewBase {

    public final String TAG = BabyPro2PlaybackViewTouch.class.getSimpleName();

    /**
     * Set from System.currentTimeMillis at DOWN and UP; their difference decides whether an UP
     * counts as a tap.
     */
    public long downTime;
    public long upTime;
    /**
     * This view's own pooled copy of the last DOWN, recycled when the next DOWN replaces it.
     */
    public MotionEvent lastDownEvent;
    public View touchTarget;
    /**
     * Set as soon as a second pointer is seen and cleared only by a single-pointer DOWN, so that
     * gesture can never toggle the controls.
     */
    public boolean multiTouch;
    public int pointerCount = 0;


    public BabyPro2PlaybackViewTouch(Context context) {
        super(context);
    }

    public BabyPro2PlaybackViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BabyPro2PlaybackViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 调用父类绑定逻辑后，启用点击以确保触摸事件分发。
     */
    @Override
    public void bindViews(View root) {
        super.bindViews(root);
        // A layout that is not clickable returns false for DOWN in its default onTouchEvent, so
        // the UP that toggles the controls would never arrive.
        setClickable(true);
    }

    /**
     * DOWN 事件落在可见控制区域内时正常分发；状态浮层显示且无重连/返回直播按钮时不处理该事件。
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only DOWN is screened, because a false result for DOWN stops the rest of that gesture
        // from being delivered here. A visible control bar under the finger wins first. Otherwise,
        // while the status overlay is shown, the gesture is refused unless the reconnect or
        // back-to-live link is visible.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final int x = (int) ev.getRawX();
            final int y = (int) ev.getRawY();

            // 顶部标题栏
            if (topTitleLayout != null && topTitleLayout.isShown() && isPointInside(topTitleLayout, x, y)) {
                return super.dispatchTouchEvent(ev);
            }
            // 底部控制栏（播放/暂停、倍速等）
            if (bottomControlLayout != null && bottomControlLayout.isShown() && isPointInside(bottomControlLayout, x, y)) {
                return super.dispatchTouchEvent(ev);
            }
            // 右侧控制栏（录屏、截图等）
            if (rightControlLayout != null && rightControlLayout.isShown() && isPointInside(rightControlLayout, x, y)) {
                return super.dispatchTouchEvent(ev);
            }
            // 时间轴控制区域
            if (rulerControlLayout != null && rulerControlLayout.isShown() && isPointInside(rulerControlLayout, x, y)) {
                return super.dispatchTouchEvent(ev);
            }

            // 状态浮层显示时
            if (viewStatusLayout != null && viewStatusLayout.isShown()) {
                // 显示了重新连接或返回直播按钮，交给父类分发
                if (reconnectTv != null && reconnectTv.isShown()) {
                    return super.dispatchTouchEvent(ev);
                }
                if (backToLiveTv != null && backToLiveTv.isShown()) {
                    return super.dispatchTouchEvent(ev);
                }
                // 否则不处理该事件
                return false;
            }
        }
        // 默认分发
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 工具方法：判断屏幕坐标是否在目标 View 内
     */
    public final boolean isPointInside(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        int[] location = new int[2];
        // Screen coordinates match the getRawX and getRawY values the callers pass in.
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        // Bounds are inclusive and use the measured size. A view at (100, 200) measuring 50 x 40
        // accepts x from 100 to 150 and y from 200 to 240.
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        return y >= top && y <= bottom && x >= left && x <= right;
    }
    /**
     * 设置在 onTouchEvent 中同步接收触摸事件的 View。
     */
    public void setTouchTarget(View view) {
        this.touchTarget = view;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * 重新连接或返回直播按钮显示时，不拦截 DOWN 事件。
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While either link is visible, DOWN is not intercepted, so it reaches the link's click
        // handling instead of this view's tap toggle.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final int x = (int) ev.getRawX();
            final int y = (int) ev.getRawY();

            if (reconnectTv != null && reconnectTv.isShown()) {
                return false; // 让 reconnectTv 处理事件
            }
            if (backToLiveTv != null && backToLiveTv.isShown()) {
                return false; // 让 backToLiveTv 处理事件
            }
        }

        // 否则按默认规则处理
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 处理控制栏显示/隐藏的单次点击手势。
     * 多点触控时不处理；短按未落在可见控制区域内时切换控制栏显示。
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getActionMasked();
        // Forwarded before any early return, so the target still receives events for which this
        // view returns false during multi-touch.
        if (touchTarget != null) {
            touchTarget.dispatchTouchEvent(event);
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointerCount = event.getPointerCount();
                if (lastDownEvent != null) {
                    lastDownEvent.recycle();
                }
                // The previous copy is recycled before a new one is obtained, so only one pooled
                // event is held at a time.
                lastDownEvent = MotionEvent.obtain(event);
                downTime = System.currentTimeMillis();
                if (pointerCount == 2) {
                    multiTouch = true;
                    return false;
                }
                if (pointerCount == 1) {
                    multiTouch = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (pointerCount == 2) {
                    multiTouch = true;
                    return false;
                }
                break;

            case MotionEvent.ACTION_UP:
                // pointerCount changes only on DOWN and POINTER_DOWN, so once a second finger
                // lands, every later MOVE and UP of the gesture returns false.
                if (pointerCount == 2) {
                    multiTouch = true;
                    return false;
                }
                upTime = System.currentTimeMillis();

                // A tap means single-touch and under 500 ms. With DOWN at 1000, an UP at 1400
                // toggles the controls and an UP at 1600 does not.
                if (!multiTouch && (upTime - downTime) < 500) {
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();

                    // 点击落在可见的控制区域内时不切换控制栏
                    if (topTitleLayout != null && topTitleLayout.isShown() && isPointInside(topTitleLayout, x, y)) {
                        return super.onTouchEvent(event);
                    }
                    if (bottomControlLayout != null && bottomControlLayout.isShown() && isPointInside(bottomControlLayout, x, y)) {
                        return super.onTouchEvent(event);
                    }
                    if (rightControlLayout != null && rightControlLayout.isShown() && isPointInside(rightControlLayout, x, y)) {
                        return super.onTouchEvent(event);
                    }
                    if (rulerControlLayout != null && rulerControlLayout.isShown() && isPointInside(rulerControlLayout, x, y)) {
                        return super.onTouchEvent(event);
                    }
                    // Unlike in dispatchTouchEvent, a tap on the shown status overlay also blocks
                    // the toggle here.
                    if (viewStatusLayout != null && viewStatusLayout.isShown() && isPointInside(viewStatusLayout, x, y)) {
                        return super.onTouchEvent(event);
                    }

                    // Toggles with secondLevel true and animate false, so in full-screen the
                    // timeline moves too, and showing also brings back the bottom bar.
                    setControlsVisible(!isControlsVisible(), false, true);
                    return super.onTouchEvent(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                pointerCount = event.getPointerCount();
                if (pointerCount == 2) {
                    multiTouch = true;
                    return false;
                }
                break;
            }
        }

        return super.onTouchEvent(event);
    }
}
