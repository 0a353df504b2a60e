/*
 * Adds touch handling to the playback view: a short single-finger tap on empty video area toggles
 * the control bars. Touches on the visible bars pass to the children as usual. dispatchTouchEvent
 * filters each new gesture, onInterceptTouchEvent keeps the reconnect text clickable, and
 * onTouchEvent times the tap and tracks whether a second finger joined. Loading and status
 * overlays block gestures that would otherwise toggle the bars.
 */
package com.landador.obvera.view.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public abstract class BabyPlaybackViewTouch extends BabyPlaybackViewBase {
    public final String tag = BabyPlaybackViewTouch.class.getSimpleName();
    public MotionEvent lastDownEvent;
    public int pointerCount = 0;
    public long downTime;
    public long upTime;
    public boolean multiTouch;

    public BabyPlaybackViewTouch(Context context) {
        super(context);
    }

    public BabyPlaybackViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BabyPlaybackViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * setClickable makes the inherited onTouchEvent claim the DOWN, so this view receives the rest
     * of the gesture, including the UP. This runs inside the base constructor, before this class's
     * field initializers, so it must not rely on them.
     */
    @Override
    public void bindViews(View rootView) {
        super.bindViews(rootView);

        setClickable(true);
    }

    /**
     * Only DOWN is filtered. Touches on a shown bar are checked first, so the bars stay usable
     * over the overlays. Otherwise a shown loading layout, or a shown status layout without a
     * shown reconnect text, returns false, so neither the children nor this view get the gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getRawX(), y = (int) event.getRawY();

            if (topTitleLayout != null && topTitleLayout.isShown() && isTouchInsideView(topTitleLayout, x, y)) {
                return super.dispatchTouchEvent(event);
            }
            if (bottomControlLayout != null && bottomControlLayout.isShown() && isTouchInsideView(bottomControlLayout, x, y)) {
                return super.dispatchTouchEvent(event);
            }
            if (videoRightControlLayout != null && videoRightControlLayout.isShown() && isTouchInsideView(videoRightControlLayout, x, y)) {
                return super.dispatchTouchEvent(event);
            }
            if (rulerControlLayout != null && rulerControlLayout.isShown() && isTouchInsideView(rulerControlLayout, x, y)) {
                return super.dispatchTouchEvent(event);
            }

            if (videoLoadingLayout != null && videoLoadingLayout.isShown()) {
                return false;
            }
            if (viewStatusLayout != null && viewStatusLayout.isShown()) {
                if (reconnectTv != null && reconnectTv.isShown()) {
                    return super.dispatchTouchEvent(event);
                } else {
                    return false;
                }
            }
        }

        boolean isDispatchTouchEvent = super.dispatchTouchEvent(event);

        return isDispatchTouchEvent;
    }

    /**
     * 判断触摸点是否在指定范围中
     *
     * @param v 指定范围的View
     * @param x 触摸点的X
     * @param y 触摸点的Y
     * @return true为在其中
     */
    public final boolean isTouchInsideView(View v, int x, int y) {
        if (v == null)
            return false;

        // Compares raw screen coordinates with the view's on-screen box, using its measured size
        // with edges included. A view at (100, 200) measuring 50x40 covers x 100–150 and y
        // 200–240, so (150, 240) counts as inside.
        final int[] leftTop = {0, 0};
        //获取视图在屏幕中的位置
        v.getLocationOnScreen(leftTop);
        int left = leftTop[0];
        int top = leftTop[1];
        int bottom = top + v.getMeasuredHeight();
        int right = left + v.getMeasuredWidth();
        return y >= top && y <= bottom && x >= left && x <= right;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getRawX(), y = (int) ev.getRawY();

            // A DOWN is never intercepted while the reconnect text is shown, so the text receives
            // its own click.
            if (reconnectTv != null && reconnectTv.isShown()) {
                return false;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:// 0
                pointerCount = event.getPointerCount();
                // The previous copy is recycled before a new one is obtained, so pooled
                // MotionEvents are released.
                if (lastDownEvent != null) {
                    lastDownEvent.recycle();
                }
                lastDownEvent = MotionEvent.obtain(event);
                downTime = System.currentTimeMillis();

                if (pointerCount == 2) {
                    multiTouch = true;
                    return false;
                } else if (pointerCount == 1) {
                    multiTouch = false;
                }

                break;
            case MotionEvent.ACTION_MOVE:// 2
                // pointerCount lasts from POINTER_DOWN until the next DOWN. Once exactly two
                // fingers are down, moves and the final UP are declined, and the gesture never
                // toggles the bars.
                if (pointerCount == 2) {
                    multiTouch = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:// 1
                if (pointerCount == 2) {
                    multiTouch = true;
                    return false;
                }
                upTime = System.currentTimeMillis();
                long time = upTime - downTime;
                // A tap must be single-finger and shorter than 500 ms. Down at 0 ms and up at 200
                // ms goes on to the checks below; up at 600 ms goes to the inherited handler.
                if (multiTouch || time >= 500) {
                    break;
                }
                int x = (int) event.getRawX(), y = (int) event.getRawY();

                // Taps on a shown bar, the ruler or the status panel go to the inherited handler
                // instead of toggling the bars.
                if (topTitleLayout != null && topTitleLayout.isShown() && isTouchInsideView(topTitleLayout, x, y)) {
                    return super.onTouchEvent(event);
                }
                if (bottomControlLayout != null && bottomControlLayout.isShown() && isTouchInsideView(bottomControlLayout, x, y)) {
                    return super.onTouchEvent(event);
                }
                if (videoRightControlLayout != null && videoRightControlLayout.isShown() && isTouchInsideView(videoRightControlLayout, x, y)) {
                    return super.onTouchEvent(event);
                }
                if (rulerControlLayout != null && rulerControlLayout.isShown() && isTouchInsideView(rulerControlLayout, x, y)) {
                    return super.onTouchEvent(event);
                }

                if (viewStatusLayout != null && viewStatusLayout.isShown()) {
                    if (isTouchInsideView(viewStatusLayout, x, y)) {
                        return super.onTouchEvent(event);
                    }
                }

                // 单击空白处切换控制栏显示
                setControlsVisibleAnimated(!isControlsVisible(), false, true);

                break;
            case MotionEvent.ACTION_POINTER_DOWN:// 5
                // This case has no break, so counts other than 2 fall into default and then the
                // inherited handler.
                pointerCount = event.getPointerCount();
                if (pointerCount == 2) {
                    multiTouch = true;
                    return false;
                }
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
