/*
 * A vertical drawer container that holds three children: a content view, a draggable view and a
 * top view pinned at the top. Dragging the draggable view changes scrollHeight. That value sets
 * where the draggable view's bottom edge sits below the top view, and how strongly backgroundColor
 * tints the content view. On release the drawer snaps fully open or closed. The touch path and
 * every path through setScrollHeight, including show, hide and their animated forms, pass the open
 * fraction to the optional ScrollCallback and request a new layout. Touch drags only act after
 * setPermissionStatus(true).
 */
package com.bridarex.babypro2.widget.roundMenuView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Acts as the touch listener for dragView alone, registered in initViews.
 */
public class VerticalDrawerControlLayout extends ViewGroup implements View.OnTouchListener {

    /**
     * Open distance in pixels. Touch handling clamps it to the range 0 to dragView's height, while
     * setScrollHeight stores whatever it is given.
     */
    public int scrollHeight;

    /**
     * Y of the last ACTION_DOWN in dragView's own coordinates. Each move measures its delta from
     * this point.
     */
    public int startY = 0;

    /* 上面、下面拖动的view和隐藏的背景view */
    public View contentView;
    public View dragView;
    public View topView;
    /**
     * The content view's original background, kept so that closing fully can restore it after the
     * colour tint has replaced it.
     */
    public Drawable backgroundDrawable;
    /* 背景变暗的颜色 */
    public int backgroundColor = Color.parseColor("#585858");

    /**
     * Starts false, so moves and releases are ignored until it is enabled.
     */
    public boolean permissionStatus;

    public int touchSlop;

    public ScrollCallback dragCallback;

    public VerticalDrawerControlLayout(Context context) {
        this(context, null);
    }

    public VerticalDrawerControlLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalDrawerControlLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * Relies on child order: index 0 is the content, 1 the draggable view, 2 the top view.
     */
    public void initViews() {
        contentView = getChildAt(0);
        dragView = getChildAt(1);
        topView = getChildAt(2);
        backgroundDrawable = contentView.getBackground();

        dragView.setOnTouchListener(this);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        /* 布局topView*/
        topView.layout(0, 0, topView.getMeasuredWidth(), topView.getMeasuredHeight());

        // When the top and content views together are taller than this container, the content's
        // bottom is set to its own measured height rather than offset by the top view. Otherwise,
        // for example with top 100, content 500 and container 800, the content spans 100 to 600.
        if ((topView.getMeasuredHeight() + contentView.getMeasuredHeight()) > getMeasuredHeight()){

            contentView.layout(0,
                    topView.getMeasuredHeight(),
                    contentView.getMeasuredWidth(),
                    contentView.getMeasuredHeight());

        }else {

            contentView.layout(0,
                    topView.getMeasuredHeight(),
                    contentView.getMeasuredWidth(),
                    topView.getMeasuredHeight() + contentView.getMeasuredHeight());

        }

        // The bottom edge lies scrollHeight below the top view. With top 100 and drag height 300,
        // scrollHeight 0 gives the span -200 to 100, and 300 gives 100 to 400.
        dragView.layout(0, scrollHeight + topView.getMeasuredHeight() - dragView.getMeasuredHeight(),
                dragView.getMeasuredWidth(), scrollHeight + topView.getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Checked after super.onMeasure, so any child count other than three fails with a
        // RuntimeException.
        if (getChildCount() != 3) {
            throw new RuntimeException("give 3 views");
        }

        try {
            measureChildren(widthMeasureSpec, heightMeasureSpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理下面view的竖直方向的拖动事件
     *
     * @param v 拖动的view
     * @param event 事件
     * @return 是否消费了该事件
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                /* 按下记录按下的位置*/
                startY = (int) event.getY();

                // Returning true on down keeps the following moves and the release arriving, even
                // while permission is off.
                return true;
            case MotionEvent.ACTION_MOVE:
                /* 拖动的距离 */
                int deltaY = (int) (event.getY() - startY);
                if (!permissionStatus) {
                    return false;
                }
                // touchSlop is taken off the movement. With a slop of 8, a delta of 20 adds 12 and
                // a delta of -20 subtracts 12.
                if (Math.abs(deltaY) > touchSlop) {
                    if (deltaY > 0) {
                        scrollHeight += (deltaY - touchSlop);
                    } else {
                        scrollHeight += (deltaY + touchSlop);
                    }
                    if (scrollHeight < 0) {
                        scrollHeight = 0;
                    }
                    if (scrollHeight > dragView.getHeight()) {
                        scrollHeight = dragView.getHeight();
                    }
                    // Tint strength follows the open fraction. For example, 150 of 300 gives 0.5
                    // and an alpha of 127.
                    float percent = (float) scrollHeight / dragView.getHeight();
                    contentView.setBackgroundColor(backgroundColor);
                    contentView.getBackground().setAlpha((int) (percent * 255));
                    if (dragCallback != null) {
                        dragCallback.onScroll(percent);
                    }

                    new StringBuilder().append("mScrollHeight = ").append(scrollHeight);
                    requestLayout();     // invalidate layout
                }

                return true;
            case MotionEvent.ACTION_UP:
                if (!permissionStatus) {
                    return false;
                }

                // Snaps at half of dragView's height. With a height of 300, 151 opens and 150
                // closes.
                if (scrollHeight > dragView.getHeight() * 0.5) {
                    show();
                } else {
                    hide();
                }
                requestLayout();    // invalidate layout

                return true;
        }

        return false;
    }

    /**
     * 直接隐藏（无动画）
     */
    public void hide() {
        setScrollHeight(0);
    }

    /**
     * 带动画的隐藏
     */
    public void animateHide() {
        animateScrollHeight(dragView.getHeight(), 0);
    }

    /**
     * 显示（无动画）
     */
    public void show() {
        setScrollHeight(dragView.getHeight());
    }

    /**
     * 显示（有动画）
     */
    public void animateShow() {
        animateScrollHeight(0, dragView.getHeight());
    }

    /**
     * 设置滚动的高度
     *
     * @param scrollHeight 当前滚动的高度
     */
    public final void setScrollHeight(int scrollHeight) {
        this.scrollHeight = scrollHeight;
        float percent = (float) scrollHeight / dragView.getHeight();
        // At zero the original drawable comes back instead of a fully transparent tint.
        if (this.scrollHeight == 0) {
            contentView.setBackground(backgroundDrawable);
        } else {
            contentView.setBackgroundColor(backgroundColor);
            contentView.getBackground().setAlpha((int) (percent * 255));
        }

        // 回调
        if (dragCallback != null) {
            dragCallback.onScroll(percent);
        }
        requestLayout();
    }

    /* 带有动画的隐藏和显示*/

    public static void applyScrollHeight(VerticalDrawerControlLayout dragView, int value) {
        dragView.setScrollHeight(value);
    }

    /**
     * Runs for 500 ms and passes every frame through setScrollHeight. The tint, callback and
     * layout therefore track each step. The start value is fixed, so animateHide always begins
     * from full height, wherever the drawer currently is.
     */
    public final void animateScrollHeight(int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setRepeatCount(0);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                VerticalDrawerControlLayout.applyScrollHeight(VerticalDrawerControlLayout.this, value);
            }
        });
        animator.start();
    }

    public boolean isFullyOpen() {
        // Uses exact equality, so this holds only when scrollHeight matches dragView's current
        // height, as after show or a drag clamped to the maximum.
        if (this.scrollHeight == dragView.getHeight()) {
            return true;
        }
        return false;
    }

    /**
     * 注册滚动回调
     *
     * @param dragCallback 滚动回调
     */
    public void setOnDragCallback(ScrollCallback dragCallback) {
        this.dragCallback = dragCallback;
    }

    /**
     * Gates both the move handling and the release handling in onTouch.
     */
    public void setPermissionStatus(boolean permissionStatus) {
        this.permissionStatus = permissionStatus;
    }

    /**
     * 方便程序员自定义动作
     */
    public interface ScrollCallback {
        /**
         * 监听点滑动的回调
         *
         * @param percent 滑动的百分比
         */
        void onScroll(float percent);
    }

}
