package com.bridarex.chair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.chair.activity.ChairLiveActivity;
import com.bridarex.chair.activity.ChairMainActivity;
import com.bridarex.chair.activity.ChairSettingActivity;
import com.bridarex.chair.activity.MyLikeWonderfulActivity;
import com.bridarex.cn.aiothd.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import vendorapi.CloudRoutes;
import vendorapi.Store;

/**
 * The chair's home page, opened for the chair the home page hands on, shows the latest meal
 * the chair reported today, and its live button opens the chair's live view for that camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ChairHomeTest {

    /** The chair's home page, as the home page opens it for the chair it hands on. */
    private static ChairMainActivity openHome() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ChairMainActivity.start(home, ChairTestSupport.chairCamera("0"), 0, null, null, null);
        return Robolectric.buildActivity(ChairMainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theHomeShowsTodaysLatestMealAndOpensTheLiveView() {
        ChairTestSupport.signedInWithChair("13800000122");
        ChairTestSupport.chairReportsMealToday(7, 30, 20);
        ChairTestSupport.chairReportsMealToday(12, 0, 35);

        ChairMainActivity main = openHome();

        TextView endMinute = main.findViewById(R.id.endMin);
        AppTestSupport.waitFor(() -> "35".equals(endMinute.getText().toString()));
        assertEquals("12", ((TextView) main.findViewById(R.id.startHou)).getText().toString());
        assertEquals("12", ((TextView) main.findViewById(R.id.endHou)).getText().toString());
        assertSame(main.findViewById(R.id.refreshLayout), endMinute.getParent().getParent().getParent()); // in its scroller

        main.findViewById(R.id.enter_chair_live).performClick();
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(ChairLiveActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(ChairTestSupport.DEVICE_ID, live.getExtras().getParcelable("camera", com.DalleNex.IOTC.MyCamera.class).getDeviceNickname());
        // The live view opens; the chair, woken through the server, is not shown offline.
        ActivityController<ChairLiveActivity> page = Robolectric.buildActivity(ChairLiveActivity.class, live).setup();
        View status = page.get().findViewById(R.id.viewStatusLayout);
        AppTestSupport.waitFor(() -> status.getVisibility() == View.GONE);
        page.pause().stop().destroy();
    }

    /** The chair's two moments, the later one liked. */
    private static void chairHasALikedMoment(Store.User user) {
        Store store = AppTestSupport.store();
        synchronized (store) {
            List<CloudRoutes.Moment> moments = CloudRoutes.of(store).moments;
            moments.removeIf(m -> m.deviceId.equals(ChairTestSupport.DEVICE_ID));
            moments.add(new CloudRoutes.Moment("ch1", ChairTestSupport.DEVICE_ID, user.userId, "moments/ch1.jpg", "", "", "0", "2026-03-02 12:00:00"));
            moments.add(new CloudRoutes.Moment("ch2", ChairTestSupport.DEVICE_ID, user.userId, "moments/ch2.jpg", "", "", "0", "2026-03-02 12:05:00"));
            moments.get(moments.size() - 1).liked = true;
        }
    }

    /** The home page's liked clips open the chair's liked clips and moments. */
    @Test
    public void theLikedClipsShowTheChairsLikedMoments() {
        chairHasALikedMoment(ChairTestSupport.signedInWithChair("13800000322"));
        ChairMainActivity main = openHome();

        main.findViewById(R.id.tv_mine_liked_all).performClick();

        MyLikeWonderfulActivity liked = AppTestSupport.nextPage(main, MyLikeWonderfulActivity.class);
        RecyclerView likes = liked.findViewById(R.id.rv_my_like);
        AppTestSupport.waitFor(() -> likes.getAdapter().getItemCount() == 1
                && liked.findViewById(R.id.ll_wonderful_moment).getVisibility() == View.VISIBLE);
    }

    /** The app's home tab opens the liked clips of the account's chairs (deviceIds), which show the chair's liked clip. */
    @Test
    public void likedClipsFromTheHomeTabShowTheChairsLikedClip() {
        chairHasALikedMoment(ChairTestSupport.signedInWithChair("13800000522"));
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MyLikeWonderfulActivity.startFromHome(home, 22, "CHAIR", ChairTestSupport.DEVICE_ID);
        MyLikeWonderfulActivity liked = AppTestSupport.nextPage(home, MyLikeWonderfulActivity.class);
        RecyclerView likes = liked.findViewById(R.id.rv_my_like);
        AppTestSupport.waitFor(() -> likes.getAdapter().getItemCount() == 1);
    }

    /** The home page's gear opens the chair's settings, which show the chair's name. */
    @Test
    public void theGearOpensTheSettingsOfTheChair() {
        ChairTestSupport.signedInWithChair("13800000222");
        ChairMainActivity main = openHome();

        main.findViewById(R.id.title_iv_setting).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ChairSettingActivity.class.getName(), opened.getComponent().getClassName());
        ChairSettingActivity settings = Robolectric.buildActivity(ChairSettingActivity.class, opened).setup().get();
        assertEquals(ChairTestSupport.DEVICE_NAME, ((TextView) settings.findViewById(R.id.tv_camera_name)).getText().toString());
    }
}
