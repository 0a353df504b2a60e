/*
 * Draws a spinner of twelve rounded ticks around the center, each more opaque than the last, and
 * turns it in 30-degree steps driven by a ValueAnimator. start registers the drawable as the
 * update listener and starts the animator. Each update snaps the animated value to a multiple of
 * 30 and asks for a redraw. stop clears the listeners and cancels the animator.
 */
package app.drawable;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;

public class LoadingDrawable extends BasePaintDrawable implements Animatable, ValueAnimator.AnimatorUpdateListener {
    public int cachedWidth = 0;// 缓存数据的宽
    public int cachedHeight = 0;// 缓存数据的高

    public int angle = 0;// 旋转角度
    public ValueAnimator animator;
    public Path tickPath = new Path();

    public LoadingDrawable() {
        super();
        // Counting 30 to 3600 over 10 s with a null (linear) interpolator gives one full turn per
        // second, repeating forever.
        animator = ValueAnimator.ofInt(30, 360 * 10);
        animator.setDuration(10000);
        animator.setInterpolator(null);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();
        // The tick radius is width/22 but at least 1 px; each tick is a capsule from width - 6r to
        // the right edge at mid-height.
        float radius = width / 22.0f;
        radius = Math.max(radius, 1f);
        if (cachedWidth != width || cachedHeight != height) {
            tickPath.reset();
            tickPath.addCircle(width - radius, height / 2.0f, radius, Path.Direction.CW);
            tickPath.addRect(width - radius * 5, height / 2.0f - radius, width - radius, height / 2.0f + radius, Path.Direction.CW);
            tickPath.addCircle(width - radius * 5, height / 2.0f, radius, Path.Direction.CW);
            cachedWidth = width;
            cachedHeight = height;
        }

        canvas.save();
        canvas.rotate(angle, width / 2.0f, height / 2.0f);
        for (int i = 0; i < 12; ++i) {
            // Alpha rises by 17 per tick: 85 for the first and 255 from the eleventh on, where 272
            // is capped.
            paint.setAlpha(Math.min((i + 5) * 17, 255));
            // Rotating before each draw puts the first tick 30 degrees past angle; twelve
            // 30-degree steps close the circle, and restore undoes them.
            canvas.rotate(30, width / 2.0f, height / 2.0f);
            canvas.drawPath(tickPath, paint);
        }
        canvas.restore();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    /**
     * Integer division snaps the value down to a multiple of 30, so 47 gives 30 and the spinner
     * jumps rather than sweeps.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // 变化过程中的动画
        angle = ((int) ((Integer) animator.getAnimatedValue()) / 30) * 30;
        invalidateSelf();
    }

    @Override
    public void start() {
        // 开始动画
        if (!animator.isRunning()) {
            // The listener is added only when the animator is not running, so it is never
            // registered twice; stop removes it again.
            animator.addUpdateListener(this);
            animator.start();
        }
    }

    @Override
    public void stop() {
        // 结束动画
        if (animator.isRunning()) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
    }
}
