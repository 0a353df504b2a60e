package com.bridarex.baselib.photoView;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that the user can zoom with two fingers, between 1x and 4x around the fingers.
 */
public class PhotoView extends AppCompatImageView {

    public final Matrix zoom = new Matrix();
    public float scale = 1f;
    public final ScaleGestureDetector detector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float next = Math.max(1f, Math.min(4f, scale * d.getScaleFactor()));
                zoom.postScale(next / scale, next / scale, d.getFocusX(), d.getFocusY());
                scale = next;
                setImageMatrix(zoom);
                return true;
            }
        });
    }

    /** Shows the picture whole again, with no zoom left from a picture shown before. */
    public void initDisplay() {
        zoom.reset();
        scale = 1f;
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** Makes the view take taps as well as the two-finger zoom. */
    public void initGesture() {
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1 || detector.isInProgress()) {
            if (getScaleType() != ScaleType.MATRIX) {
                zoom.set(getImageMatrix());
                scale = 1f;
                setScaleType(ScaleType.MATRIX);
            }
            return detector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
