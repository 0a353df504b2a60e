/*
 * Covers the smart frame in three tests against the vendor server and simulated Bluetooth. The
 * first walks the whole pairing. A type-202 PairingDevice is put in pairing mode and the guide's
 * scan row is tapped. The Wi-Fi and rename pages are filled in, and the binding page is left to
 * run until the app starts Home. The server must then hold the bound device with its type and
 * name, and the frame's record must hold the device's Bluetooth address. The other two tests put a
 * bound frame and its reported attributes straight into the store and check Home's frame card. One
 * follows the card to the frame's main page and waits for a command over a GATT link to a
 * SmartFrameDevice. The other checks the text shown for an empty battery value.
 */
package com.bridarex.cn.aiothd.activity;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.util.SpUtils;
import com.bridarex.cn.aiothd.AppTestSupport;
import com.bridarex.cn.aiothd.DeviceRadio;
import com.bridarex.cn.aiothd.R;
import com.bridarex.device.activity.BlueBindingActivity;
import com.bridarex.smart_frame.activity.SmartFrameConnectGuideActivity;
import com.bridarex.smart_frame.activity.SmartFrameMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import pairing.PairingDevice;
import smartframe.SmartFrameDevice;
import vendorapi.SmartFrameRoutes;
import vendorapi.Store;
import vendorapi.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class SmartFramePairingTest {

    /**
     * Makes page starts route inside this app and grants scan, connect, admin, advertise and both
     * location permissions, so the Bluetooth pages meet no permission prompt.
     */
    private static Application phoneWithBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.routeInThisApp();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return app;
    }

    /**
     * The frame's guide (as Add device opens it) finds the frame whose pairing button was pressed;
     * the Wi-Fi and naming pages lead to the binding page (type 202), which hands the frame the
     * Wi-Fi and a bind key over Bluetooth; the frame binds itself to the account, reports its
     * Bluetooth address to the server, and the page ends on Home.
     */
    @Test
    public void theFramePairsThroughItsGuideAndTheBindingPage() {
        Store.User user = signedIn("13800000280", "abc12345");
        Application app = phoneWithBluetooth();
        // Type 202 is the frame's device type, which the bound record is later checked against.
        PairingDevice frame = new PairingDevice(202);
        // Only this device is expected in the scan, hence the wait below for exactly one row.
        DeviceRadio.pairingButtonPressed(frame);

        // The extras copy how Add device opens the guide; FLAG_AROUT selects the smart frame flow.
        Intent opened = new Intent(app, SmartFrameConnectGuideActivity.class)
                .putExtra("smallImg", "smallImg").putExtra("FLAG_AROUT", "FLAG_SMART_FRAME");
        ActivityController<SmartFrameConnectGuideActivity> guide =
                Robolectric.buildActivity(SmartFrameConnectGuideActivity.class, opened).setup().visible();
        RecyclerView found = guide.get().findViewById(R.id.wifiRecyclerView);
        waitFor(() -> found.getAdapter().getItemCount() == 1);
        AppTestSupport.clickRow(found, 0);
        // The wait lasts until the guide has started the next page after the tapped row.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity wifi = AppTestSupport.nextPage(guide.get(), ConfigWifiNewActivity.class);
        // The guide is paused and stopped, as a page behind later ones would be, and destroyed
        // only at the test's end.
        guide.pause().stop();
        ((EditText) wifi.findViewById(R.id.et_wifi_account)).setText("HomeNet");
        ((EditText) wifi.findViewById(R.id.et_wifi_pwd)).setText("pass1234");
        wifi.findViewById(R.id.tv_next_step).performClick();
        Activity rename = AppTestSupport.nextPage(wifi, DeviceRenameNewActivity.class);
        ((EditText) rename.findViewById(R.id.et_device_name)).setText("Hall frame");
        rename.findViewById(R.id.saveBtn).performClick();

        // The binding page is left running, and its start of another page marks the binding as
        // finished.
        AppTestSupport.nextPage(rename, BlueBindingActivity.class);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The user's record for the device id must exist on the server and carry the type and the
        // name typed on the rename page.
        Map<String, Object> bound = BabyProPairingTest.boundDevice(user, frame.deviceId);
        assertEquals(202, bound.get("deviceType"));
        assertEquals("Hall frame", bound.get("deviceName"));
        // The frame's attributes are read under the store lock, since the server's threads write
        // them.
        synchronized (VendorApiServer.shared().store) {
            assertEquals(frame.address, SmartFrameRoutes.of(VendorApiServer.shared().store).get(frame.deviceId)
                    .attributes.get("bt_mac").getAsString());
        }
        // This takes the pending start off the queue and checks that it is Home.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        guide.destroy();
    }

    /**
     * Home's "Smart frame" tab shows the account's frame with the battery it last reported; its
     * card opens the frame's main page, which links over Bluetooth to the address of that report
     * (the frame's id holds none).
     */
    @Test
    public void homesFrameTabOpensTheFramesMainPage() {
        Store.User user = signedIn("13800000281", "abc12345");
        Application app = phoneWithBluetooth();
        // The device id below holds no address, so the page can only learn this address from the
        // frame's state, which is copied into the server record.
        String address = "02:5F:00:00:02:CA";
        SmartFrameDevice frame = new SmartFrameDevice(address);
        // A battery of "60" is expected to show as "60%" on the card.
        frame.state.addProperty("battery", "60");
        Store store = VendorApiServer.shared().store;
        synchronized (store) {
            // Map.of gives an immutable map, so it is copied into a HashMap that later code can
            // change.
            user.devices.add(new HashMap<>(Map.of("deviceId", "SF-HALL", "deviceType", 202, "deviceName", "Hall frame",
                    "productId", "5d9da380dabb2026051242", "sceneName", "", "deviceState", "on")));
            // deepCopy keeps the stored attributes apart from frame.state, so later changes to the
            // device's state do not alter the server's record.
            SmartFrameRoutes.of(store).computeIfAbsent("SF-HALL", id -> new SmartFrameRoutes.Frame()).attributes = frame.state.deepCopy();
        }
        BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // When the app opens GATT to this address, the frame's service is added and the app's
        // callback is wrapped, so the frame receives what the app writes and can answer.
        shadowOf(bluetooth.getAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(frame.service());
            shadowOf(gatt).setGattCallback(frame.attach(gatt, shadowOf(gatt).getGattCallback()));
        });
        // Setting show_privacy to false skips the consent dialog, as agreeing on the splash screen
        // does.
        SpUtils.put(app, "show_privacy", false);

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The card text reaching "60%" shows that the server's battery report made it onto the
        // card, not just that the card exists.
        waitFor(() -> {
            RecyclerView cards = screen.get().findViewById(R.id.PartsRecycleView);
            return cards != null && cards.getChildCount() == 1
                    && "60%".equals(((TextView) cards.getChildAt(0).findViewById(R.id.deviceStatueTv)).getText().toString());
        });
        RecyclerView cards = screen.get().findViewById(R.id.PartsRecycleView);
        assertEquals("Hall frame", ((TextView) cards.getChildAt(0).findViewById(R.id.deviceInfoView)).getText().toString());
        cards.getChildAt(0).performClick();
        // The card's start is recorded on the MainActivity, so it is read from that activity's
        // shadow.
        Intent opened = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(SmartFrameMainActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<SmartFrameMainActivity> main = Robolectric.buildActivity(SmartFrameMainActivity.class, opened).setup();
        // The main page counts as linked once the frame has received a command whose cmd field is
        // APPS_SYS.
        waitFor(() -> frame.commands.stream().anyMatch(command -> "APPS_SYS".equals(command.get("cmd").getAsString())));
        // The main page is torn down before Home, in the reverse order of opening.
        main.pause().stop().destroy();
        screen.pause().stop().destroy();
    }

    /**
     * A frame that reports an empty battery value shows on Home's "Smart frame" tab with the
     * low-battery text, as a missing level does.
     */
    @Test
    public void homesFrameTabShowsAnEmptyBatteryAsLow() {
        Store.User user = signedIn("13800000282", "abc12345");
        Application app = phoneWithBluetooth();
        SmartFrameDevice frame = new SmartFrameDevice("02:5F:00:00:02:CB");
        // An empty string is stored instead of leaving the battery out, to test that case.
        frame.state.addProperty("battery", "");
        Store store = VendorApiServer.shared().store;
        synchronized (store) {
            user.devices.add(new HashMap<>(Map.of("deviceId", "SF-DEN", "deviceType", 202, "deviceName", "Den frame",
                    "productId", "5d9da380dabb2026051242", "sceneName", "", "deviceState", "on")));
            SmartFrameRoutes.of(store).computeIfAbsent("SF-DEN", id -> new SmartFrameRoutes.Frame()).attributes = frame.state.deepCopy();
        }
        // No GATT interceptor is set up, because only Home's card is opened and no page connects
        // to the frame.
        SpUtils.put(app, "show_privacy", false);

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // The one card must show the escaped text given here and not a percentage, so an empty
        // value may not be read as a number.
        waitFor(() -> {
            RecyclerView cards = screen.get().findViewById(R.id.PartsRecycleView);
            return cards != null && cards.getChildCount() == 1
                    && "\u7535\u91cf\u4f4e".equals(((TextView) cards.getChildAt(0).findViewById(R.id.deviceStatueTv)).getText().toString());
        });
        screen.pause().stop().destroy();
    }
}
