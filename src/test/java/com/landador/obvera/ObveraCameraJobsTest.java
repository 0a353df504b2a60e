package com.landador.obvera;

import static com.bridarex.cn.aiothd.AppTestSupport.clickRow;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.launcher.ARouter;
import com.bridarex.cn.aiothd.AppTestSupport;
import com.bridarex.cn.aiothd.activity.AddDeviceActivity;
import com.bridarex.cn.aiothd.bean.AddDeviceResMsgBean;
import com.bridarex.cn.aiothd.activity.DeviceRenameNewActivity;
import com.bridarex.screen.activity.ScreenCameraLinkGuideActivity;
import com.landador.obvera.activity.BabyConfigWifiActivity;
import com.landador.obvera.activity.BabyConnectGuideActivity;
import com.landador.obvera.activity.BabyConnectResetActivity;
import com.landador.obvera.activity.BabyDailyMomentActivity;
import com.landador.obvera.activity.BabyFenceActivity;
import com.landador.obvera.activity.BabyFirmwareUpdateNewActivity;
import com.landador.obvera.activity.BabyFMListActivity;
import com.landador.obvera.activity.BabyFMPlayDetailActivity;
import com.landador.obvera.activity.BabyFMTimerCloseActivity;
import com.landador.obvera.activity.BabyInfoActivity;
import com.landador.obvera.activity.BabyMainActivity;
import com.landador.obvera.activity.BabyPlayBackActivity;
import com.landador.obvera.view.playback.BabyPlaybackView;
import com.landador.obvera.activity.BabySleepCheckActivity;
import com.landador.obvera.activity.GalraRaSetActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import app.adapter2.AddDeviceAdapter;
import app.baby.BabyCameraFragment;
import app.baby.BabyMessageFragment;
import app.reminder.KeyValueNode;
import app.reminder.LabelHolder;
import vendorapi.CameraEventRoutes;
import vendorapi.Store;

import command.CameraCommands;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The baby camera of type 3 (com.landador.obvera) on the TUTK stand-in and the vendor API
 * stand-in: each job's page as the app reaches it, doing its work on the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ObveraCameraJobsTest {

    private ObveraTestSupport.Answers answers;
    private MyCamera camera;

    @Before
    public void setUp() {
        ObveraTestSupport.mainThreadEventsFlow();
    }

    @After
    public void tearDown() {
        if (camera != null) camera.TK_disconnect();
        ObveraTestSupport.closePages();
        if (answers != null) EventBus.getDefault().unregister(answers);
        EventBus.getDefault().removeAllStickyEvents();
        Store store = AppTestSupport.store();
        synchronized (store) {
            CameraEventRoutes.of(store).removeIf(e -> e.deviceId.equals(ObveraTestSupport.DEVICE_ID));
        }
    }

    private MyCamera camera(String tutkId) {
        answers = ObveraTestSupport.listen();
        camera = ObveraTestSupport.linkedCamera(tutkId);
        return camera;
    }

    /** Sleep tracking switched on and the face-cover alert on reach the camera. */
    @Test
    public void sleepCheckTurnsTrackingOnInTheCamera() {
        camera("OBVERATUTK0000C6");
        Bundle extras = new Bundle();
        extras.putString("baby_SLEEP_TRACKING", "0");
        extras.putString("baby_SLEEP_TRACK_SENSE", "2");
        extras.putString("baby_Block", "0");
        BabySleepCheckActivity page = ObveraTestSupport.open(BabySleepCheckActivity.class, extras);

        page.findViewById(R.id.switch_btn_sleep).performClick();
        page.findViewById(R.id.switch_btn_face).performClick();

        ObveraTestSupport.cameraHolds(camera, answers, "SLEEP_TRACKING", "1");
        ObveraTestSupport.cameraHolds(camera, answers, "BLOCK_DETECT", "1");
    }

    /** Picture and sound, the device's sound switched on reaches the camera. */
    @Test
    public void pictureAndSoundSwitchTheSoundOn() {
        camera("OBVERATUTK0000C7");
        Bundle extras = new Bundle();
        extras.putString("deviceId", ObveraTestSupport.DEVICE_ID);
        extras.putString("AUDIO", "0");
        GalraRaSetActivity page = ObveraTestSupport.open(GalraRaSetActivity.class, extras);

        ((CompoundButton) page.findViewById(R.id.switch_button_mute)).setChecked(true);

        ObveraTestSupport.cameraHolds(camera, answers, "SYS_AUDIO", "1");
    }

    /** Daily moments switched on reach the camera. */
    @Test
    public void dailyMomentsTurnOnInTheCamera() {
        camera("OBVERATUTK0000C4");
        Bundle extras = new Bundle();
        extras.putString("baby_Face", "0");
        extras.putString("baby_NIGHT_SNAP", "0");
        BabyDailyMomentActivity page = ObveraTestSupport.open(BabyDailyMomentActivity.class, extras);

        page.findViewById(R.id.switch_button_smile).performClick();

        ObveraTestSupport.cameraHolds(camera, answers, "FACE_SNAPSHOT", "1");
    }

    /** The fence page shows the drawn fence on the live picture. */
    @Test
    public void fenceIsShownOnTheLivePicture() {
        camera("OBVERATUTK000C6B");
        Bundle extras = new Bundle();
        extras.putString("FLAG_AROUT", "fence");
        extras.putString("baby_FENCE", "1");
        extras.putString("baby_dis_FENCE", "0");
        BabyFenceActivity page = ObveraTestSupport.open(BabyFenceActivity.class, extras);

        page.findViewById(R.id.switch_button_monitor).performClick();

        ObveraTestSupport.cameraHolds(camera, answers, "DISPLAY_FENCE_AREA", "1");
    }

    /** The firmware page, offered a new version by the live tab, has the camera upgrade to it. */
    @Test
    public void firmwareUpgradeIsSentToTheCamera() {
        camera("OBVERATUTK0000C8");
        Bundle extras = new Bundle();
        extras.putString("deviceId", ObveraTestSupport.DEVICE_ID);
        extras.putString("VER", "120/122");
        extras.putString("BEAT", "1");
        extras.putString("baby_FIRMWARE", "1");
        BabyFirmwareUpdateNewActivity page = ObveraTestSupport.open(BabyFirmwareUpdateNewActivity.class, extras);

        page.findViewById(R.id.btn_update).performClick();

        ObveraTestSupport.cameraHolds(camera, answers, "UPGRADE_FIRMWARE", "122");
    }

    /** The message tab, opened from the live tab, lists the day's events the camera reported. */
    @Test
    public void messageTabListsTheDaysEvents() {
        camera("OBVERATUTK0000C2");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        Store store = AppTestSupport.store();
        synchronized (store) {
            CameraEventRoutes.of(store).add(new CameraEventRoutes.Event("o1", ObveraTestSupport.DEVICE_ID, "BabyCrying", "crying.jpg", today + " 08:10:00"));
            CameraEventRoutes.of(store).add(new CameraEventRoutes.Event("o2", ObveraTestSupport.DEVICE_ID, "OutOfFence", "fence.jpg", today + " 09:30:00"));
            CameraEventRoutes.of(store).add(new CameraEventRoutes.Event("o3", "OTHERCAM", "BabyCrying", "other.jpg", today + " 09:40:00"));
        }
        BabyMainActivity main = (BabyMainActivity) openLiveTab().getActivity();

        main.findViewById(R.id.main_rb_alert).performClick();

        waitFor(() -> {
            RecyclerView list = main.findViewById(R.id.visitorsRecyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
        });
    }

    /**
     * A row picked in the message tab's edit mode while the list, pulled down just before,
     * reloads with a newer event on top: Delete does not delete that newer event.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen: the month calendar leaves the lists their rows
    public void messageTabDeleteSparesAnEventThatCameOnTopOfThePickedRow() {
        camera("OBVERATUTK000C2D");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        Store store = AppTestSupport.store();
        synchronized (store) {
            CameraEventRoutes.of(store).add(new CameraEventRoutes.Event("d1", ObveraTestSupport.DEVICE_ID, "BabyCrying", "crying.jpg", today + " 08:10:00"));
        }
        BabyMainActivity main = (BabyMainActivity) openLiveTab().getActivity();
        main.findViewById(R.id.main_rb_alert).performClick();
        BabyMessageFragment tab = (BabyMessageFragment) main.messageFragment;
        waitFor(() -> tab.timeLineAdapter != null && tab.timeLineRecyclerView.findViewHolderForAdapterPosition(0) != null
                && tab.visitorsRecyclerView.findViewHolderForAdapterPosition(0) != null);
        synchronized (store) {
            CameraEventRoutes.of(store).add(new CameraEventRoutes.Event("d2", ObveraTestSupport.DEVICE_ID, "OutOfFence", "fence.jpg", today + " 09:30:00"));
        }

        View firstRowBox = tab.timeLineRecyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.msgDeleteCb);

        // Pulled down to refresh; the long press and the pick come before the answer reaches the page.
        tab.refreshListener.onRefresh(tab.refreshLayout);
        tab.visitorsRecyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        firstRowBox.performClick();
        waitFor(() -> tab.timeLineAdapter.getItemCount() == 2);
        main.findViewById(R.id.msgDelete).performClick();

        AppTestSupport.waitUntil(2, () -> false);
        synchronized (store) {
            assertTrue("the newer event is kept", CameraEventRoutes.of(store).stream().anyMatch(e -> e.eventId.equals("d2")));
        }
    }

    /** The message tab taken off the main page before the refresh its camera asked for: that refresh does not come to it. */
    @Test
    public void messageTabTakenOffGetsNoLaterRefresh() {
        camera("OBVERATUTK000C2E");
        BabyMainActivity main = (BabyMainActivity) openLiveTab().getActivity();
        main.findViewById(R.id.main_rb_alert).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BabyMessageFragment tab = (BabyMessageFragment) main.messageFragment;

        main.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();

        // A refresh that still came would lay the day's events into the tab's dropped view and throw here.
        AppTestSupport.waitUntil(2, () -> false);
    }

    /** An event kept in a folder whose name holds an underscore, deleted from its row's swipe menu, leaves the message tab. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen: the month calendar leaves the list its rows
    public void messageTabSwipeDeletesAnEventFromAnUnderscoredFolder() {
        camera("OBVERATUTK000C2F");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        Store store = AppTestSupport.store();
        synchronized (store) {
            CameraEventRoutes.of(store).add(new CameraEventRoutes.Event("u1", ObveraTestSupport.DEVICE_ID, "BabyCrying", "events/cam_1/1700000000_crying", today + " 08:10:00"));
        }
        BabyMainActivity main = (BabyMainActivity) openLiveTab().getActivity();
        main.findViewById(R.id.main_rb_alert).performClick();
        BabyMessageFragment tab = (BabyMessageFragment) main.messageFragment;
        waitFor(() -> tab.timeLineAdapter != null && tab.visitorsRecyclerView.findViewHolderForAdapterPosition(0) != null);

        View row = tab.visitorsRecyclerView.findViewHolderForAdapterPosition(0).itemView;
        ((ViewGroup) row.findViewById(R.id.swipe_right)).getChildAt(0).performClick();

        waitFor(() -> tab.eventList.isEmpty());
    }

    /** A birthday picked on the baby's info page while the server can't be reached gives way to the one shown before. */
    @Test
    public void babyInfoBirthdayNotSavedIsPutBack() {
        camera("OBVERATUTK0000C9");
        EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
        Bundle extras = new Bundle();
        extras.putString("deviceId", ObveraTestSupport.DEVICE_ID);
        BabyInfoActivity page = ObveraTestSupport.open(BabyInfoActivity.class, extras);
        AppTestSupport.birthdayPickedOfflineIsPutBack(page);
    }

    /** The camera's record file, read over RDT, puts its recorded minutes on the playback time bar. */
    @Test
    public void playbackShowsTheMinutesTheCameraRecorded() {
        camera("OBVERATUTK0000C3");
        Bundle extras = new Bundle();
        extras.putInt("permissionStatus", 0);
        extras.putInt("babyVoicePermission", 0);
        BabyPlayBackActivity page = ObveraTestSupport.open(BabyPlayBackActivity.class, extras);
        BabyPlaybackView timeBar = page.findViewById(R.id.baby_playbackView);

        waitFor(() -> !timeBar.getVideoInfoList().isEmpty());
        long lastMinute = timeBar.getVideoInfoList().get(timeBar.getVideoInfoList().size() - 1).getStartTimeMillis();
        assertTrue(System.currentTimeMillis() - lastMinute < 10 * 60_000L);
    }

    /** On the camera's lullabies, "next" plays the next one; the sleep timer is set to 30 minutes. */
    @Test
    public void lullabyNextAndSleepTimerReachTheCamera() {
        camera("OBVERATUTK0000C5");
        for (String state : new String[]{"CUR_ALBUM,Music", "CUR_PLAYID,0", "Music0,Twinkle", "Music1,Brahms", "CUR_MUSIC,Twinkle"}) {
            CameraCommands.sendCommand(camera, state);
        }
        // The extras the live tab's lullaby card opens the page with.
        Bundle extras = new Bundle();
        extras.putString("baby_Speak", "0");
        extras.putInt("permissionStatus", 0);
        extras.putString("deviceId", ObveraTestSupport.DEVICE_ID);
        extras.putString("cur_music", "Twinkle");
        extras.putStringArrayList("musicList", new ArrayList<>(Arrays.asList("Twinkle", "Brahms")));
        BabyFMPlayDetailActivity page = ObveraTestSupport.open(BabyFMPlayDetailActivity.class, extras);
        TextView title = page.findViewById(R.id.music_name);
        CameraCommands.sendCommand(camera, "GET_LULLABY_LIST");
        waitFor(() -> "Twinkle".equals(title.getText().toString()));

        page.findViewById(R.id.to_next_song).performClick();
        ObveraTestSupport.cameraHolds(camera, answers, "LULLABY_PLAY", "play,Brahms");

        BabyFMTimerCloseActivity timer = ObveraTestSupport.open(BabyFMTimerCloseActivity.class, new Bundle());
        clickRow(timer.findViewById(R.id.recyclerVie), 2);
        ObveraTestSupport.cameraHolds(camera, answers, "PLAYTIME", "30");
    }

    /** A report that comes while the lullaby list is paused (its player page on top) still shows it playing. */
    @Test
    public void lullabyListPausedStillShowsAReportedPlayState() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BabyFMListActivity.class).putExtras(new Bundle());
        ActivityController<BabyFMListActivity> listPage = Robolectric.buildActivity(BabyFMListActivity.class, intent).setup().pause();
        EventBus.getDefault().post(new LabelHolder("{\"MusicState\":\"1\"}"));
        ImageView play = listPage.get().findViewById(R.id.iv_play_status);
        assertEquals(R.drawable.iv_fm_bottom_playing, shadowOf(play.getDrawable()).getCreatedFromResId());
        listPage.stop().destroy();
    }

    /** The sleep timer's custom row opens the minute picker. */
    @Test
    public void sleepTimerCustomRowOpensThePicker() {
        camera("OBVERATUTK0000C5");
        BabyFMTimerCloseActivity timer = ObveraTestSupport.open(BabyFMTimerCloseActivity.class, new Bundle());
        clickRow(timer.findViewById(R.id.recyclerVie), 5);
        assertTrue(timer.timerPopup != null && timer.timerPopup.popupWindow.isShowing());
    }

    /**
     * Add device's type-3 camera opens its guide, whose reset link opens the reset page and
     * whose next step opens the Wi-Fi page; the Wi-Fi entered there goes on to naming the camera.
     */
    @Test
    public void addDeviceLeadsThroughTheGuideAndWifiToNaming() {
        Application app = signedInWithLocation("13900000C9");
        Activity add = ObveraTestSupport.open(AddDeviceActivity.class, new Bundle());
        RecyclerView cameras = add.findViewById(com.bridarex.cn.aiothd.R.id.babyRecyclerView);
        waitFor(() -> cameras.getAdapter().getItemCount() > 0);
        List<AddDeviceResMsgBean> products = ((AddDeviceAdapter) cameras.getAdapter()).getData();
        int position = 0;
        while (!products.get(position).getProductId().equals("5d9da380dabbcf2ea450a666")) position++;
        clickRow(cameras, position);
        Activity guide = ObveraTestSupport.open(BabyConnectGuideActivity.class, shadowOf(app).getNextStartedActivity());
        guide.findViewById(R.id.ctv_tips).performClick();
        assertEquals(BabyConnectResetActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        guide.findViewById(R.id.tv_next_wifi).performClick();

        assertEquals("BABYCAM", enterWifi(shadowOf(app).getNextStartedActivity()).getStringExtra("FLAG_AROUT"));
    }

    /** The baby screen's guide, opened as Add device opens it, goes on to this camera's Wi-Fi page and on to naming the screen. */
    @Test
    public void babyScreenGuideGoesOnToTheWifiPage() {
        Application app = signedInWithLocation("13900000S1");
        Bundle extras = new Bundle();
        extras.putString("FLAG_AROUT", "SCREEN");
        Activity guide = ObveraTestSupport.open(ScreenCameraLinkGuideActivity.class, extras);

        guide.findViewById(R.id.tv_next_wifi).performClick();

        assertEquals("SCREEN", enterWifi(shadowOf(app).getNextStartedActivity()).getStringExtra("FLAG_AROUT"));
    }

    private static Application signedInWithLocation(String phone) {
        AppTestSupport.signedIn(phone, "abc12345");
        AppTestSupport.routeInThisApp();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return app;
    }

    /** This camera's Wi-Fi page that intent opens: a network and its password typed, next gives the naming page. */
    private static Intent enterWifi(Intent intent) {
        assertEquals(BabyConfigWifiActivity.class.getName(), intent.getComponent().getClassName());
        Activity wifi = ObveraTestSupport.open(BabyConfigWifiActivity.class, intent);
        ((EditText) wifi.findViewById(R.id.et_wifi_account)).setText("HomeNet");
        ((EditText) wifi.findViewById(R.id.et_wifi_pwd)).setText("pass1234");
        wifi.findViewById(R.id.tv_next_step).performClick();
        Intent rename = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DeviceRenameNewActivity.class.getName(), rename.getComponent().getClassName());
        assertEquals("HomeNet", rename.getStringExtra("wifiName"));
        return rename;
    }

    /** A type-3 card opens the main page by its route, as Home does; the live tab shows the camera's picture. */
    @Test
    public void liveTabShowsTheCamerasPicture() {
        camera("OBVERATUTK0000C1");
        BabyCameraFragment live = openLiveTab();
        waitFor(() -> live.videoReceived);
        assertEquals(View.VISIBLE, live.monitorTopLayout.getVisibility());
    }

    /** Recording on the live tab, stopped and started again at once from the full-screen record button, records again. */
    @Test
    public void liveTabRecordsAgainRightAfterStopping() {
        camera("OBVERATUTK000C1R");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BabyCameraFragment live = openLiveTab();
        waitFor(() -> live.videoReceived);

        live.fullRecordButton.performClick();
        live.fullRecordButton.performClick();
        live.fullRecordButton.performClick();

        assertTrue(live.recording);
        live.fullRecordButton.performClick();
    }

    /** The main page as Home's card of type 3 opens it: the camera posted, then the route with its extras. */
    private BabyCameraFragment openLiveTab() {
        AppTestSupport.routeInThisApp();
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        bundle.putBoolean("isMessage", false);
        bundle.putInt("permissionStatus", 0);
        bundle.putInt("babyVoicePermission", 0);
        bundle.putString("deviceId", ObveraTestSupport.DEVICE_ID);
        EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
        Application app = RuntimeEnvironment.getApplication();
        ARouter.getInstance().build("/baby/BabyMainActivity").with(bundle).navigation(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BabyMainActivity.class.getName(), started.getComponent().getClassName());
        BabyMainActivity main = ObveraTestSupport.open(BabyMainActivity.class, started);
        return (BabyCameraFragment) main.deviceFragment;
    }
}
