package com.bridarex.chair;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.bridarex.chair.activity.ChairLiveActivity;
import com.bridarex.chair.activity.ChairMainActivity;
import com.bridarex.chair.activity.ChairSettingActivity;
import com.bridarex.cn.aiothd.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * C1: the chair's home page, opened for the chair the home page hands on, shows the latest meal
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

        main.findViewById(R.id.enter_chair_live).performClick();
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(ChairLiveActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(ChairTestSupport.DEVICE_ID, live.getExtras().getParcelable("camera", com.DalleNex.IOTC.MyCamera.class).getDeviceNickname());
    }

    /** C7: the home page's gear opens the chair's settings, which show the chair's name. */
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
