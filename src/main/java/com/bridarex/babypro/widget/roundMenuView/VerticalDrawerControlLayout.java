/*
 * A vertical drawer container with exactly three children: index 0 is a menu, index 1 a drawer and
 * index 2 a header. The drawer slides down from behind the header by scrollHeight pixels, from 0
 * (hidden) to its own height (fully shown), and the menu's background alpha follows that fraction.
 * scrollHeight changes come from drags on the drawer, from instant expand/collapse, or from a 500
 * ms ValueAnimator. Each path updates the menu background, passes the ratio to the DragCallback
 * and requests layout so onLayout moves the drawer. initViews runs in onFinishInflate, so the
 * other methods rely on inflated children.
 */
package com.bridarex.babypro.widget.roundMenuView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class VerticalDrawerControlLayout extends ViewGroup implements View.OnTouchListener {

    public View menuView;
    public View drawerView;
    public View headerView;

    public int backgroundColor = Color.parseColor("#585858");
    public int touchDownY = 0;
    /**
     * Drawer offset in pixels: 0 means hidden, the drawer's height means fully shown.
     */
    public int scrollHeight;
    /**
     * Minimum finger travel before a move counts as a drag; it is also subtracted from each
     * applied delta.
     */
    public int touchSlop;
    public Drawable backgroundDrawable;
    public DragCallback dragCallback;
    public boolean permissionStatus;//判断是否满足拖动出现menu的要求

    public VerticalDrawerControlLayout(Context context) {
        this(context, null);
    }

    public VerticalDrawerControlLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalDrawerControlLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();

    }

    /**
     * Always animates from full height down to 0, whatever the current scrollHeight is.
     */
    public void animateCollapse() {
        animateScrollTo(drawerView.getHeight(), 0);
    }

    public void collapse() {
        setScrollHeight(0);
    }

    public final void setScrollHeight(int scrollHeight) {
        this.scrollHeight = scrollHeight;
        // Example: scrollHeight 150 with a 300 px drawer gives ratio 0.5 and alpha 127.
        float ratio = (float) this.scrollHeight / drawerView.getHeight();
        // At 0 the menu gets back the drawable captured in initViews. Any other height swaps it
        // for a solid color whose alpha follows the ratio.
        if (this.scrollHeight == 0) {
            menuView.setBackground(backgroundDrawable);
        } else {
            menuView.setBackgroundColor(backgroundColor);
            menuView.getBackground().setAlpha((int) (ratio * 255));
        }
        if (dragCallback != null) {
            dragCallback.onDrag(ratio);
        }
        requestLayout();
    }

    public boolean isExpanded() {
        // True only at exactly full height; the drag code clamps there, so a drag to the end
        // counts as expanded.
        return scrollHeight == drawerView.getHeight();
    }

    public void animateExpand() {
        animateScrollTo(0, drawerView.getHeight());
    }

    public void expand() {
        setScrollHeight(drawerView.getHeight());
    }

    /**
     * Children are fixed by index. The menu's own background is kept so setScrollHeight(0) can
     * restore it, and only the drawer gets this touch listener.
     */
    public void initViews() {
        menuView = getChildAt(0);
        drawerView = getChildAt(1);
        headerView = getChildAt(2);
        backgroundDrawable = menuView.getBackground();
        drawerView.setOnTouchListener(this);
    }

    /**
     * Every animation frame goes through applyScrollHeight, so the callback and layout update on
     * each frame. Animators are never cancelled, so overlapping calls both write scrollHeight.
     */
    public final void animateScrollTo(int startValue, int endValue) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startValue, endValue);
        valueAnimator.setRepeatCount(0);
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                applyScrollHeight(VerticalDrawerControlLayout.this, value);
            }
        });
        valueAnimator.start();
    }

    public static void applyScrollHeight(VerticalDrawerControlLayout root, int newValue) {
        root.setScrollHeight(newValue);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    @Override
    public void onLayout(boolean b, int i, int i1, int i2, int i3) {
        // The menu starts right under the header and is cut off at this view's bottom if it would
        // overflow.
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
        if (headerView.getMeasuredHeight() + menuView.getMeasuredHeight() > this.getMeasuredHeight()) {
            menuView.layout(0, headerView.getMeasuredHeight(), menuView.getMeasuredWidth(), this.getMeasuredHeight());
        } else {
            menuView.layout(0, headerView.getMeasuredHeight(), menuView.getMeasuredWidth(), headerView.getMeasuredHeight() + menuView.getMeasuredHeight());
        }

        // The drawer's bottom edge sits at header bottom plus scrollHeight. Example: header 100,
        // drawer 300 and scrollHeight 120 place it from -80 to 220. At 0 it lies above the
        // header's bottom, under the header, which is drawn last.
        drawerView.layout(0, scrollHeight + headerView.getMeasuredHeight() - drawerView.getMeasuredHeight(), drawerView.getMeasuredWidth(), scrollHeight + headerView.getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A wrong child count fails here, before initViews' fields are used in onLayout.
        if (getChildCount() != 3) {
            throw new RuntimeException("give 3 views");
        }
        try {
            measureChildren(widthMeasureSpec, heightMeasureSpec);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Returning true keeps later events of the gesture coming to this listener.
                touchDownY = (int) event.getY();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // The delta is measured from the down point, not from the previous move event.
                int deltaY = (int) (event.getY() - touchDownY);
                if (!permissionStatus) {
                    return false;
                }
                if (Math.abs(deltaY) > touchSlop) {
                    // The slop is removed so the drawer doesn't jump once the threshold is
                    // crossed: a delta of 30 with slop 8 adds 22.
                    if (deltaY > 0) {
                        scrollHeight += deltaY - touchSlop;
                    } else {
                        scrollHeight += deltaY + touchSlop;
                    }
                    // Clamps to 0..drawer height, then does setScrollHeight's color update inline,
                    // but without restoring the original drawable at 0.
                    if (scrollHeight < 0) {
                        scrollHeight = 0;
                    }
                    if (scrollHeight > drawerView.getHeight()) {
                        scrollHeight = drawerView.getHeight();
                    }
                    float ratio = (float) scrollHeight / drawerView.getHeight();
                    menuView.setBackgroundColor(backgroundColor);
                    menuView.getBackground().setAlpha((int) (ratio * 255));
                    if (dragCallback != null) {
                        dragCallback.onDrag(ratio);
                    }
                    requestLayout();
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (!permissionStatus) {
                    return false;
                }
                // On release the drawer snaps without animation: past half its height it opens
                // fully, otherwise it closes.
                if (scrollHeight > drawerView.getHeight() * 0.5) {
                    expand();
                } else {
                    collapse();
                }
                requestLayout();
                return true;
            }
        }
        return false;
    }

    public void setOnDragCallback(DragCallback callback) {
        this.dragCallback = callback;
    }

    public void setPermissionStatus(boolean Permission) {
        this.permissionStatus = Permission;
    }

    /**
     * Receives the open fraction, from 0 to 1, on every change of scrollHeight.
     */
    public interface DragCallback {
        void onDrag(float ratio);
    }
}
