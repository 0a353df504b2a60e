/*
 * Opens the chair's report page the way another page starts it, then checks the figures it fills
 * in once today's meals arrive from the test store.
 */
package com.bridarex.chair;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.chair.activity.ChairReportActivity;
import com.bridarex.cn.aiothd.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The chair's meal report, opened for the chair the home page hands on, shows today's meals
 * the chair reported: how many, the longest, the latest meal's start and end, and the other meals
 * in the list under it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChairMealReportTest {

    @Test
    public void theReportShowsTodaysMealsOfTheChair() {
        ChairTestSupport.signedInWithChair("13800000022");
        // Two meals, each given by start hour, start minute and length in minutes: 7:30 for 20 and
        // 12:00 for 35. The later one is both the latest and the longest.
        ChairTestSupport.chairReportsMealToday(7, 30, 20);
        ChairTestSupport.chairReportsMealToday(12, 0, 35);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ChairReportActivity.start(home, ChairTestSupport.chairCamera("0"), 0, null);
        // start only hands the intent to the launching page; the test takes the intent from there
        // and builds the report with it.
        Intent started = shadowOf(home).getNextStartedActivity();
        ChairReportActivity report = Robolectric.buildActivity(ChairReportActivity.class, started).setup().get();

        TextView mealCount = report.findViewById(R.id.todayMealCountTv);
        // The figures come in after setup, so the test waits until the count shows 2 before
        // reading the rest.
        AppTestSupport.waitFor(() -> mealCount.getText().toString().startsWith("2"));
        assertEquals("2 次", mealCount.getText().toString());
        assertEquals("35 分", ((TextView) report.findViewById(R.id.todayMealTimeTv)).getText().toString());
        assertEquals("12", ((TextView) report.findViewById(R.id.startHou)).getText().toString());
        assertEquals("00", ((TextView) report.findViewById(R.id.startMin)).getText().toString());
        assertEquals("12", ((TextView) report.findViewById(R.id.endHou)).getText().toString());
        assertEquals("35", ((TextView) report.findViewById(R.id.endMin)).getText().toString());
        // Only the earlier meal is listed; the latest one is the meal shown above the list.
        assertEquals(1, ((RecyclerView) report.findViewById(R.id.rv_meal_time)).getAdapter().getItemCount());
    }
}
