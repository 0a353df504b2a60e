/*
 * Drives the main screen under Robolectric, signed in, switches to the Me tab and taps the menu
 * row whose label matches a string resource, then checks which activity was started. rowLabel
 * finds that row's label among the list's current children. tap turns the label's centre into a
 * down and up pair of MotionEvents sent through the list, so the click takes the same touch route
 * a finger would. Polling with waitFor lets the menu fill in before the row is looked up.
 */
package com.bridarex.cn.aiothd.fragment;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.cn.aiothd.R;
import com.bridarex.cn.aiothd.activity.MainActivity;
import com.bridarex.cn.aiothd.activity.UsageInstructionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The tall screen leaves room for the menu to lay out its rows, so the usage row can be among the
 * children the RecyclerView has bound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class MeFragmentTest {

    /** A finger on "Usage instructions" in Me's menu opens the usage page. */
    @Test
    public void aTapOnAMenuRowOpensItsPage() {
        signedIn("13900000047", "abc12345");
        // setup() runs create, start and resume, and visible() attaches the window so views get
        // measured; without it label heights stay 0 and rowLabel never matches.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity main = screen.get();
        main.findViewById(R.id.myTabLayout).performClick();
        String usage = main.getString(R.string.usage_instruction_title);
        // The menu is looked up again on each poll, since it may not exist at the first check;
        // rowLabel returns null for a null list.
        waitFor(() -> rowLabel(main.findViewById(R.id.setRecycleView), usage) != null);
        RecyclerView menu = main.findViewById(R.id.setRecycleView);
        TextView label = rowLabel(menu, usage);
        tap(menu, label);

        // getNextStartedActivity takes the first recorded started intent; if the tap opened
        // nothing, next is null and the assertion throws.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UsageInstructionActivity.class.getName(), next.getComponent().getClassName());
        screen.pause().stop().destroy();
    }

    /** The label of the shown row of menu whose text is text, laid out on the screen. */
    private static TextView rowLabel(RecyclerView menu, String text) {
        // Only attached children are scanned, so a row scrolled off screen is not found and null
        // is returned.
        for (int i = 0; menu != null && i < menu.getChildCount(); i++) {
            TextView label = menu.getChildAt(i).findViewById(R.id.setItemTv);
            // The height check skips a row that is bound but not yet laid out, which could not
            // take the tap.
            if (text.contentEquals(label.getText()) && label.getHeight() > 0) {
                return label;
            }
        }
        return null;
    }

    /** A finger down and up on the middle of target, as the screen hands it to list. */
    private static void tap(ViewGroup list, View target) {
        // bounds starts in target's own coordinates and is shifted into list's: a 300x40 label at
        // offset (20,120) becomes 20,120,320,160, with its centre at (170,140).
        Rect bounds = new Rect(0, 0, target.getWidth(), target.getHeight());
        list.offsetDescendantRectToMyCoords(target, bounds);
        // Down and up share one timestamp, so the pair reads as an instant tap, not a long press.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, bounds.exactCenterX(), bounds.exactCenterY(), 0);
            list.dispatchTouchEvent(event);
            // The event is recycled once the list has handled it.
            event.recycle();
        }
        // The view hands the click on after the press it shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
