/*
 * Opens the usage guide with the "CHAIR" flag and checks that the pager and its row of dot
 * indicators agree. There must be three pages and three dots, and moving the pager to the last
 * page must select the last dot and clear the first.
 */
package com.bridarex.cn.aiothd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.bridarex.cn.aiothd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstructionsActivityTest {

    /** The device's usage pages, one dot each, and a swipe moves the selected dot. */
    @Test
    public void chairGuideShowsItsPagesAndFollowsSwipes() {
        // The FLAG_AROUT extra chooses which device's pages the activity builds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstructionsActivity.class)
                .putExtra("FLAG_AROUT", "CHAIR");
        Activity screen = Robolectric.buildActivity(InstructionsActivity.class, intent).setup().get();
        ViewPager pager = screen.findViewById(R.id.vp_instruction);
        ViewGroup dots = screen.findViewById(R.id.ll_instruction_dot);

        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        // The selection is asserted straight after the page change, with no wait, so the dot must
        // be updated within setCurrentItem's own call.
        pager.setCurrentItem(2);
        assertTrue(dots.getChildAt(2).isSelected());
        assertTrue(!dots.getChildAt(0).isSelected());
    }
}
