/*
 * Pairs a babyprotencent camera over Bluetooth, from the scan page to home, and checks the bind on
 * the server and the card on home with BabyProPairingTest's helpers. DeviceRadio is told the
 * camera's pairing button was pressed before the scan starts, so the scan is expected to list
 * exactly that one camera. Each later page is built from the intent its predecessor started.
 */
package com.bridarex.cn.aiothd.activity;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.babyprotencent.activity.BabyProTencentBlueScanActivity;
import com.bridarex.babyprotencent.activity.BabyProTencentConfigWifiActivity;
import com.bridarex.cn.aiothd.AppTestSupport;
import com.bridarex.cn.aiothd.DeviceRadio;
import com.bridarex.cn.aiothd.R;
import com.bridarex.device.activity.BlueBindingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import pairing.PairingDevice;
import vendorapi.Store;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPairingTest {

    /**
     * babyprotencent (type 32): the scan finds the camera whose pairing button was pressed,
     * the Wi-Fi and naming pages lead to the binding page, which hands the camera the Wi-Fi and a
     * bind key over Bluetooth; the camera joins, binds itself to the account and the page ends on
     * Home, whose list shows it under the name given.
     */
    @Test
    public void bluetoothPairingEndsWithTheCameraOnHome() {
        Store.User user = signedIn("13800000050", "abc12345");
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.routeInThisApp();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The PairingDevice is made with type 32, the type the bound row must show.
        PairingDevice camera = new PairingDevice(32);
        // The button press comes before the scan page is built, so the camera can already be found
        // when the scan runs.
        DeviceRadio.pairingButtonPressed(camera);

        ActivityController<BabyProTencentBlueScanActivity> scan =
                Robolectric.buildActivity(BabyProTencentBlueScanActivity.class).setup().visible();
        RecyclerView found = scan.get().findViewById(R.id.wifiRecyclerView);
        waitFor(() -> found.getAdapter().getItemCount() == 1);
        AppTestSupport.clickRow(found, 0);
        // The row tap does not start the Wi-Fi page at once, so the test waits for a started
        // intent before nextPage takes it.
        waitFor(() -> shadowOf(scan.get()).peekNextStartedActivity() != null);
        Activity wifi = AppTestSupport.nextPage(scan.get(), BabyProTencentConfigWifiActivity.class);
        // The scan page is paused and stopped while the later pages run, and is destroyed only at
        // the end of the test.
        scan.pause().stop();
        ((EditText) wifi.findViewById(R.id.et_wifi_account)).setText("HomeNet");
        ((EditText) wifi.findViewById(R.id.et_wifi_pwd)).setText("pass1234");
        wifi.findViewById(R.id.tv_next_step).performClick();
        Activity rename = AppTestSupport.nextPage(wifi, DeviceRenameNewActivity.class);
        ((EditText) rename.findViewById(R.id.et_device_name)).setText("Crib cam");
        rename.findViewById(R.id.saveBtn).performClick();

        AppTestSupport.nextPage(rename, BlueBindingActivity.class);
        // The binding page starts home through the application, and only after the camera has
        // bound. The wait therefore watches the application's started activities, and the device
        // row is looked up only after it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Map<String, Object> bound = BabyProPairingTest.boundDevice(user, camera.deviceId);
        assertEquals(32, bound.get("deviceType"));
        // Home is taken from the application, not from the binding page, because that is where it
        // was started.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        BabyProPairingTest.homeListsTheCamera(home, "Crib cam");
        scan.destroy();
    }
}
