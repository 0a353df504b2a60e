/*
 * Adds touch handling so a quick tap on the video area slides the bottom control bar, and in full
 * screen also the top title bar, out or back in. onInterceptTouchEvent claims each ACTION_DOWN
 * that lands in the video area but outside the visible bars. That sends the gesture to
 * onTouchEvent, which forwards every event to videoPlayer and keeps copies of the latest down and
 * up events. A short press while not started posts message 1 to ControlHandler, which flips
 * controlsVisible through setControlsVisible. The handler is created in bindViews during
 * construction.
 */
package com.bridarex.babypro.widget.msgVideoPlayer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.lang.ref.WeakReference;

public abstract class BabyProMessageVideoPlayerTouch extends BabyProMessageVideoPlayerBase {

    /**
     * Private copies from MotionEvent.obtain, each recycled before it is replaced, since the
     * framework may reuse the events it dispatches.
     */
    public MotionEvent downEvent, upEvent;
    /**
     * Holds whether the previous up and this down were close in time and position. For example, a
     * down 150 ms after the last up and 30 px away gives true.
     */
    public boolean isTap;
    public long downTime, upTime;
    /**
     * Starts true, so the first tap toggle hides the bars.
     */
    public boolean controlsVisible = true;

    public ControlHandler controlHandler;

    public BabyProMessageVideoPlayerTouch(Context context) {
        super(context);
    }

    public BabyProMessageVideoPlayerTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BabyProMessageVideoPlayerTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void bindViews(View view) {
        super.bindViews(view);
        // A clickable view makes super.onTouchEvent return true for ACTION_DOWN, so the move and
        // up events keep arriving.
        this.setClickable(true);

        // controlHandler is declared without an initializer, so this assignment made during the
        // superclass constructor survives.
        controlHandler = new ControlHandler(this);
    }

    public final void hideBottomBar(long duration) {
        // Slides the bar down by its own height; it is set to GONE at the end because the
        // translation is not kept after the animation.
        TranslateAnimation hideAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1);
        hideAnim.setDuration(duration);

        bottomControlLayout.startAnimation(hideAnim);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomControlLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    public final void hideTopBar(long duration) {
        // Slides the title bar up by its own height before it is hidden.
        TranslateAnimation hideAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1);
        hideAnim.setDuration(duration);

        topTitleLayout.startAnimation(hideAnim);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                topTitleLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }

    public final void showBottomBar(long duration) {
        // The bar is made visible first so the slide up from one height below can be drawn.
        bottomControlLayout.setVisibility(View.VISIBLE);

        TranslateAnimation hideAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0);
        hideAnim.setDuration(duration);

        bottomControlLayout.startAnimation(hideAnim);
    }

    public final void showTopBar(long duration) {
        topTitleLayout.setVisibility(VISIBLE);

        TranslateAnimation hideAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0);
        hideAnim.setDuration(duration);

        topTitleLayout.startAnimation(hideAnim);
    }

    /**
     * A click means at most 200 ms apart and under 100 px apart; for example dx = 60, dy = 80
     * gives 3600 + 6400 = 10000, which is not below 10000, so the result is false.
     */
    public final boolean isClickGesture(MotionEvent down, MotionEvent up) {
        if (down == null || up == null) {
            return false;
        }
        if (up.getEventTime() - down.getEventTime() > 200) {
            return false;
        }
        int dx = (int) down.getX() - (int) up.getX();
        int dy = (int) down.getY() - (int) up.getY();
        return ((dx * dx + dy * dy) < 10000);
    }

    /**
     * Compares screen coordinates from getLocationOnScreen with raw event coordinates, using the
     * measured size; all edges count as inside.
     */
    public final boolean isPointInView(View view, int x, int y) {
        if (view == null) {
            return false;
        }

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();

        return y >= top && y <= bottom && x >= left && x <= right;
    }

    public void setControlsVisible(boolean visible) {
        // Returns early when the state is unchanged, so repeated calls start no extra animations.
        if (controlsVisible == visible) {
            return;
        }
        controlsVisible = visible;
        if (visible) {
            // The title bar is animated only in full screen, because setFullScreen keeps it hidden
            // otherwise.
            if (fullScreen) {
                showTopBar(300);
            }
            showBottomBar(300);
        } else {
            if (fullScreen) {
                hideTopBar(300);
            }
            hideBottomBar(300);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result;
        // x and y are read only on ACTION_DOWN, and only ACTION_DOWN runs the point checks; later
        // actions use default dispatch.
        int x = 0;
        int y = 0;
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            x = (int) ev.getRawX();
            y = (int) ev.getRawY();
        }
        if (action != MotionEvent.ACTION_DOWN) {
            result = super.onInterceptTouchEvent(ev);
        } else if (topTitleLayout != null && topTitleLayout.isShown() && isPointInView(topTitleLayout, x, y)) {
            result = super.onInterceptTouchEvent(ev);
        } else if (bottomControlLayout != null && bottomControlLayout.isShown() && isPointInView(bottomControlLayout, x, y)) {
            result = super.onInterceptTouchEvent(ev);
        } else if (videoArea != null && videoArea.isShown() && isPointInView(videoArea, x, y)) {
            // Intercepting takes the gesture away from the children in the video area;
            // onTouchEvent forwards each event to videoPlayer by hand.
            result = true;
        } else {
            result = super.onInterceptTouchEvent(ev);
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (videoPlayer != null) {
            videoPlayer.dispatchTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (downEvent != null) {
                downEvent.recycle();
            }
            downEvent = MotionEvent.obtain(event);
            downTime = System.currentTimeMillis();
            // Compares the previous up with this down, measuring the gap between two successive
            // presses rather than one press.
            isTap = isClickGesture(upEvent, downEvent);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (upEvent != null) {
                upEvent.recycle();
            }
            upEvent = MotionEvent.obtain(event);
            upTime = System.currentTimeMillis();

            // While loading is in progress, taps do not toggle the controls.
            if (started) {
                return super.onTouchEvent(event);
            }

            // A press longer than 300 ms of wall-clock time does not count as a tap.
            if ((upTime - downTime) > 300) {
                return super.onTouchEvent(event);
            }
            // The toggle is posted to the handler's queue rather than run inside touch dispatch.
            controlHandler.sendEmptyMessage(1);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Static, and holding the view weakly, so queued messages do not keep a detached view alive; a
     * collected view makes the message a no-op.
     */
    public static class ControlHandler extends Handler {
        public final WeakReference<BabyProMessageVideoPlayerTouch> touchRef;

        public ControlHandler(BabyProMessageVideoPlayerTouch view) {
            this.touchRef = new WeakReference<>(view);
        }

        public void handleMessage(Message msg) {
            BabyProMessageVideoPlayerTouch touch = touchRef.get();
            super.handleMessage(msg);
            if (null != touch) {
                if (msg.what == 1) {
                    touch.setControlsVisible(!touch.controlsVisible);
                }
            }
        }
    }
}
