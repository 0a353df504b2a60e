/*
 * Exercises the babypro2 camera's info and settings pages under Robolectric. Each test first hands
 * BabyPro2Application a camera, and where needed basis info, and only then builds the page. Tests
 * that need a link pass a StreamClient and then play the camera's side by calling every registered
 * CameraDataCallback directly; the others pass null. Work that finishes after a click is awaited
 * with AppTestSupport.waitFor, and work posted to the main thread is run by idling the main
 * looper.
 */
package com.bridarex.babypro2;

import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.babypro2.activity.BabyPro2CameraInfoActivity;
import com.bridarex.babypro2.activity.BabyPro2DeviceSetPictureActivity;
import com.bridarex.babypro2.activity.BabyPro2InfoActivity;
import com.bridarex.babypro2.activity.BabyPro2SettingActivity;
import com.bridarex.babypro2.activity.BabyPro2SettingSleepActivity;
import com.bridarex.babypro2.activity.BabyPro2SettingWrongSittingActivity;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.cn.aiothd.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.camera.stream.CameraDataCallback;
import app.camera.stream.StreamClient;
import vendorapi.Store;

@RunWith(RobolectricTestRunner.class)
public class BabyPro2InfoTest {

    /** The baby's birthday picked on the camera's baby-info page is kept on the server and on the camera. */
    @Test
    public void birthdayPickedIsSavedForTheCamera() {
        // The device row added next goes into this user's list and is keyed by the same deviceId
        // that the intent carries.
        Store.User user = AppTestSupport.signedIn("13800000902", "pwd12345");
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("deviceId", "BABYPRO20002");
        device.put("deviceName", "Crib");
        device.put("deviceType", 9);
        // The shared store is changed while holding its monitor, and the final read takes the same
        // lock, so both are ordered with any other holder of that lock.
        synchronized (AppTestSupport.store()) {
            user.devices.add(device);
        }
        // The camera takes the device row's id as its nickname and the row's name as its serial.
        // Its extra info is where the saved birthday is expected to land.
        MyCamera camera = new MyCamera.CameraBuilder().withDeviceNickname("BABYPRO20002").withDeviceSerial("Crib")
                .withOnlineStatus(9).build();
        BabyPro2Application.setCamera(null, camera);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BabyPro2InfoActivity.class).putExtra("deviceId", "BABYPRO20002");
        // setup() runs create, start and resume, so the page's views exist before the clicks.
        Activity page = Robolectric.buildActivity(BabyPro2InfoActivity.class, open).setup().get();

        page.findViewById(R.id.rl_baby_birthday).performClick();
        // Confirming the latest dialog without touching it accepts whatever date the picker opened
        // on. The test therefore compares the shown text rather than a fixed date.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogSureTv).performClick();
        String birthday = ((TextView) page.findViewById(R.id.tv_birthday_show)).getText().toString();
        // The save completes after the click returns, so the test polls until the camera's extra
        // info equals the shown birthday before checking the stored copy.
        waitFor(() -> birthday.equals(camera.getExtraInfo()));
        synchronized (AppTestSupport.store()) {
            // device is the same map object that was put in the user's list, so a write of
            // "dateBirth" to that row is visible here.
            assertEquals(birthday, device.get("dateBirth"));
        }
    }

    /** A birthday picked while the server can't be reached gives way to the one shown before. */
    @Test
    public void birthdayNotSavedIsPutBack() {
        AppTestSupport.signedIn("13800000905", "pwd12345");
        BabyPro2Application.setCamera(null, new MyCamera.CameraBuilder().withDeviceNickname("BABYPRO20005").withOnlineStatus(9).build());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BabyPro2InfoActivity.class).putExtra("deviceId", "BABYPRO20005");
        Activity page = Robolectric.buildActivity(BabyPro2InfoActivity.class, open).setup().get();
        // The shared helper makes the pick and checks that the earlier birthday comes back. Only
        // the account and a camera with no device row are set up here.
        AppTestSupport.birthdayPickedOfflineIsPutBack(page);
    }

    /** The camera's info page, opened while no link to the camera is up, shows what the camera last told. */
    @Test
    public void cameraInfoOpensWithoutALink() {
        Baby2BasisInfoBean info = new Baby2BasisInfoBean();
        info.setIP_ADDR("192.168.1.20");
        // Clearing before setting drops any info an earlier test left in the application's static
        // state.
        BabyPro2Application.setBasisInfo(null);
        BabyPro2Application.setBasisInfo(info);
        BabyPro2Application.setCamera(null, new MyCamera.CameraBuilder().withDeviceNickname("BABYPRO20003").withOnlineStatus(9).build());

        // The page is built with no intent extras; the IP it shows can only come from the basis
        // info set above.
        Activity page = Robolectric.buildActivity(BabyPro2CameraInfoActivity.class).setup().get();

        assertEquals("192.168.1.20", ((TextView) page.findViewById(R.id.cameraIp)).getText().toString());
    }

    /** The fence row of the sleep settings, tapped before the camera's first answer, leaves the page hearing that answer. */
    @Test
    public void sleepSettingsHearTheCameraAfterAnEarlyFenceTap() {
        // The link has no connection behind it. The test plays the camera itself by calling the
        // listeners that the page registers on it.
        StreamClient link = new StreamClient();
        BabyPro2Application.setCamera(link, new MyCamera.CameraBuilder().withDeviceNickname("BABYPRO20004").withOnlineStatus(9).build());
        // Null basis info means the camera has not answered yet when the fence row is tapped.
        BabyPro2Application.setBasisInfo(null);
        Activity page = Robolectric.buildActivity(BabyPro2SettingSleepActivity.class).setup().get();

        page.findViewById(R.id.rl_fence).performClick();
        // Iterating a copy keeps the loop valid if a listener removes or adds itself while
        // handling the reply.
        for (CameraDataCallback listener : new ArrayList<>(link.getStatusListeners())) {
            listener.receiveIOCtrlData(link, 0, 801, "{\"REQUEST_CMD\":\"GetAIMode\",\"FENCE\":\"1\"}".getBytes(StandardCharsets.UTF_8));
        }
        // Runs the UI work that the reply posted to the main thread before the row is read.
        shadowOf(Looper.getMainLooper()).idle();

        // FENCE "1" in the reply is expected to show as the baby_have_setting text.
        assertEquals(page.getString(R.string.baby_have_setting), ((TextView) page.findViewById(R.id.tv_fence)).getText().toString());
    }

    /** The picture settings page, once closed, no longer hears the camera's link. */
    @Test
    public void pictureSettingsLeaveTheLinkWhenClosed() {
        StreamClient link = new StreamClient();
        BabyPro2Application.setCamera(link, new MyCamera.CameraBuilder().withDeviceNickname("BABYPRO20005").withOnlineStatus(9).build());
        // Drives the page through its whole lifecycle to destroy. Every listener it added to the
        // link must be gone afterwards.
        Robolectric.buildActivity(BabyPro2DeviceSetPictureActivity.class).setup().pause().stop().destroy();

        assertTrue(link.getStatusListeners().isEmpty());
    }

    /** The camera's settings page, recreated as a turned phone does, still hands the camera's name back. */
    @Test
    public void settingsPageSurvivesRecreation() {
        BabyPro2Application.setCamera(null, new MyCamera.CameraBuilder().withDeviceNickname("BABYPRO20006").withOnlineStatus(9).build());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BabyPro2SettingActivity.class)
                .putExtra("deviceId", "BABYPRO20006").putExtra("deviceName", "Crib");
        // recreate() replaces the activity with a new instance, so page.get() below returns the
        // recreated page, which must still hold the intent's deviceName.
        ActivityController<BabyPro2SettingActivity> page = Robolectric.buildActivity(BabyPro2SettingActivity.class, open).setup().recreate();

        page.get().onBackPressed();

        // The back press is expected to set a result that carries the name from the intent.
        assertEquals("Crib", shadowOf(page.get()).getResultIntent().getStringExtra("deviceName"));
    }

    /** The wrong-sitting settings page, told that the camera's link is up, is not left under a loading dialog. */
    @Test
    public void wrongSittingPageIsNotBlockedByTheLink() {
        StreamClient link = new StreamClient();
        BabyPro2Application.setCamera(link, new MyCamera.CameraBuilder().withDeviceNickname("BABYPRO20007").withOnlineStatus(9).build());
        Robolectric.buildActivity(BabyPro2SettingWrongSittingActivity.class).setup();

        for (CameraDataCallback listener : new ArrayList<>(link.getStatusListeners())) {
            // Every listener the page registered is told the session state that this test uses for
            // a link that is up.
            listener.receiveSessionInfo(link, 2);
        }

        // This passes when no dialog was ever shown, and also when the latest dialog has been
        // dismissed.
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown == null || !shown.isShowing());
    }
}
