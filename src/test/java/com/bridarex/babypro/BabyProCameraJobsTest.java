package com.bridarex.babypro;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.CompoundButton;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.util.LogcatHelper;
import com.bridarex.babypro.activity.BabyProDailyMomentActivity;
import com.bridarex.babypro.activity.BabyProFMPlayDetailActivity;
import com.bridarex.babypro.activity.BabyProMainActivity;
import com.bridarex.babypro.activity.BabyProFMTimerCloseActivity;
import com.bridarex.babypro.activity.BabyProPlayBackActivity;
import com.bridarex.babypro.activity.BabyProSettingActivity;
import com.bridarex.babypro.activity.BabyProDeviceSetActivity;
import com.bridarex.babypro.activity.BabyProFenceActivity;
import com.bridarex.babypro.activity.BabyProFirmwareUpdateNewActivity;
import com.bridarex.babypro.activity.BabyProFirmwareUpdateAlphaInfoActivity;
import com.bridarex.babypro.activity.BabyProMessageDetailActivity;
import com.bridarex.babypro.activity.BabyProInfoActivity;
import com.bridarex.babypro.activity.BabyProInfoNickActivity;
import com.bridarex.babypro.activity.BabyProMessageNotifyActivity;
import com.bridarex.babypro.widget.msgVideoPlayer.BabyProMessageVideoPlayer;
import com.bridarex.baselib.view.TitleLayout;
import com.bridarex.device.widget.VerticalDrawerControlLayout;
import com.tutk.IOTC.StandInDevice;
import com.bridarex.babypro.activity.BabyProSleepCheckActivity;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import app.monitor.ObveRaFragment;
import app.reminder.KeyValueMarked;
import app.reminder.KeyValueNode;
import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;
import com.alibaba.android.arouter.launcher.ARouter;
import com.blankj.utilcode.util.SPUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import static com.bridarex.cn.aiothd.AppTestSupport.clickRow;
import static com.bridarex.cn.aiothd.AppTestSupport.birthdayPickedOfflineIsPutBack;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import command.CameraCommands;
import vendorapi.CameraEventRoutes;
import vendorapi.VendorApiServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The baby camera of type 5 (com.bridarex.babypro) on the TUTK stand-in and the vendor API
 * stand-in: each job's page as the live page or the settings page opens it, with its extras and the
 * sticky camera, doing its work on the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class BabyProCameraJobsTest {

    private BabyProTestSupport.Answers answers;
    private MyCamera camera;

    private MyCamera camera(String tutkId) {
        answers = BabyProTestSupport.listen();
        camera = BabyProTestSupport.linkedCamera(tutkId);
        return camera;
    }

    @After
    public void tearDown() {
        if (answers != null) EventBus.getDefault().unregister(answers);
        EventBus.getDefault().removeAllStickyEvents();
        BabyProTestSupport.closePages();
        if (camera != null) camera.TK_disconnect();
        // EventBus hands the camera's answers to the main thread; they are let through before the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sleep tracking switched on and the face-cover alert on reach the camera. */
    @Test
    public void sleepCheckTurnsTrackingOnInTheCamera() {
        camera("BABYPROTUTK000000C6");
        Bundle extras = new Bundle();
        extras.putString("baby_SLEEP_TRACKING", "0");
        extras.putString("baby_SLEEP_TRACK_SENSE", "2");
        extras.putString("baby_Block", "0");
        BabyProSleepCheckActivity page = BabyProTestSupport.open(BabyProSleepCheckActivity.class, extras);

        page.findViewById(R.id.switch_btn_sleep).performClick();
        page.findViewById(R.id.switch_btn_face).performClick();

        BabyProTestSupport.cameraHolds(camera, answers, "SLEEP_TRACKING", "1");
        BabyProTestSupport.cameraHolds(camera, answers, "BLOCK_DETECT", "1");
    }

    /** Picture and sound, the indicator light switched on reaches the camera. */
    @Test
    public void deviceSettingsSwitchTheLightOn() {
        camera("BABYPROTUTK000000C7");
        Bundle extras = new Bundle();
        extras.putString("deviceId", BabyProTestSupport.DEVICE_ID);
        extras.putString("ILD", "0");
        extras.putString("AUDIO", "1");
        extras.putString("baby_System_Volume", "5");
        BabyProDeviceSetActivity page = BabyProTestSupport.open(BabyProDeviceSetActivity.class, extras);

        ((CompoundButton) page.findViewById(R.id.switch_button_ild)).setChecked(true);

        BabyProTestSupport.cameraHolds(camera, answers, "LED", "1");
    }

    /** Daily moments switched on from the settings page reach the camera. */
    @Test
    public void dailyMomentsTurnOnInTheCamera() {
        camera("BABYPROTUTK000000C4");
        // The settings page hands the camera on under this event.
        EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
        Bundle extras = new Bundle();
        extras.putString("baby_Face", "0");
        extras.putString("baby_NIGHT_SNAP", "0");
        BabyProDailyMomentActivity page = BabyProTestSupport.open(BabyProDailyMomentActivity.class, extras);

        page.findViewById(R.id.switch_button_smile).performClick();

        BabyProTestSupport.cameraHolds(camera, answers, "FACE_SNAPSHOT", "1");
    }

    /** The fence page shows the drawn fence on the live picture. */
    @Test
    public void fenceIsShownOnTheLivePicture() {
        camera("BABYPROTUTK00000C6B");
        Bundle extras = new Bundle();
        extras.putString("FLAG_AROUT", "fence");
        extras.putString("baby_FENCE", "1");
        extras.putString("baby_dis_FENCE", "0");
        extras.putString("dev", "{}");
        BabyProFenceActivity page = BabyProTestSupport.open(BabyProFenceActivity.class, extras);

        page.findViewById(R.id.switch_button_monitor).performClick();

        BabyProTestSupport.cameraHolds(camera, answers, "DISPLAY_FENCE_AREA", "1");
    }

    /** The firmware page, offered a new version by the live page, has the camera upgrade to it. */
    @Test
    public void firmwareUpgradeIsSentToTheCamera() {
        camera("BABYPROTUTK000000C8");
        Bundle extras = new Bundle();
        extras.putString("deviceId", BabyProTestSupport.DEVICE_ID);
        extras.putString("VER", "120/122");
        extras.putString("BEAT", "1");
        extras.putString("baby_FIRMWARE", "1");
        BabyProFirmwareUpdateNewActivity page = BabyProTestSupport.open(BabyProFirmwareUpdateNewActivity.class, extras);

        page.findViewById(R.id.btn_update).performClick();

        BabyProTestSupport.cameraHolds(camera, answers, "UPGRADE_FIRMWARE", "122");
        // 90 s after the command the page asks the server how the upgrade went: the camera runs 122.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        TextView version = page.findViewById(R.id.tv_version_info);
        waitFor(() -> version.getText().toString().endsWith("V122"));
    }

    /** The push switch of the message settings is kept on the server and on the camera. */
    @Test
    public void messageSettingsKeepThePushSwitchOnTheServer() {
        camera("BABYPROTUTK00000C7P");
        EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
        BabyProMessageNotifyActivity page = BabyProTestSupport.open(BabyProMessageNotifyActivity.class, new Bundle());
        CompoundButton push = page.findViewById(R.id.switch_btn_share);
        String wanted = push.isChecked() ? "0" : "1";

        push.performClick();

        waitFor(() -> wanted.equals(camera.getDeviceModel()));
        assertEquals(wanted, deviceRow().get("pushSwitch"));
    }

    /** The baby's new nickname is saved on the server, and the page closes with it. */
    @Test
    public void babyNicknameIsSavedOnTheServer() {
        camera("BABYPROTUTK00000C7N");
        EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
        Bundle extras = new Bundle();
        extras.putString("deviceId", BabyProTestSupport.DEVICE_ID);
        BabyProInfoNickActivity page = BabyProTestSupport.open(BabyProInfoNickActivity.class, extras);
        ((TextView) page.findViewById(R.id.et_nick_name)).setText("Mimi");

        ((TitleLayout) page.findViewById(R.id.titleLayout)).getRightTextView().performClick();

        waitFor(page::isFinishing);
        assertEquals("Mimi", deviceRow().get("nickname"));
    }

    /** A pasted name holding both "$" and "&" keeps the rest, with the cursor at its end. */
    @Test
    public void babyNicknameDropsBothSymbolsOfAPastedName() {
        camera("BABYPROTUTK00000C7S");
        EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
        Bundle extras = new Bundle();
        extras.putString("deviceId", BabyProTestSupport.DEVICE_ID);
        BabyProInfoNickActivity page = BabyProTestSupport.open(BabyProInfoNickActivity.class, extras);
        TextView nick = page.findViewById(R.id.et_nick_name);

        nick.setText("Mi$mi&");

        assertEquals("Mimi", nick.getText().toString());
    }

    /** A birthday picked on the baby's info page while the server can't be reached gives way to the one shown before. */
    @Test
    public void babyBirthdayNotSavedIsPutBack() {
        camera("BABYPROTUTK00000C7B");
        EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
        Bundle extras = new Bundle();
        extras.putString("deviceId", BabyProTestSupport.DEVICE_ID);
        BabyProInfoActivity page = BabyProTestSupport.open(BabyProInfoActivity.class, extras);
        birthdayPickedOfflineIsPutBack(page);
    }

    /** The camera's answer to a beta application, still pending when the beta page opens, shows the application as sent. */
    @Test
    public void betaPageOpensOnAPendingApplyAnswer() {
        EventBus.getDefault().postSticky(new LabelHolder("{\"REQUEST_CMD\":\"BETA_REQUIRE\"}"));
        Bundle extras = new Bundle();
        extras.putString("deviceId", BabyProTestSupport.DEVICE_ID);
        extras.putString("alpha_version", "2.1.0");
        BabyProFirmwareUpdateAlphaInfoActivity page = BabyProTestSupport.open(BabyProFirmwareUpdateAlphaInfoActivity.class, extras);

        TextView apply = page.findViewById(R.id.getBtn);
        assertEquals(page.getString(R.string.apply_firmware_alpha_loading), apply.getText().toString());
        assertTrue(!apply.isEnabled());
    }

    /** The camera's row on the server, among the devices of the account it is bound to. */
    private Map<String, Object> deviceRow() {
        synchronized (VendorApiServer.shared().store) {
            return VendorApiServer.shared().store.usersByPhone.values().stream().flatMap(u -> u.devices.stream())
                    .filter(d -> camera.getIpAddress().equals(d.get("tutkId"))).findFirst().orElseThrow();
        }
    }

    /**
     * The day's events the camera reported, listed on the event page the message tab opens for
     * the tapped event, whose clip the camera plays.
     */
    @Test
    public void eventPageListsTheDaysEventsAndPlaysTheTappedOne() {
        camera("BABYPROTUTK000000C2");
        long cried = System.currentTimeMillis() / 1000;
        StandInDevice.of(camera.getIpAddress()).detect("BabyCrying", cried);
        String clip = "events/" + cried + "_crying.jpg";
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        vendorapi.Store store = VendorApiServer.shared().store;
        synchronized (store) {
            CameraEventRoutes.of(store).add(new CameraEventRoutes.Event("e1", BabyProTestSupport.DEVICE_ID, "BabyCrying", "crying.jpg", today + " 08:10:00"));
            CameraEventRoutes.of(store).add(new CameraEventRoutes.Event("e2", BabyProTestSupport.DEVICE_ID, "BabyCrying", clip, today + " 09:30:00"));
            CameraEventRoutes.of(store).add(new CameraEventRoutes.Event("e3", "OTHERCAM", "BabyCrying", "other.jpg", today + " 09:40:00"));
        }
        // The message tab shows the camera's picture before it opens the event's page.
        camera.TK_startShow(0, false, false, false);
        BabyProMessageDetailActivity page = openEventPage(today, clip);
        RecyclerView list = page.findViewById(R.id.messageRecyclerView);

        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertSame(page.findViewById(R.id.refreshLayout), list.getParent());
        BabyProMessageVideoPlayer player = page.findViewById(R.id.baby_pro_videoPlayer);
        waitFor(() -> player.getSeekBar().getProgress() > 0);
    }

    /** Opens the event page of today's events at the given clip, as the message tab does. */
    private static BabyProMessageDetailActivity openEventPage(String today, String clip) {
        Bundle extras = new Bundle();
        extras.putString("deviceId", BabyProTestSupport.DEVICE_ID);
        extras.putString("eventTypeFilter", "all");
        extras.putString("eventTime", today);
        extras.putString("eventName", clip);
        extras.putInt("pageNum", 1);
        return BabyProTestSupport.open(BabyProMessageDetailActivity.class, extras);
    }

    /** On the event page, all events picked and deleted, one of them named without an underscore: they go and the page closes. */
    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's screen, on which the list lays out its rows
    public void eventPageDeletesAllPickedEvents() {
        camera("BABYPROTUTK00000C2D");
        String clip = "events/1700000000_crying.jpg";
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        vendorapi.Store store = VendorApiServer.shared().store;
        synchronized (store) {
            CameraEventRoutes.of(store).removeIf(e -> e.deviceId.equals(BabyProTestSupport.DEVICE_ID)); // other tests' events
            CameraEventRoutes.of(store).add(new CameraEventRoutes.Event("d1", BabyProTestSupport.DEVICE_ID, "BabyCrying", "crying.jpg", today + " 08:10:00"));
            CameraEventRoutes.of(store).add(new CameraEventRoutes.Event("d2", BabyProTestSupport.DEVICE_ID, "BabyCrying", clip, today + " 09:30:00"));
        }
        BabyProMessageDetailActivity page = openEventPage(today, clip);
        RecyclerView list = page.findViewById(R.id.messageRecyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(0) != null);

        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        page.findViewById(R.id.msgAllTv).performClick();
        page.findViewById(R.id.msgDelete).performClick();

        waitFor(page::isFinishing);
    }

    /**
     * The camera's record file, read over RDT, lists today's recorded minutes and events on the
     * playback page; a tapped event plays the recording from there.
     */
    @Test
    public void playbackListsTheMinutesTheCameraRecordedAndPlaysAnEvent() {
        camera("BABYPROTUTK000000C3");
        long cried = System.currentTimeMillis() / 1000;
        StandInDevice.of(camera.getIpAddress()).detect("BabyCrying", cried);
        Bundle extras = new Bundle();
        extras.putInt("permissionStatus", 0);
        extras.putString("settings", "");
        extras.putString("deviceId", camera.getDeviceNickname());
        extras.putString("tutkId", camera.getIpAddress());
        extras.putString("password", camera.getServerName());
        BabyProPlayBackActivity page = BabyProTestSupport.open(BabyProPlayBackActivity.class, extras);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        waitFor(() -> page.dateList.contains(today));
        RecyclerView events = page.findViewById(R.id.swipeRecyclerView);
        waitFor(() -> events.getAdapter() != null && events.getAdapter().getItemCount() == 1);
        assertSame(page.findViewById(R.id.smartRefreshLayout), events.getParent());
        // The picture view gets its surface, as it does once shown on a phone.
        page.surfaceTextureListener.onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);

        clickRow(events, 0);

        waitFor(() -> page.playTimeMillis >= cried * 1000 + 1000);
    }

    /** On the camera's lullabies, "next" plays the next one; the sleep timer is set to 30 minutes. */
    @Test
    public void lullabyNextAndSleepTimerReachTheCamera() {
        camera("BABYPROTUTK000000C5");
        for (String state : new String[]{"CUR_ALBUM,Music", "CUR_PLAYID,0", "Music0,Twinkle", "Music1,Brahms", "CUR_MUSIC,Twinkle"}) {
            CameraCommands.sendCommand(camera, state);
        }
        Bundle extras = new Bundle();
        extras.putInt("permissionStatus", 0);
        extras.putString("deviceId", BabyProTestSupport.DEVICE_ID);
        extras.putStringArrayList("musicList", new ArrayList<>(Arrays.asList("Twinkle", "Brahms")));
        BabyProFMPlayDetailActivity page = BabyProTestSupport.open(BabyProFMPlayDetailActivity.class, extras);
        CameraCommands.sendCommand(camera, "GET_LULLABY_LIST");
        waitFor(() -> "Music".equals(page.album) && "0".equals(page.playId));

        page.findViewById(R.id.to_next_song).performClick();
        BabyProTestSupport.cameraHolds(camera, answers, "LULLABY_PLAY", "play,Brahms");

        BabyProFMTimerCloseActivity timer = BabyProTestSupport.open(BabyProFMTimerCloseActivity.class, new Bundle());
        clickRow(timer.findViewById(R.id.recyclerVie), 2);
        BabyProTestSupport.cameraHolds(camera, answers, "PLAYTIME", "30");
    }

    /**
     * A type-5 card opens the main page by its route, as Home does; the live tab shows the
     * camera's picture in place of the status card, and in full screen the pan arrow turns the
     * camera.
     */
    @Test
    public void liveTabShowsThePictureAndTurnsTheCamera() {
        camera("BABYPROTUTK000000C1");
        ObveRaFragment live = openLiveTab();
        View tab = live.getView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.monitor_top).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.cl_baby_state).getVisibility());

        tab.findViewById(R.id.full_screen).performClick();
        View left = tab.findViewById(R.id.landscapeControl).findViewById(R.id.controlLeft);
        long now = SystemClock.uptimeMillis();
        left.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        left.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 1, 1, 0));
        BabyProTestSupport.cameraHolds(camera, answers, "UYTKZ", "LEFT,138000000C1");
    }

    /** A snapshot on the live tab saves a picture of the video's size, and the tab says so. */
    @Test
    public void liveTabSnapshotSavesThePicture() {
        camera("BABYPROTUTK00000C1S");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ObveRaFragment live = openLiveTab();

        live.getView().findViewById(R.id.bt_picture).performClick();

        String saved = app.getString(R.string.toast_snapshot_ok);
        waitFor(() -> saved.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        Bitmap picture = BitmapFactory.decodeFile(live.snapshotPath);
        assertEquals(1280, picture.getWidth());
        assertEquals(720, picture.getHeight());
    }

    /**
     * Recording on the live tab: the timer counts the seconds, and stopping saves the clip of
     * the camera's frames into the album the media library reads for this camera.
     */
    @Test
    public void liveTabRecordsAClipIntoTheAlbum() {
        camera("BABYPROTUTK00000C1R");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's player reads no file: it is told the length of what it opens.
        ShadowMediaPlayer.setMediaInfoProvider(clip -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        View tab = openLiveTab().getView();
        View record = tab.findViewById(R.id.bt_videoRecord);
        TextView time = tab.findViewById(R.id.tv_record_time);

        record.performClick();
        waitFor(() -> "00:03".equals(time.getText().toString()) && record.isEnabled());
        record.performClick();

        waitFor(() -> !MediaFileDBUtils.queryByDevice(app, BabyProTestSupport.DEVICE_ID, 1, 300).isEmpty());
        File clip = new File(MediaFileDBUtils.queryByDevice(app, BabyProTestSupport.DEVICE_ID, 1, 300).get(0).getImgUrl());
        assertTrue(clip.length() > 0);
        MediaFileDBUtils.removeFile(clip.getAbsolutePath());
    }

    /** Recording on the live tab, stopped and started again at once from the full-screen record button, records again. */
    @Test
    public void liveTabRecordsAgainRightAfterStopping() {
        camera("BABYPROTUTK00000C1A");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ObveRaFragment live = openLiveTab();
        View record = live.getView().findViewById(R.id.btn_full_videoRecord);

        record.performClick();
        record.performClick();
        record.performClick();

        assertTrue(ObveRaFragment.isRecordingVideo(live));
        record.performClick();
    }

    /** The live tab's settings button opens the settings on the camera; the unit picked there reaches it. */
    @Test
    public void liveTabSettingsButtonOpensTheSettings() {
        camera("BABYPROTUTK00000C1U");
        ObveRaFragment live = openLiveTab();
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The tab counts the camera as ready once it has its first answer.
        waitFor(() -> !live.hostAddress.isEmpty());

        live.getView().findViewById(R.id.rl_setting).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BabyProSettingActivity.class.getName(), started.getComponent().getClassName());
        BabyProSettingActivity settings = BabyProTestSupport.open(BabyProSettingActivity.class, started.getExtras());
        settings.findViewById(R.id.rbtn_f).performClick();
        BabyProTestSupport.cameraHolds(camera, answers, "TEMPERATURE_UNIT", "1");
    }

    /** The main page opened without a camera finds a log left by another page when it stops; it uploads nothing and goes on. */
    @Test
    public void mainPageWithoutACameraStopsWithoutUploadingALog() throws Exception {
        // No live tab was opened before, so the page has no stored camera to rebuild.
        SPUtils.getInstance("BabyProFragment").remove("PRO_deviceId");
        Bundle extras = new Bundle();
        extras.putInt("permissionStatus", 0);
        BabyProMainActivity main = BabyProTestSupport.open(BabyProMainActivity.class, extras);
        File log = File.createTempFile("20240101000000", "_log.txt");
        LogcatHelper.getInstance().logPath = log.getPath();

        main.uploadLog("uid");

        assertTrue(log.delete());
    }

    /** On the live tab the open drawer, pushed up by its height, follows the finger and closes when let go. */
    @Test
    public void liveTabDrawerFollowsTheFingerShut() {
        camera("BABYPROTUTK00000C1D");
        VerticalDrawerControlLayout drawers = openLiveTab().drawerLayout;
        drawers.open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View drawer = drawers.getChildAt(1);
        // Pressed beside the control wheel, on the drawer itself.
        int y = drawer.getTop() + (drawer.findViewById(R.id.controlMenuView).getTop() + drawer.getHeight()) / 2;
        int end = y - drawer.getHeight();
        long now = SystemClock.uptimeMillis();
        drawers.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        // One move a frame, as a phone hands them on, each frame laying the drawer out anew.
        for (int at = y - 10; at > end; at -= 10) {
            drawers.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, at, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        drawers.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, end, 0));

        assertTrue(!drawers.isOpen());
    }

    /**
     * Opened from a push, the alerts tab has no camera yet: its playback button says the camera is
     * offline, and the event page's word after a delete, which carries no camera, leaves it open.
     */
    @Test
    public void pushAlertsTabWithoutACameraSaysThePlaybackIsOffline() {
        Bundle extras = new Bundle();
        extras.putInt("permissionStatus", 0);
        extras.putString("settings", "");
        extras.putBoolean("isFromMsgPush", true);
        BabyProMainActivity main = BabyProTestSupport.open(BabyProMainActivity.class, extras);

        main.messageFragment.getView().findViewById(R.id.reviewTxt).performClick();
        String offline = main.getString(R.string.baby_offline);
        waitFor(() -> offline.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        EventBus.getDefault().postSticky(new KeyValueMarked("camera", null, false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.messageFragment.isAdded());
    }

    /** The main page opened by its route, as a type-5 card on Home does; its live tab once the picture shows. */
    private ObveRaFragment openLiveTab() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        bundle.putString("deviceId", BabyProTestSupport.DEVICE_ID);
        bundle.putString("settings", "");
        bundle.putInt("permissionStatus", 0);
        bundle.putInt("babyVoicePermission", 0);
        Application app = RuntimeEnvironment.getApplication();
        ARouter.getInstance().build("/baby_pro/BabyProMainActivity").with(bundle).navigation(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BabyProMainActivity.class.getName(), started.getComponent().getClassName());

        BabyProMainActivity main = BabyProTestSupport.open(BabyProMainActivity.class, started.getExtras());
        ObveRaFragment live = (ObveRaFragment) main.deviceFragment;
        waitFor(() -> live.frameReceived);
        return live;
    }
}
