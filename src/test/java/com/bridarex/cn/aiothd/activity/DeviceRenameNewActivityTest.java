/*
 * Runs the rename page end to end against the in-process vendor server. A type-5 camera is added
 * to a signed-in user's device list, and the settings route starts the rename page. The test then
 * picks a room, types a name and saves. The intent the route starts is captured from a bare host
 * activity and replayed into the real page, so the page sees exactly the extras the router put in.
 * Afterwards the server's own device map is read under the store lock to check that both the name
 * and the room changed.
 */
package com.bridarex.cn.aiothd.activity;

import static com.bridarex.cn.aiothd.AppTestSupport.clickRow;
import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.base.Router;
import com.bridarex.cn.aiothd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.Map;

import vendorapi.Store;
import vendorapi.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceRenameNewActivityTest {

    /**
     * A bound camera's settings open the rename page by its route; the user picks a room among
     * the server's, types a name and saves; the server's device has both.
     */
    @Test
    public void savedNameAndRoomReachTheServer() {
        Store.User user = signedIn("13800000044", "abc12345");
        Map<String, Object> camera = new LinkedHashMap<>();
        camera.put("deviceId", "CAMRENAME");
        camera.put("deviceName", "Baby Pro");
        camera.put("deviceType", 5);
        Store store = VendorApiServer.shared().store;
        // The store is also used by the server's request threads, so the user's list is changed
        // only while holding its monitor; the later reads hold it too.
        synchronized (store) {
            user.devices.add(camera);
        }
        // A plain Activity serves only as the caller, so that Robolectric records the intent the
        // route starts from it.
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        Router.navigateToRenameDevice(settings, 5, "Name", "CAMRENAME", "Baby Pro", "默认", 1);
        ActivityController<DeviceRenameNewActivity> screen =
                Robolectric.buildActivity(DeviceRenameNewActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        Activity page = screen.get();

        RecyclerView rooms = page.findViewById(R.id.recyclerVie);
        // Room rows arrive from the server asynchronously, so waiting for more than two rows makes
        // row index 2 exist before the click.
        waitFor(() -> rooms.getAdapter().getItemCount() > 2);
        clickRow(rooms, 2);
        ((EditText) page.findViewById(R.id.et_device_name)).setText("Nursery");
        page.findViewById(R.id.saveBtn).performClick();

        // The page finishing marks the save's answer having come back, so the server state is
        // final before it is checked.
        waitFor(page::isFinishing);
        synchronized (store) {
            assertEquals("Nursery", camera.get("deviceName"));
            // The room at row index 2 is expected to be the server room whose name this assertion
            // holds.
            assertEquals("客厅", camera.get("sceneName"));
        }
        // The page is driven through the rest of its lifecycle, so nothing it started outlives the
        // test.
        screen.pause().stop().destroy();
    }
}
