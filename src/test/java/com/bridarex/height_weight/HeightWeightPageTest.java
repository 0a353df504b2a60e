/*
 * Robolectric tests open the height page the way the home screen's height tab does, and read what
 * it lists from a store that the tests fill through HeightWeightRoutes. Each test signs a user in,
 * adds measures or growth tips, and opens the page through openHeightPage or an intent with the
 * same extras. recordsOf waits until some fragment's recyclerView holds the expected number of
 * records, then lays it out so that getChildAt can read a row. layOut runs the main looper's
 * pending work and gives a list a fixed size. measure builds a store record tied to one baby.
 */
package com.bridarex.height_weight;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.bean.BabyInfoListRes;
import com.github.mikephil.charting.charts.LineChart;
import com.bridarex.height_weight.activity.HeiWeiMainActivity;
import com.bridarex.height_weight.base.HeiWeiApplication;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import vendorapi.HeightWeightRoutes;
import vendorapi.Store;

@RunWith(RobolectricTestRunner.class)
public class HeightWeightPageTest {

    /** The height page lists the baby's measured heights, newest first, and not another baby's. */
    @Test
    public void heightPageListsTheBabysMeasures() {
        Store.User user = signedIn("13900000071", "abc12345");
        // The store's measure list is changed while holding the store's monitor, so these
        // additions do not interleave with other code that locks the same store.
        List<HeightWeightRoutes.Measure> measures = HeightWeightRoutes.of(store());
        synchronized (store()) {
            measures.add(measure("h1", user, 62.5, "2026-02-01 09:00:00", "b1"));
            measures.add(measure("h2", user, 64.0, "2026-03-01 09:00:00", "b1"));
            // This measure belongs to b2, while the page opens b1, so the list must show two
            // records and not three.
            measures.add(measure("h3", user, 70.0, "2026-03-02 09:00:00", "b2"));
        }
        HeiWeiMainActivity page = openHeightPage();

        // Two records means h1 and h2 only.
        RecyclerView records = recordsOf(page, 2);
        TextView newest = records.getChildAt(0).findViewById(R.id.tv_weight_sum);
        // h2 has the later time, so "64.0cm" in the first row shows newest-first order and the
        // value printed with one decimal and "cm".
        assertEquals("64.0cm", newest.getText().toString());
    }

    /** A baby added without a birth date: the height page opens and lists the baby's measured heights. */
    @Test
    public void heightPageOfABabyWithoutBirthDateListsTheMeasures() {
        Store.User user = signedIn("13900000074", "abc12345");
        synchronized (store()) {
            HeightWeightRoutes.of(store()).add(measure("h4", user, 60.5, "2026-02-01 09:00:00", "b1"));
        }
        // The baby's JSON has no dateBirth, which is the case this test covers.
        HeiWeiMainActivity page = openHeightPage("{\"list\":[{\"id\":\"b1\",\"nickname\":\"Mia\",\"sex\":2}]}");

        RecyclerView records = recordsOf(page, 1);
        TextView newest = records.getChildAt(0).findViewById(R.id.tv_weight_sum);
        assertEquals("60.5cm", newest.getText().toString());
    }

    /**
     * A height the scale measured, no baby's yet, is offered when the page opens; confirmed
     * for the baby, it shows in the baby's records.
     */
    @Test
    public void measureConfirmedForTheBabyShowsInTheRecords() {
        Store.User user = signedIn("13900000072", "abc12345");
        // The scale's measure is stored for the user with no baby given, which makes it a
        // candidate for the offer dialog.
        HeightWeightRoutes.reported(store(), user.userId, "scale-2", 0, 68.5);
        HeiWeiMainActivity page = openHeightPage();

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog offer = ShadowDialog.getLatestDialog();
        RecyclerView offered = offer.findViewById(R.id.babyRecordRecyclerView);
        // The offered list is laid out again on each check, because its rows can arrive after the
        // dialog is showing and only laid-out rows are children.
        waitFor(() -> {
            layOut(offered);
            return offered.getChildCount() == 1
                    && ((TextView) offered.getChildAt(0).findViewById(R.id.tv_height)).getText().toString().startsWith("68.5");
        });
        // Confirming the offered row assigns the measure to the page's baby, after which the
        // records list must hold exactly that one measure.
        offered.getChildAt(0).findViewById(R.id.tv_sure_record).performClick();

        RecyclerView records = recordsOf(page, 1);
        TextView newest = records.getChildAt(0).findViewById(R.id.tv_weight_sum);
        assertEquals("68.5cm", newest.getText().toString());
    }

    /** The height page lists the growth tip of the baby's month, laid out on the page as the screen shows it. */
    @Test
    public void heightPageListsTheMonthsGrowthTip() {
        signedIn("13900000073", "abc12345");
        // The tip is stored under "month-1", and the page must pick it for the baby that
        // openHeightPage opens.
        HeightWeightRoutes.addGrowTip(store(), "1", "Lifts the head for a moment", "month-1");
        HeiWeiMainActivity page = openHeightPage();

        RecyclerView[] tips = new RecyclerView[1];
        waitFor(() -> {
            // Pending main-looper work runs on each check, so fragments added after the page opens
            // get their views.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
                RecyclerView list = fragment.getView() == null ? null : fragment.getView().findViewById(R.id.growthRecyclerVie);
                // isShown skips lists in hidden fragments, and exactly one child means the single
                // tip has been laid out.
                if (list != null && list.isShown() && list.getChildCount() == 1) tips[0] = list;
            }
            return tips[0] != null;
        });
        assertEquals("Lifts the head for a moment", ((TextView) tips[0].getChildAt(0).findViewById(R.id.tv_sum)).getText().toString());
    }

    /**
     * The height page turned with the phone comes back with the baby's measured heights and their
     * chart, and still follows the baby picked afterwards.
     */
    @Test
    public void heightPageTurnedWithThePhoneListsTheMeasures() {
        Store.User user = signedIn("13900000075", "abc12345");
        synchronized (store()) {
            HeightWeightRoutes.of(store()).add(measure("h5", user, 61.5, "2026-02-01 09:00:00", "b1"));
            // The second baby's measure is added so that switching babies later has a different
            // value to show.
            HeightWeightRoutes.of(store()).add(measure("h6", user, 71.0, "2026-02-01 09:00:00", "b2"));
        }
        HeiWeiApplication.Companion.setBabyInfoList(new Gson().fromJson("{\"list\":["
                + "{\"id\":\"b1\",\"nickname\":\"Mia\",\"dateBirth\":\"2025-10-01\",\"sex\":2},"
                + "{\"id\":\"b2\",\"nickname\":\"Leo\",\"dateBirth\":\"2025-06-01\",\"sex\":1}]}", BabyInfoListRes.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HeiWeiMainActivity.class)
                .putExtra("flag", 0).putExtra("babyIndex", 0).putExtra("hasWeiHei", true);
        ActivityController<HeiWeiMainActivity> page = Robolectric.buildActivity(HeiWeiMainActivity.class, intent).setup().visible();
        // The first load must finish before recreate, so that the records seen afterwards come
        // from the recreated page.
        recordsOf(page.get(), 1);

        // recreate rebuilds the activity as a configuration change does, and page.get() then
        // returns the new instance.
        page.recreate();
        RecyclerView records = recordsOf(page.get(), 1);
        assertEquals("61.5cm", ((TextView) records.getChildAt(0).findViewById(R.id.tv_weight_sum)).getText().toString());
        // The chart shown on the page draws the measure too.
        waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            for (Fragment fragment : page.get().getSupportFragmentManager().getFragments()) {
                // The chart sits one level down, in the child fragments of the page's fragments.
                for (Fragment chart : fragment.getChildFragmentManager().getFragments()) {
                    LineChart line = chart.getView() == null ? null : chart.getView().findViewById(R.id.lineChart);
                    if (line != null && line.getData() != null && line.getData().getEntryCount() == 1) return true;
                }
            }
            return false;
        });

        // Leo picked afterwards: the page shows his measure.
        RecyclerView babies = page.get().findViewById(R.id.babyRecyclerView);
        BaseQuickAdapter<?, ?> babyRow = (BaseQuickAdapter<?, ?>) babies.getAdapter();
        // The baby list's item listener is called directly with position 1, the second baby in the
        // list set above.
        babyRow.getOnItemClickListener().onItemClick(babyRow, babies, 1);
        // recordsOf with count 1 can return while the old record still shows, so the whole check
        // repeats until the row reads "71.0cm".
        waitFor(() -> {
            RecyclerView list = recordsOf(page.get(), 1);
            return "71.0cm".equals(((TextView) list.getChildAt(0).findViewById(R.id.tv_weight_sum)).getText().toString());
        });
    }

    /** The height page of the baby Mia (b1), as Home's height tab opens it. */
    private static HeiWeiMainActivity openHeightPage() {
        // Uses a single baby, b1, with a birth date.
        return openHeightPage("{\"list\":[{\"id\":\"b1\",\"nickname\":\"Mia\",\"dateBirth\":\"2025-10-01\",\"sex\":2}]}");
    }

    /** The height page of the first of these babies (Home's list as JSON), as Home's height tab opens it. */
    private static HeiWeiMainActivity openHeightPage(String babies) {
        // The baby list is set before the activity is built, so it is already in place when setup
        // creates the page.
        HeiWeiApplication.Companion.setBabyInfoList(new Gson().fromJson(babies, BabyInfoListRes.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HeiWeiMainActivity.class)
                .putExtra("flag", 0).putExtra("babyIndex", 0).putExtra("hasWeiHei", true);
        // visible() attaches the window, so views report isShown and can be laid out.
        return Robolectric.buildActivity(HeiWeiMainActivity.class, intent).setup().visible().get();
    }

    /** The page's record list once it holds count records, laid out. */
    private static RecyclerView recordsOf(HeiWeiMainActivity page, int count) {
        // A one-element array lets the lambda hand back the list it found.
        RecyclerView[] records = new RecyclerView[1];
        waitFor(() -> {
            for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
                RecyclerView list = fragment.getView() == null ? null : fragment.getView().findViewById(R.id.recyclerView);
                // Every fragment is scanned, and the last one whose list holds count items is
                // kept.
                if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count) records[0] = list;
            }
            return records[0] != null;
        });
        layOut(records[0]);
        return records[0];
    }

    /**
     * Runs pending main-looper work, then measures and lays out the list at exactly 1000 by 1000
     * pixels so that its rows become children.
     */
    private static void layOut(RecyclerView list) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int size = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 1000, 1000);
    }

    /**
     * Builds a record of the user's scale-1 with the given height and time, then sets babyId after
     * construction.
     */
    private static HeightWeightRoutes.Measure measure(String id, Store.User user, double cm, String time, String babyId) {
        HeightWeightRoutes.Measure measure = new HeightWeightRoutes.Measure(id, 0, user.userId, "scale-1", cm, time);
        measure.babyId = babyId;
        return measure;
    }
}
