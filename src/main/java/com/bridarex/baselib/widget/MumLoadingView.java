/*
 * Draws a white 270-degree arc with round caps whose start angle comes from a repeating
 * ValueAnimator, so the arc spins while the animator runs. The animator only writes angle and
 * invalidates, and onDraw reads angle to place the arc. stopAnim cancels and drops the animator,
 * and detaching from the window calls it too.
 */
package com.bridarex.baselib.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The playback loading mark: an arc that turns between startAnim and stopAnim.
 */
public class MumLoadingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Non-null only while spinning: startAnim replaces it and stopAnim clears it.
     */
    private ValueAnimator animator;
    private float angle;

    public MumLoadingView(Context context) {
        this(context, null);
    }

    public MumLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void startAnim() {
        // Cancelling any previous animator first keeps two animators from driving angle at once.
        stopAnim();
        // One full turn every 1000 ms, linear and repeated indefinitely, so the arc turns at a
        // constant speed.
        animator = ValueAnimator.ofFloat(0f, 360f).setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            angle = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopAnim() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnim();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 40dp square; resolveSize keeps an exact size from the layout and caps this
        // request at an at-most limit.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth();
        // The radius is half the shorter side minus a full stroke width, which keeps the round
        // caps inside the view.
        float radius = Math.min(getWidth(), getHeight()) / 2f - inset;
        bounds.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        canvas.drawArc(bounds, angle, 270f, false, paint);
    }
}
