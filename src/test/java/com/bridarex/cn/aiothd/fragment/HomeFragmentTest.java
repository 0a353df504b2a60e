package com.bridarex.cn.aiothd.fragment;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.util.SpUtils;
import com.bridarex.cn.aiothd.R;
import com.bridarex.cn.aiothd.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import vendorapi.Store;
import vendorapi.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @BeforeClass
    public static void startServer() {
        VendorApiServer.shared();
    }

    private static Map<String, Object> camera(String id, String name) {
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("deviceId", id);
        device.put("deviceName", name);
        device.put("deviceType", 5);
        device.put("tutkId", id + "TUTKUID0000001");
        return device;
    }

    /**
     * A3: the home page shows the user's baby cameras from the server as cards under the baby
     * group's tab.
     */
    @Test
    public void homeShowsTheCamerasAsCards() {
        Store.User user = signedIn("13800000031", "abc12345");
        synchronized (VendorApiServer.shared().store) {
            user.devices.add(camera("CAMA", "Nursery"));
            user.devices.add(camera("CAMB", "Bedroom"));
        }
        SpUtils.put(RuntimeEnvironment.getApplication(), "show_privacy", false);
        SpUtils.put(RuntimeEnvironment.getApplication(), "mode" + user.userId, 1);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();

        Supplier<RecyclerView> cards = () -> main.findViewById(R.id.recycleView);
        waitFor(() -> cards.get() != null && cards.get().getAdapter() != null && cards.get().getAdapter().getItemCount() == 2);
        screen.pause().stop().destroy();
    }
}
