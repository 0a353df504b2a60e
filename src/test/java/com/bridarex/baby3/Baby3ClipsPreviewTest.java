/*
 * Seeds three moments for one signed-in user into the cloud store and mirrors each as a clip bean
 * in the application's day-clips list. It then opens the preview page on the second picture,
 * checks that its counter reads "2/3", and taps the heart until that stored moment is marked
 * liked.
 */
package com.bridarex.baby3;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.bridarex.baby3.activity.Baby3EveryDayClipsPreviewActivity;
import com.bridarex.baselib.base.BaseApplication;
import com.bridarex.baselib.bean.DayClipsDetailsBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import vendorapi.CloudRoutes;
import vendorapi.Store;

@RunWith(RobolectricTestRunner.class)
public class Baby3ClipsPreviewTest {

    /** Every-day clips preview: it opens on the picture chosen and its heart likes that moment on the server. */
    @Test
    public void previewOpensOnTheChosenPictureAndLikesIt() {
        Store.User user = signedIn("13800000905", "pwd12345");
        ArrayList<DayClipsDetailsBean> clips = new ArrayList<>();
        for (String id : new String[]{"pic1", "pic2", "pic3"}) {
            CloudRoutes.Moment moment = new CloudRoutes.Moment(id, "BABY3CAM01", user.userId, "moments/" + id + ".jpg", "",
                    "moments/" + id + "_thumb.jpg", "", "2026-03-02 10:00:00");
            // The store object is locked while the moment is added, as other code may use it at
            // once.
            synchronized (store()) {
                CloudRoutes.of(store()).moments.add(moment);
            }
            DayClipsDetailsBean clip = new DayClipsDetailsBean();
            clip.setBabyId(id);
            clip.setDeviceId("BABY3CAM01");
            clip.setImg(moment.img);
            clip.setCreateTime(moment.createTime);
            clip.setThumbnail(moment.thumbnail);
            clip.setPraiseAnalysis("");
            clip.setStatus("2");
            clips.add(clip);
        }
        // Filled before the page is built, so the page finds all three clips when it opens.
        BaseApplication.getInstance().setDayClipsList(clips);
        // Held to watch its liked flag later; the filter matches on babyId, which here carries the
        // picture id.
        CloudRoutes.Moment second = CloudRoutes.of(store()).moments.stream().filter(m -> m.babyId.equals("pic2")).findFirst().get();

        // Both selectUrl and selectIds name pic2, the second of three clips, hence the expected
        // "2/3".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Baby3EveryDayClipsPreviewActivity.class)
                .putExtra("deviceId", "BABY3CAM01").putExtra("selectUrl", "moments/pic2.jpg").putExtra("selectIds", "pic2");
        Baby3EveryDayClipsPreviewActivity page = Robolectric.buildActivity(Baby3EveryDayClipsPreviewActivity.class, intent).setup().get();
        assertEquals("2/3", ((TextView) page.findViewById(R.id.indexTv)).getText().toString());
        page.findViewById(R.id.liked).performClick();
        // The like may land after the click returns, so the flag is polled, not asserted at once.
        waitFor(() -> second.liked);
    }
}
