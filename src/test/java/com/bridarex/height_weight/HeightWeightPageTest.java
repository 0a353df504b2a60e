package com.bridarex.height_weight;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.bean.BabyInfoListRes;
import com.bridarex.height_weight.activity.HeiWeiMainActivity;
import com.bridarex.height_weight.base.HeiWeiApplication;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import vendorapi.HeightWeightRoutes;
import vendorapi.Store;

@RunWith(RobolectricTestRunner.class)
public class HeightWeightPageTest {

    /** HW1: the height page lists the baby's measured heights, newest first, and not another baby's. */
    @Test
    public void heightPageListsTheBabysMeasures() {
        Store.User user = signedIn("13900000071", "abc12345");
        List<HeightWeightRoutes.Measure> measures = HeightWeightRoutes.of(store());
        synchronized (store()) {
            measures.add(measure("h1", user, 62.5, "2026-02-01 09:00:00", "b1"));
            measures.add(measure("h2", user, 64.0, "2026-03-01 09:00:00", "b1"));
            measures.add(measure("h3", user, 70.0, "2026-03-02 09:00:00", "b2"));
        }
        HeiWeiApplication.Companion.setBabyInfoList(new Gson().fromJson(
                "{\"list\":[{\"id\":\"b1\",\"nickname\":\"Mia\",\"dateBirth\":\"2025-10-01\",\"sex\":2}]}", BabyInfoListRes.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HeiWeiMainActivity.class)
                .putExtra("flag", 0).putExtra("babyIndex", 0).putExtra("hasWeiHei", true);
        HeiWeiMainActivity page = Robolectric.buildActivity(HeiWeiMainActivity.class, intent).setup().visible().get();

        RecyclerView[] records = new RecyclerView[1];
        waitFor(() -> {
            for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
                RecyclerView list = fragment.getView() == null ? null : fragment.getView().findViewById(R.id.recyclerView);
                if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 2) records[0] = list;
            }
            return records[0] != null;
        });
        int size = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        records[0].measure(size, size);
        records[0].layout(0, 0, 1000, 1000);
        TextView newest = records[0].getChildAt(0).findViewById(R.id.tv_weight_sum);
        assertEquals("64.0cm", newest.getText().toString());
    }

    private static HeightWeightRoutes.Measure measure(String id, Store.User user, double cm, String time, String babyId) {
        HeightWeightRoutes.Measure measure = new HeightWeightRoutes.Measure(id, 0, user.userId, "scale-1", cm, time);
        measure.babyId = babyId;
        return measure;
    }
}
