/*
 * Checks that a task posted through DelayedTaskScheduler on the main looper can remove itself from
 * inside its own run.
 */
package com.bridarex.baselib.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The repeating tasks behind the SMS code countdown and the playback timers. */
@RunWith(RobolectricTestRunner.class)
public class DelayedTaskSchedulerTest {

    @Test
    public void taskThatRemovesItselfStopsRepeating() {
        DelayedTaskScheduler scheduler = new DelayedTaskScheduler(new Handler(Looper.getMainLooper()));
        // An array, so the anonymous Runnable can change the count.
        int[] runs = {0};
        Runnable countdown = new Runnable() {
            @Override
            public void run() {
                runs[0]++;
                scheduler.removeTask(this);
            }
        };
        scheduler.postTask(countdown, 1000);
        // Five seconds of looper time would hold several 1000 ms periods; a single run shows that
        // the self-removal ended the repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, runs[0]);
    }
}
