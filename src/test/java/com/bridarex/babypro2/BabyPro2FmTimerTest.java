package com.bridarex.babypro2;

import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.babypro2.activity.BabyPro2FMTimerCloseActivity;
import com.bridarex.babypro2.activity.BabyPro2MainActivity;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.cn.aiothd.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import baby.monitor.ObveRaFragment;
import config.TutkConfig;

@RunWith(RobolectricTestRunner.class)
public class BabyPro2FmTimerTest {

    /** C5: once the live tab has linked the camera, the FM timer's 30-minute row sets the camera to stop playing after 30 minutes. */
    @Test
    public void timerRowSetsTheCamerasPlayTime() {
        System.setProperty("libimagedecrypt.tencentKey", "stand-in-app-key,stand-in-app-secret");
        String tutkId = "BABYPRO2TUTK0000T1";
        AppTestSupport.signedIn("13800000903", "pwd12345");
        Application app = RuntimeEnvironment.getApplication();
        SpUtils.put(app, "registTutk", true);
        MyCamera camera = new MyCamera.CameraBuilder().withUid("Nursery").withDeviceNickname("BABYPRO20003")
                .withIpAddress(tutkId).withServerAddress(TutkConfig.account)
                .withServerName(ScreenUtils.generatePassword("BABYPRO20003", tutkId)).withOnlineStatus(9)
                .withDeviceSerial("Nursery").withEncryptionKey("0").withVideoWidth(1).build();
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        BabyPro2Application.setBasisInfo(null);
        ActivityController<BabyPro2MainActivity> main = Robolectric.buildActivity(BabyPro2MainActivity.class,
                new Intent(app, BabyPro2MainActivity.class).putExtras(bundle)).setup();
        ObveRaFragment live = (ObveRaFragment) main.get().deviceFragment;
        live.videoMonitor.surfaceListener.onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 1280, 720);
        waitFor(() -> BabyPro2Application.getBasisInfo() != null);

        ActivityController<BabyPro2FMTimerCloseActivity> timer = Robolectric.buildActivity(BabyPro2FMTimerCloseActivity.class).setup();
        AppTestSupport.clickRow(timer.get().findViewById(R.id.recyclerVie), 2);
        waitFor(() -> "30".equals(BabyPro2Application.getBasisInfo().getPLAYTIME()));
        timer.pause().stop().destroy();
        main.pause().stop().destroy();
    }
}
