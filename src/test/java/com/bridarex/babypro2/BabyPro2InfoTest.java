package com.bridarex.babypro2;

import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.babypro2.activity.BabyPro2InfoActivity;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.cn.aiothd.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import vendorapi.Store;

@RunWith(RobolectricTestRunner.class)
public class BabyPro2InfoTest {

    /** The baby's birthday picked on the camera's baby-info page is kept on the server and on the camera. */
    @Test
    public void birthdayPickedIsSavedForTheCamera() {
        Store.User user = AppTestSupport.signedIn("13800000902", "pwd12345");
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("deviceId", "BABYPRO20002");
        device.put("deviceName", "Crib");
        device.put("deviceType", 9);
        synchronized (AppTestSupport.store()) {
            user.devices.add(device);
        }
        MyCamera camera = new MyCamera.CameraBuilder().withDeviceNickname("BABYPRO20002").withDeviceSerial("Crib")
                .withOnlineStatus(9).build();
        BabyPro2Application.setCamera(null, camera);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BabyPro2InfoActivity.class).putExtra("deviceId", "BABYPRO20002");
        Activity page = Robolectric.buildActivity(BabyPro2InfoActivity.class, open).setup().get();

        page.findViewById(R.id.rl_baby_birthday).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogSureTv).performClick();
        String birthday = ((TextView) page.findViewById(R.id.tv_birthday_show)).getText().toString();
        waitFor(() -> birthday.equals(camera.getExtraInfo()));
        synchronized (AppTestSupport.store()) {
            assertEquals(birthday, device.get("dateBirth"));
        }
    }
}
