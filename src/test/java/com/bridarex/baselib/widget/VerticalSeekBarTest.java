/*
 * Lays a VerticalSeekBar out at 40 by 220 pixels with a 20-pixel thumb and a maximum of 100, then
 * sends it touch events. It reads the progress back through getProgress and the slide listener.
 * With orientation 0 progress counts from the bottom; after a switch to 1, a touch near the top
 * reads 0.
 */
package com.bridarex.baselib.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The music volume slider: a touch along the track sets the progress, from the bottom up. */
@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {

    /**
     * Builds one event at x=10 with the given action and y, sends it through dispatchTouchEvent
     * and recycles it.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void touchAlongTheTrackReportsTheProgress() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication());
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(bar);
        bar.setThumbSizePx(20, 20);
        bar.setMaxProgress(100);
        bar.setOrientation(0);
        bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(220, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 40, 220);
        // Slot 0 takes the last onProgressChanged value and slot 1 the onStopTrackingTouch value;
        // -1 means the callback has not run yet.
        final int[] reported = {-1, -1};
        bar.setOnSlideChangeListener(new VerticalSeekBar.SlideChangeListener() {
            @Override
            public void onStartTrackingTouch(VerticalSeekBar verticalSlideBar, int progress) {
            }

            @Override
            public void onProgressChanged(VerticalSeekBar verticalSlideBar, int progress) {
                reported[0] = progress;
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar verticalSlideBar, int progress) {
                reported[1] = progress;
            }
        });
        touch(bar, MotionEvent.ACTION_DOWN, 210f);
        assertEquals(0, bar.getProgress());
        // The numbers fit a 200-pixel track, the 220 height less the 20-pixel thumb, running up
        // from y=210: y=60 lies 150 pixels up, and 150 of 200 is 75 of 100.
        touch(bar, MotionEvent.ACTION_MOVE, 60f);
        assertEquals(75, reported[0]);
        touch(bar, MotionEvent.ACTION_UP, 60f);
        assertEquals(75, reported[1]);
        bar.setOrientation(1);
        touch(bar, MotionEvent.ACTION_DOWN, 10f);
        assertEquals(0, bar.getProgress());
    }
}
