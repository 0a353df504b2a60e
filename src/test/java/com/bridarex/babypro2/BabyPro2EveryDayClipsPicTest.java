/*
 * Checks that the heart on the every-day clips picture page likes that moment on the server. A
 * moment is stored, a matching DayClipsDetailsBean is put in the application's clip list, and the
 * page is opened on that picture. The test passes once the stored moment's liked flag turns true.
 */
package com.bridarex.babypro2;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;

import android.content.Intent;

import com.bridarex.babypro2.activity.BabyPro2EveryDayClipsPicActivity;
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
public class BabyPro2EveryDayClipsPicTest {

    /** The every-day clips picture page: the heart on the picture shown likes that moment on the server. */
    @Test
    public void heartLikesThePictureShown() {
        Store.User user = signedIn("13800000904", "pwd12345");
        CloudRoutes.Moment moment = new CloudRoutes.Moment("clip7", "BABYPRO20004", user.userId, "moments/clip7.jpg", "",
                "moments/clip7_thumb.jpg", "", "2026-03-02 10:00:00");
        // The store is shared with the routes that answer the page, so the moment is added under
        // its lock.
        synchronized (store()) {
            CloudRoutes.of(store()).moments.add(moment);
        }
        // The bean mirrors the stored moment, with the same id clip7, device and image path, so
        // the page's picture matches the server record.
        DayClipsDetailsBean clip = new DayClipsDetailsBean();
        clip.setBabyId("clip7");
        clip.setDeviceId("BABYPRO20004");
        clip.setImg("moments/clip7.jpg");
        clip.setCreateTime("2026-03-02 10:00:00");
        clip.setStatus("2");
        ArrayList<DayClipsDetailsBean> clips = new ArrayList<>();
        clips.add(clip);
        // The clip list is set before the page is built, so it is in place when the page is
        // created.
        BaseApplication.getInstance().setDayClipsList(clips);

        // selectUrl and selectIds name the same image and id as the bean, picking it as the
        // picture shown.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BabyPro2EveryDayClipsPicActivity.class)
                .putExtra("deviceId", "BABYPRO20004").putExtra("selectUrl", "moments/clip7.jpg")
                .putExtra("selectIds", "clip7").putExtra("flag", "baby");
        BabyPro2EveryDayClipsPicActivity page = Robolectric.buildActivity(BabyPro2EveryDayClipsPicActivity.class, intent).setup().get();
        page.findViewById(R.id.liked).performClick();
        // The like reaches the server asynchronously, so the flag is polled rather than asserted
        // at once.
        waitFor(() -> moment.liked);
    }
}
