package com.bridarex.chair;

import static com.bridarex.cn.aiothd.AppTestSupport.clickRow;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.chair.activity.ChairCameraInfoActivity;
import com.bridarex.chair.activity.ChairCameraLinkGuideActivity;
import com.bridarex.chair.activity.ChairConfigWifiActivity;
import com.bridarex.chair.activity.ChairFMListActivity;
import com.bridarex.chair.activity.ChairFmActivity;
import com.bridarex.chair.activity.ChairFirmwareUpdateNewActivity;
import com.bridarex.chair.activity.ChairMainActivity;
import com.bridarex.chair.activity.ChairSettingActivity;
import com.bridarex.cn.aiothd.AppTestSupport;
import com.bridarex.cn.aiothd.activity.AddDeviceActivity;
import com.bridarex.cn.aiothd.bean.AddDeviceResMsgBean;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.adapter2.AddDeviceAdapter;
import app.reminder.LabelHolder;
import vendorapi.FmRoutes;

/** The chair's pages that the app opens through the chair's route table (group chair). */
@RunWith(RobolectricTestRunner.class)
public class ChairRoutesTest {

    /** Add device's high chair opens the chair's pairing guide, which is told it pairs a chair. */
    @Test
    public void addDevicesChairOpensThePairingGuide() {
        AppTestSupport.signedIn("13800000301", "abc12345");
        AppTestSupport.routeInThisApp();
        Activity page = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        RecyclerView growth = page.findViewById(com.bridarex.cn.aiothd.R.id.growthRecyclerView);
        waitFor(() -> growth.getAdapter().getItemCount() > 0);
        List<AddDeviceResMsgBean> products = ((AddDeviceAdapter) growth.getAdapter()).getData();
        int position = 0;
        while (products.get(position).getDeviceType() != 22) {
            position++;
        }
        clickRow(growth, position);

        Intent guide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChairCameraLinkGuideActivity.class.getName(), guide.getComponent().getClassName());
        ChairCameraLinkGuideActivity opened = Robolectric.buildActivity(ChairCameraLinkGuideActivity.class, guide).setup().get();
        assertEquals("CHAIR", opened.routeFlag);
    }

    /** The settings, opened from the chair's home, open its camera information and its firmware update page. */
    @Test
    public void settingsOpenTheCameraInformationAndFirmwarePages() {
        ChairTestSupport.signedInWithChair("13800000302");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ChairMainActivity.start(home, ChairTestSupport.chairCamera("0"), 0, null, null, null);
        Activity main = Robolectric.buildActivity(ChairMainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.title_iv_setting).performClick();
        Activity settings = Robolectric.buildActivity(ChairSettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        settings.findViewById(R.id.rl_camera_info).performClick();
        Intent info = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChairCameraInfoActivity.class.getName(), info.getComponent().getClassName());
        Robolectric.buildActivity(ChairCameraInfoActivity.class, info).setup();

        settings.findViewById(R.id.rl_firmware_update).performClick();
        Intent firmware = shadowOf(settings).getNextStartedActivity();
        assertEquals(ChairFirmwareUpdateNewActivity.class.getName(), firmware.getComponent().getClassName());
        assertEquals(ChairTestSupport.DEVICE_ID, firmware.getStringExtra("deviceId"));
        Robolectric.buildActivity(ChairFirmwareUpdateNewActivity.class, firmware).setup();
    }

    /** An album of the chair's FM page (opened by its route) opens the album's voice list, which shows the chair's play progress. */
    @Test
    public void fmAlbumOpensItsVoiceList() {
        ChairTestSupport.signedInWithChair("13800000303");
        FmRoutes.addAlbum(AppTestSupport.store(), "30", "Meal songs", "At the table", "")
                .addVoice("0", "Spoon song", "Guitar", 120, "");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChairFmActivity.class)
                .putExtra("camera", ChairTestSupport.chairCamera("0"));
        ActivityController<ChairFmActivity> fmPage = Robolectric.buildActivity(ChairFmActivity.class, open).setup();
        Activity fm = fmPage.get();
        RecyclerView albums = fm.findViewById(R.id.recyclerView);
        waitFor(() -> albums.getAdapter().getItemCount() > 0);
        clickRow(albums, albums.getAdapter().getItemCount() - 1); // the newest album: this test's (others may stand before it)

        Intent list = shadowOf(fm).getNextStartedActivity();
        assertEquals(ChairFMListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("30", list.getStringExtra("fmId"));
        ActivityController<ChairFMListActivity> voicesPage = Robolectric.buildActivity(ChairFMListActivity.class, list).setup();
        RecyclerView rows = voicesPage.get().findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        // The chair, playing nothing from an album yet, reports its play progress: the list shows it.
        EventBus.getDefault().post(new LabelHolder("{\"REQUEST_CMD\":\"GET_MP3_PLAYINFO\",\"mp3_current_sec\":30,\"mp3_full_sec\":180}"));
        assertEquals(30, voicesPage.get().progressBar.getProgressNum());
        // Both pages close as the user leaves them (the FM page, left open, would keep answering later tests' camera events).
        voicesPage.pause().stop().destroy();
        fmPage.pause().stop().destroy();
    }

    /** A chair's report that comes while the voice list is paused (its player page on top) still shows it playing. */
    @Test
    public void fmListPausedStillShowsAReportedPlayState() {
        ActivityController<ChairFMListActivity> voicesPage = Robolectric.buildActivity(ChairFMListActivity.class).setup().pause();
        EventBus.getDefault().postSticky(new LabelHolder("{\"MusicState\":\"1\"}"));
        ImageView play = voicesPage.get().findViewById(R.id.iv_play_status);
        assertEquals(R.drawable.iv_fm_bottom_playing, shadowOf(play.getDrawable()).getCreatedFromResId());
        voicesPage.stop().destroy();
    }

    /** The chair's Wi-Fi step, its list tapped with Wi-Fi and location on but no network found yet, lets the name be typed. */
    @Test
    public void wifiListWithNoNetworkFoundLetsTheNameBeTyped() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent open = new Intent(app, ChairConfigWifiActivity.class).putExtra("FLAG_AROUT", "CHAIR");
        Activity wifi = Robolectric.buildActivity(ChairConfigWifiActivity.class, open).setup().get();
        wifi.findViewById(R.id.wifi_list_iv).performClick();
        assertTrue("keyboard shown", shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }
}
