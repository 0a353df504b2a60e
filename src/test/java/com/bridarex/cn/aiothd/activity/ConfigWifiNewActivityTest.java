package com.bridarex.cn.aiothd.activity;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static com.bridarex.cn.aiothd.AppTestSupport.nextPage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;

import com.bridarex.baby2plus.activity.Baby2PlusConnectGuideActivity;
import com.bridarex.baselib.base.Router;
import com.bridarex.cn.aiothd.AppTestSupport;
import com.bridarex.cn.aiothd.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import vendorapi.BindRoutes;
import vendorapi.Store;
import vendorapi.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigWifiNewActivityTest {

    @BeforeClass
    public static void startServer() {
        VendorApiServer.shared();
    }

    @Before
    public void routeInThisApp() {
        AppTestSupport.routeInThisApp();
    }

    /**
     * A4, the baby screen: named after its Wi-Fi page, it is set up over its own hotspot; once the
     * phone is on the hotspot, the screen takes the home Wi-Fi and the bind key, binds itself to
     * the account and the app returns home.
     */
    @Test
    public void screenJoinsOverItsHotspotAndBindsItself() {
        Store.User user = signedIn("13800000048", "abc12345");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Router.navigateToWifiDevice("HomeNet", "pass1234", "SCREEN", "smallImg");
        Activity rename = Robolectric.buildActivity(DeviceRenameNewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) rename.findViewById(R.id.et_device_name)).setText("Nursery screen");
        rename.findViewById(R.id.saveBtn).performClick();

        Intent apIntent = shadowOf(rename).getNextStartedActivity();
        ActivityController<DeviceConnectAPWifiActivity> hotspot =
                Robolectric.buildActivity(DeviceConnectAPWifiActivity.class, apIntent).setup();
        List<Map<String, Object>> binds = BindRoutes.pending(VendorApiServer.shared().store);
        waitFor(() -> binds.stream().anyMatch(b -> user.userId.equals(b.get("userId"))));
        // The user joins the screen's hotspot in the phone's settings and comes back.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("Baby screen");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(joined);
        hotspot.pause().resume();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        nextPage(hotspot.get(), DeviceConnectAPConfigNetworkActivity.class);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Map<String, Object> screen = user.devices.get(user.devices.size() - 1);
        assertEquals(6, screen.get("deviceType"));
        hotspot.pause().stop().destroy();
    }
}
