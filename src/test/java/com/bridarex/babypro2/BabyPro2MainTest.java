package com.bridarex.babypro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.DalleNex.IOTC.MyCamera;
import com.alibaba.android.arouter.launcher.ARouter;
import com.bridarex.babypro2.activity.BabyPro2MainActivity;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.babypro2.bean.Baby2BasisInfoBean;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.cn.aiothd.AppTestSupport;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.reminder.KeyValueMarked;
import baby.monitor.ObveRaFragment;
import config.TutkConfig;

/**
 * babypro2 (type 9) on the TUTK stand-in: the home card's route opens the main page with its live
 * tab; the bottom bar switches to the message tab.
 */
@RunWith(RobolectricTestRunner.class)
public class BabyPro2MainTest {

    private ActivityController<BabyPro2MainActivity> page;

    @After
    public void tearDown() {
        if (page != null) {
            page.pause().stop().destroy();
        }
    }

    /** The card opens the main page by its route with the live tab, which shows the camera's picture; the alerts tab shows the message tab. */
    @Test
    public void cardRouteOpensTheLiveTabAndTheAlertsTab() {
        // The live tab's music box shares the Tencent link, which needs the app's key pair.
        System.setProperty("libimagedecrypt.tencentKey", "stand-in-app-key,stand-in-app-secret");
        String tutkId = "BABYPRO2TUTK0000C1";
        AppTestSupport.signedIn("13800000901", "pwd12345");
        Application app = RuntimeEnvironment.getApplication();
        SpUtils.put(app, "registTutk", true);
        // Built as the home screen builds a type-9 camera from its device row.
        MyCamera camera = new MyCamera.CameraBuilder()
                .withUid("Nursery")
                .withDeviceNickname("BABYPRO20001")
                .withIpAddress(tutkId)
                .withServerAddress(TutkConfig.account)
                .withServerName(ScreenUtils.generatePassword("BABYPRO20001", tutkId))
                .withOnlineStatus(9)
                .withDeviceSerial("Nursery")
                .withEncryptionKey("0")
                .withVideoWidth(1)
                .build();
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        bundle.putInt("permissionStatus", 0);
        bundle.putInt("babyVoicePermission", 0);
        bundle.putString("settings", "");
        ARouter.getInstance().build("/baby22/BabyPro2MainActivity").with(bundle).navigation(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BabyPro2MainActivity.class.getName(), started.getComponent().getClassName());

        BabyPro2Application.setBasisInfo(null);
        page = Robolectric.buildActivity(BabyPro2MainActivity.class, started);
        BabyPro2MainActivity main = page.setup().get();

        assertTrue(main.deviceFragment instanceof ObveRaFragment);
        assertTrue(main.deviceFragment.isAdded() && main.deviceFragment.getView() != null);
        assertEquals(camera.getDeviceId(), BabyPro2Application.getCamera().getDeviceId());
        // Online (videoWidth 1), the tab links the camera: the frames' climate readout shows and
        // the camera answers the info request sealed with its TUTK id.
        ObveRaFragment live = (ObveRaFragment) main.deviceFragment;
        // The picture view gets its surface, as it does once shown on a phone.
        live.videoMonitor.surfaceListener.onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 1280, 720);
        // The room's 24.5 degrees come in the frames; the camera's info names its AI mode (sleep).
        AppTestSupport.waitFor(() -> "24.5\u2103".equals(live.temperatureText.getText().toString())
                && BabyPro2Application.getBasisInfo() != null && live.modeTitleText.getText().toString().endsWith("\u7761\u7720"));

        // The alerts tab opens the message tab in the same container.
        main.bottomRadioGroup.check(R.id.main_rb_alert);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.messageFragment instanceof app.galrara.ui.BabyPro2MessageFragment);
        assertTrue(main.messageFragment.isAdded() && main.deviceFragment.isHidden());
    }

    /** Opened from a push, the alerts tab has no link to the camera yet: with the camera's info at hand, its playback button asks to wait for the connection. */
    @Test
    public void pushAlertsTabPlaybackWaitsForTheConnection() {
        BabyPro2MainActivity main = openFromAPush("13800000903");
        BabyPro2Application.setBasisInfo(null);
        BabyPro2Application.setBasisInfo(new Baby2BasisInfoBean());

        main.messageFragment.getView().findViewById(R.id.reviewTxt).performClick();

        String connecting = main.getString(R.string.camera_connet);
        AppTestSupport.waitFor(() -> connecting.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        BabyPro2Application.setBasisInfo(null);
    }

    /** Opened from a push, the alerts tab has no camera yet; the event page's word after a delete, which carries no camera, leaves it open. */
    @Test
    public void pushAlertsTabOutlivesAnEventDeletedWithoutACamera() {
        BabyPro2MainActivity main = openFromAPush("13800000902");
        assertTrue(main.messageFragment instanceof app.galrara.ui.BabyPro2MessageFragment);

        EventBus.getDefault().postSticky(new KeyValueMarked("camera", null, false));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(main.messageFragment.isAdded());
    }

    /** Opens the main page as a push does, for a newly signed-in account. */
    private BabyPro2MainActivity openFromAPush(String phone) {
        AppTestSupport.signedIn(phone, "pwd12345");
        Bundle bundle = new Bundle();
        bundle.putInt("permissionStatus", 0);
        bundle.putString("settings", "");
        bundle.putBoolean("isFromMsgPush", true);
        page = Robolectric.buildActivity(BabyPro2MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BabyPro2MainActivity.class).putExtras(bundle));
        return page.setup().get();
    }
}
