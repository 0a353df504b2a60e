/*
 * Pinch, drag and double-tap each change the shared scale and zoomMatrix, then call applyZoom.
 * applyZoom clamps the matrix's translation and hands it to setTransform. onTouchEvent passes
 * every event to both detectors and then to super, so clicks still work, and it always returns
 * true so the rest of the gesture keeps arriving.
 */
package com.bridarex.tencent_iot.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

/**
 * A TextureView that the user can pinch to zoom (up to MAX_SCALE), drag while zoomed, and
 * double-tap back to its whole picture. Clicks still reach the view's click listener.
 */
public class ZoomTextureView extends TextureView {
    private static final float MAX_SCALE = 4f;

    private final Matrix zoomMatrix = new Matrix();
    /**
     * The total zoom, kept equal to zoomMatrix's scale and within 1 to MAX_SCALE.
     */
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomTextureView(Context context) {
        super(context);
        init(context);
    }

    public ZoomTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ZoomTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: at scale 3 a pinch factor of 1.5 gives 4.5, which is clamped to 4. The
                // matrix is then scaled by 4/3, which brings it to exactly 4.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = target / scale;
                scale = target;
                // Scaling about the focus point keeps the spot under the fingers where it is.
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyZoom();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At scale 1 the picture exactly fills the view, so there is nothing to drag.
                if (scale <= 1f) return false;
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                applyZoom();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                scale = 1f;
                zoomMatrix.reset();
                applyZoom();
                return true;
            }
        });
    }

    /** Keeps the zoomed picture covering the view, then shows it. */
    private void applyZoom() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        // Example: at scale 2 on a view 1000 wide, the picture is 2000 wide. X translation is kept
        // between -1000 and 0, so no edge moves inside the view.
        float minX = getWidth() * (1 - scale);
        float minY = getHeight() * (1 - scale);
        values[Matrix.MTRANS_X] = Math.max(minX, Math.min(0, values[Matrix.MTRANS_X]));
        values[Matrix.MTRANS_Y] = Math.max(minY, Math.min(0, values[Matrix.MTRANS_Y]));
        zoomMatrix.setValues(values);
        setTransform(zoomMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        super.onTouchEvent(event);
        return true;
    }
}
