/*
 * Measures a tall, thin slider and draws a rounded track, its filled part and a round thumb. Each
 * is placed from thumbY, which maps progress onto the height left after half a thumb is reserved
 * at each end. Touches go through moveTo, which reverses that mapping from the touch y, clamps it,
 * and reports changes to the SlideChangeListener between the start and stop callbacks. progress
 * stays within 0..maxProgress, and maxProgress is at least 1.
 */
package com.bridarex.baselib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An upright slider (the music volume): the track fills in the select colour from the start end
 * up to the thumb, the rest is in the unselect colour. Orientation 0 starts at the bottom, 1 at
 * the top. Dragging or tapping the track sets the progress and reports it to the listener.
 */
public class VerticalSeekBar extends View {

    public interface SlideChangeListener {
        void onStartTrackingTouch(VerticalSeekBar verticalSlideBar, int progress);

        void onProgressChanged(VerticalSeekBar verticalSlideBar, int progress);

        void onStopTrackingTouch(VerticalSeekBar verticalSlideBar, int progress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Optional: every callback is guarded by a null check.
     */
    private SlideChangeListener listener;
    private int progress;
    private int maxProgress = 100;
    private int orientation;
    private int selectColor = Color.BLUE;
    private int unSelectColor = Color.LTGRAY;
    private int thumbWidth;
    private int thumbHeight;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbWidth = thumbHeight = (int) (20 * density);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, maxProgress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setMaxProgress(int maxProgress) {
        // Kept at 1 or more so the fraction in thumbY never divides by zero; the progress is then
        // re-clamped to the new maximum.
        this.maxProgress = Math.max(1, maxProgress);
        setProgress(progress);
    }

    public void setThumbSizePx(int width, int height) {
        thumbWidth = width;
        thumbHeight = height;
        requestLayout();
    }

    /**
     * Any value other than 0 behaves like 1, filling from the top.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        invalidate();
    }

    public void setSelectColor(int color) {
        selectColor = color;
        invalidate();
    }

    public void setUnSelectColor(int color) {
        unSelectColor = color;
        invalidate();
    }

    public void setOnSlideChangeListener(SlideChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width wraps the thumb plus the horizontal padding; the height defaults to 160dp
        // unless the layout fixes it.
        int height = (int) (160 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(thumbWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /** The y of the thumb's centre for the current progress. */
    private float thumbY() {
        float track = getHeight() - thumbHeight;
        float fraction = (float) progress / maxProgress;
        // E.g. height 200, thumb 20, progress 25 of 100: the track is 180, and orientation 0 gives
        // 10 + 0.75 * 180 = 145.
        return thumbHeight / 2f + (orientation == 0 ? (1 - fraction) * track : fraction * track);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        // The track's half-width is a sixth of the thumb width, but never less than 2 px.
        float trackHalf = Math.max(2f, thumbWidth / 6f);
        float y = thumbY();
        float top = thumbHeight / 2f;
        float bottom = getHeight() - thumbHeight / 2f;
        // The unselected colour covers the whole track first; the selected part and the thumb are
        // painted over it.
        paint.setColor(unSelectColor);
        rect.set(cx - trackHalf, top, cx + trackHalf, bottom);
        canvas.drawRoundRect(rect, trackHalf, trackHalf, paint);
        paint.setColor(selectColor);
        if (orientation == 0) {
            rect.set(cx - trackHalf, y, cx + trackHalf, bottom);
        } else {
            rect.set(cx - trackHalf, top, cx + trackHalf, y);
        }
        canvas.drawRoundRect(rect, trackHalf, trackHalf, paint);
        canvas.drawCircle(cx, y, Math.min(thumbWidth, thumbHeight) / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag once it starts.
                getParent().requestDisallowInterceptTouchEvent(true);
                // The start callback gets the progress from before the touch moves the thumb.
                if (listener != null) listener.onStartTrackingTouch(this, progress);
                moveTo(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this, progress);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float y) {
        // Kept at 1 or more so a view no taller than the thumb does not divide by zero.
        float track = Math.max(1f, getHeight() - thumbHeight);
        float fraction = Math.max(0f, Math.min(1f, (y - thumbHeight / 2f) / track));
        // E.g. y 55 on a 200 px view with a 20 px thumb: (55 - 10) / 180 = 0.25, so orientation 0
        // gives 75 of 100.
        int value = Math.round((orientation == 0 ? 1 - fraction : fraction) * maxProgress);
        // Only a changed value is stored and reported, so moves within one step send no
        // onProgressChanged.
        if (value != progress) {
            setProgress(value);
            if (listener != null) listener.onProgressChanged(this, progress);
        }
    }
}
