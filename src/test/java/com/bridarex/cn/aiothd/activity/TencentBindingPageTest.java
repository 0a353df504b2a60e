/*
 * Pairs a type-33 camera through its module's pages. Page starts are routed inside the app, the
 * Bluetooth and location permissions are granted, and the camera is put in pairing mode. The scan
 * page is shown and its single found row is tapped. The binding page is then built directly with
 * the Wi-Fi name, password and device name as extras. Once the app starts another page, the server
 * must hold the bound device with type 33, and the page started must be Home.
 */
package com.bridarex.cn.aiothd.activity;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baby3.activity.Baby3BindingActivity;
import com.bridarex.baby3.activity.Baby3BlueScanActivity;
import com.bridarex.cn.aiothd.AppTestSupport;
import com.bridarex.cn.aiothd.DeviceRadio;
import com.bridarex.cn.aiothd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pairing.PairingDevice;
import vendorapi.Store;

@RunWith(RobolectricTestRunner.class)
public class TencentBindingPageTest {

    /**
     * baby3 (type 33): once the scan has picked the camera whose pairing button was pressed, the
     * module's binding page (opened with the Wi-Fi and name, as the start command opens it) hands
     * the camera the Wi-Fi and a bind key over Bluetooth; the camera binds itself to the account
     * and the page ends on Home.
     */
    @Test
    public void bindingPageBindsTheCameraItsScanFound() {
        Store.User user = signedIn("13800000305", "abc12345");
        Application app = RuntimeEnvironment.getApplication();
        // Page starts go to the application, where the later waits read them.
        AppTestSupport.routeInThisApp();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Type 33 is the device type that the bound record is later checked against.
        PairingDevice camera = new PairingDevice(33);
        DeviceRadio.pairingButtonPressed(camera);
        // visible() attaches the window so the scan list lays out rows that can be tapped.
        ActivityController<Baby3BlueScanActivity> scan = Robolectric.buildActivity(Baby3BlueScanActivity.class).setup().visible();
        RecyclerView found = scan.get().findViewById(R.id.wifiRecyclerView);
        // The scan is expected to find only the pressed camera, so exactly one row.
        waitFor(() -> found.getAdapter().getItemCount() == 1);
        AppTestSupport.clickRow(found, 0);
        // The scan page is paused and stopped but kept until the end, as a page would be with the
        // binding page opened over it.
        scan.pause().stop();

        Intent binding = new Intent(app, Baby3BindingActivity.class).putExtra("wifiName", "HomeNet")
                .putExtra("wifiPassword", "pass1234").putExtra("deviceName", "Nursery cam");
        ActivityController<Baby3BindingActivity> page = Robolectric.buildActivity(Baby3BindingActivity.class, binding).setup();
        // The binding page's start of another page marks the binding as finished.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(33, BabyProPairingTest.boundDevice(user, camera.deviceId).get("deviceType"));
        // This takes that start off the queue and checks that it is Home.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The binding page is destroyed before the scan page, in the reverse order of opening.
        page.pause().stop().destroy();
        scan.destroy();
    }
}
