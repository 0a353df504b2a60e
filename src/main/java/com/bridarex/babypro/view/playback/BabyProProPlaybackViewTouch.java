/*
 * Adds touch routing to the playback view: touches on visible control bars pass through, while a
 * visible loading or status layout swallows gestures that start elsewhere. A short single-finger
 * tap on the video toggles the controls, and every event that reaches onTouchEvent is first
 * forwarded to an optional overlayView. Hit tests compare raw screen coordinates with each view's
 * on-screen position and measured size.
 */
package com.bridarex.babypro.view.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public abstract class BabyProProPlaybackViewTouch extends BabyProPlaybackViewBase {
    public BabyProProPlaybackViewTouch(Context context) {
        super(context);
    }

    public BabyProProPlaybackViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BabyProProPlaybackViewTouch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bindViews(View rootView) {
        super.bindViews(rootView);
        // A clickable view's onTouchEvent returns true, so this layout consumes ACTION_DOWN and
        // keeps receiving the move and up events that tap detection needs.
        setClickable(true);
    }

    public MotionEvent downEvent;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While the reconnect or back-to-live text is visible, the down event is never
        // intercepted, so those links keep receiving their touches.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            if (reconnectTv != null && reconnectTv.isShown()) {
                return false;
            }

            if (backToLive != null && backToLive.isShown()) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    // Touches on the controls pass through; a shown loading or status layout blocks the rest
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is filtered; returning false for it refuses the whole gesture. Because
        // the control bars are checked first, they still take touches while the loading layout is
        // shown.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getRawX();
            int y = (int) ev.getRawY();

            if (topTitleLayout != null && topTitleLayout.isShown() && isTouchInside(topTitleLayout, x, y)) {

                return super.dispatchTouchEvent(ev);

            } else if (bottomControlLayout != null && bottomControlLayout.isShown() && isTouchInside(bottomControlLayout, x, y)) {

                return super.dispatchTouchEvent(ev);

            } else if (videoRightControlLayout != null && videoRightControlLayout.isShown() && isTouchInside(videoRightControlLayout, x, y)) {

                return super.dispatchTouchEvent(ev);

            } else if (videoRulerControlLayout != null && videoRulerControlLayout.isShown()
                    && isTouchInside(videoRulerControlLayout, x, y)) {
                return super.dispatchTouchEvent(ev);

            } else if (videoLoadingLayout != null && videoLoadingLayout.isShown()) {
                return false;

            } else if (viewStatusLayout != null && viewStatusLayout.isShown()) {
                // With the status layout shown, touches pass anywhere on the view while either
                // link is visible, not only on the link itself.
                if (reconnectTv != null && reconnectTv.isShown()) {
                    return super.dispatchTouchEvent(ev);
                } else if (backToLive != null && backToLive.isShown()) {
                    return super.dispatchTouchEvent(ev);
                } else {
                    return false;
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Edges are inclusive: a view at screen position (100, 200) measuring 50 by 40 accepts x from
     * 100 to 150 and y from 200 to 240, so (150, 240) counts as inside.
     */
    public final boolean isTouchInside(View view, int x, int y) {
        if (view == null) {
            return false;
        }

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();

        if (y >= top && y <= bottom && x >= left && x <= right) {
            return true;
        }
        return false;
    }

    public long downTime;
    public long upTime;
    public final String tag = BabyProProPlaybackViewTouch.class.getSimpleName();
    /**
     * Set once two pointers are seen and cleared only by the next single-finger ACTION_DOWN, so a
     * gesture that ever had two fingers does not toggle the controls.
     */
    public boolean multiTouch;
    /**
     * Updated only on ACTION_DOWN and ACTION_POINTER_DOWN, so after a second finger lands it stays
     * at 2 for the MOVE and UP checks, unless a third finger lands.
     */
    public int pointerCount = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getActionMasked();
        // The overlay receives every event first, including those this method then returns false
        // for.
        if (overlayView != null) overlayView.dispatchTouchEvent(event);

        if (action == MotionEvent.ACTION_DOWN) {
            pointerCount = event.getPointerCount();
            if (downEvent != null) {
                downEvent.recycle();
            }
            downEvent = MotionEvent.obtain(event);
            downTime = System.currentTimeMillis();
            new StringBuilder().append("ACTION_DOWN =============pointerCount:").append(pointerCount);
            if (pointerCount == 2) {
                multiTouch = true;
                return false;
            } else if (pointerCount == 1) {
                multiTouch = false;
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            pointerCount = event.getPointerCount();
            new StringBuilder().append("onTouchEvent----ACTION_POINTER_DOWN === pointerCount:").append(pointerCount);
            if (pointerCount == 2) {
                multiTouch = true;
                return false;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (pointerCount == 2) {
                multiTouch = true;
                return false;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (pointerCount == 2) {
                multiTouch = true;
                return false;
            }

            // Example: down at 1000 and up at 1300 gives 300, under 500, so the tap may toggle the
            // controls; up at 1600 gives 600, so the event goes to the default handling.
            upTime = System.currentTimeMillis();
            // Only a short single-finger tap toggles the controls
            if (multiTouch || (upTime - downTime) >= 500) {
                return super.onTouchEvent(event);
            }

            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            if (topTitleLayout != null && topTitleLayout.isShown() && isTouchInside(topTitleLayout, x, y)) {

                return super.onTouchEvent(event);

            } else if (bottomControlLayout != null && bottomControlLayout.isShown() && isTouchInside(bottomControlLayout, x, y)) {

                return super.onTouchEvent(event);

            } else if (videoRightControlLayout != null && videoRightControlLayout.isShown() && isTouchInside(videoRightControlLayout, x, y)) {

                return super.onTouchEvent(event);

            } else if (videoRulerControlLayout != null && videoRulerControlLayout.isShown()
                    && isTouchInside(videoRulerControlLayout, x, y)) {
                return super.onTouchEvent(event);

            } else if (viewStatusLayout != null && viewStatusLayout.isShown() && isTouchInside(viewStatusLayout, x, y)) {
                return super.onTouchEvent(event);
            } else {
                // Controls count as shown when either the title bar or the bottom bar is visible;
                // isGray true makes the full-screen timeline toggle along with them.
                boolean controlsShown = (topTitleLayout != null && topTitleLayout.isShown())
                        || (bottomControlLayout != null && bottomControlLayout.isShown());
                setControlsVisibleAnimated(!controlsShown, false,true);
            }

        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    public View overlayView;

    public void setOverlayView(View overlayView) {
        this.overlayView = overlayView;
    }
}
