package com.bridarex.cn.aiothd.activity;

import com.bridarex.cn.aiothd.AppTestSupport;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.bridarex.babypro.activity.BabyProConnectGuideActivity;
import com.bridarex.cn.aiothd.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BabyProPairingTest {

    /**
     * C9 babypro: the bind-type page leads through the camera's guide, the Wi-Fi page and the
     * naming page (the camera's default name) to the QR code; once the camera has read it, the
     * guide pages end on the home page, told to refresh.
     */
    @Test
    public void babyProPairingEndsOnTheRefreshedHome() {
        signedIn("13800000049", "abc12345");
        Application app = RuntimeEnvironment.getApplication();
        // Routes opened with no context: the guide's, Router.navigateToWifiDevice.
        AppTestSupport.routeInThisApp();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent start = new Intent(app, BabyBindTypeActivity.class).putExtra("FLAG_AROUT", "5d9da380dabbcf2ea451111");
        Activity bindType = Robolectric.buildActivity(BabyBindTypeActivity.class, start).setup().get();
        bindType.findViewById(R.id.tipsLayout).performClick();
        Activity guide = AppTestSupport.nextPage(bindType, BabyProConnectGuideActivity.class);
        guide.findViewById(R.id.tv_next_wifi).performClick();

        Activity wifi = Robolectric.buildActivity(ConfigWifiNewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) wifi.findViewById(R.id.et_wifi_account)).setText("HomeNet");
        ((EditText) wifi.findViewById(R.id.et_wifi_pwd)).setText("pass1234");
        wifi.findViewById(R.id.tv_next_step).performClick();
        Activity rename = Robolectric.buildActivity(DeviceRenameNewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(rename.getString(R.string.baby_pro), ((EditText) rename.findViewById(R.id.et_device_name)).getText().toString());
        rename.findViewById(R.id.saveBtn).performClick();

        ActivityController<ConfigQrCodeNewActivity> qr = Robolectric.buildActivity(ConfigQrCodeNewActivity.class,
                shadowOf(rename).getNextStartedActivity()).setup();
        qr.get().findViewById(R.id.tv_next).performClick();
        ActivityController<GuideActivity> pages = Robolectric.buildActivity(GuideActivity.class,
                shadowOf(qr.get()).getNextStartedActivity()).setup();
        nextPage(pages.get());
        nextPage(pages.get());

        Intent home = shadowOf(pages.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("refresh", home.getStringExtra("action"));
        qr.pause().stop().destroy();
        pages.pause().stop().destroy();
    }

    /** Lays the pager out so its current page stands, and taps that page's next. */
    private static void nextPage(Activity guide) {
        View pager = guide.findViewById(R.id.viewpager);
        shadowOf(Looper.getMainLooper()).idle();
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        View page = ((androidx.recyclerview.widget.RecyclerView) ((android.view.ViewGroup) pager).getChildAt(0))
                .getLayoutManager().findViewByPosition(((androidx.viewpager2.widget.ViewPager2) pager).getCurrentItem());
        page.findViewById(R.id.tv_next).performClick();
    }
}
