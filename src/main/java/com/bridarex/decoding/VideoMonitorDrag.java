/*
 * Video view that installs a DragTouchListener in both constructors, so pinch zoom, pivot panning
 * and swipe/tap reporting apply to every instance. Callers receive swipes and taps by setting a
 * ControlListener.
 */
package com.bridarex.decoding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.tutk.IOTC.VideoMonitor;

/**
 * 单指滑动控制云台, 双指放大缩小控制缩放.
 */
public class VideoMonitorDrag extends VideoMonitor {
    public final String tag = VideoMonitorDrag.class.getSimpleName();

    // 滑动回调接口
    public ControlListener controlListener;

    public VideoMonitorDrag(Context context) {
        super(context);
        setupTouchListener(context);
    }

    public VideoMonitorDrag(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener(context);
    }

    public void setOnControlListener(ControlListener onControlListener) {
        this.controlListener = onControlListener;
    }

    public ControlListener getOnControlListener() {
        return this.controlListener;
    }

    public final void setupTouchListener(Context context) {
        setOnTouchListener(new DragTouchListener(context, this));
    }

    /**
     * 滑动回调接口
     * onTap 与 onMove 是互斥的.
     */
    public interface ControlListener {
        /**
         * Called during touch handling when the finger lifts. direction is LEFT, RIGHT, UP or
         * DOWN, and level runs from 1 to 3.
         */
        void onMove(String direction, int level);

        void onTap();
    }

    /**
     * After the inherited scaleReset, returns the view to scale 1 with the pivot at its centre,
     * undoing both pinch zoom and pivot panning. Width and height are halved using integer
     * division.
     */
    public void resetZoom() {
        scaleReset();
        setScaleX(1.0f);
        setScaleY(1.0f);
        setPivotX(getWidth() / 2);
        setPivotY(getHeight() / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every event keeps the DragTouchListener receiving MOVE and UP even though its
        // onTouch returns false for DOWN.
        return true;
    }
}
