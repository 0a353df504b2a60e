/*
 * Checks two Wi-Fi pairing paths against the shared VendorApiServer. The QR-code path goes through
 * bind type, guide, Wi-Fi, naming and QR pages, then decodes the code shown and compares its
 * comma-separated fields with the bind key the server last handed out. The hotspot path starts at
 * Router.navigateToWifiDevice, names the screen, sets the phone's current Wi-Fi through the
 * shadowed WifiManager, and waits for home and a new device row. read turns the QR bitmap back
 * into text: ZXing decodes it, and the text is reversed and Base64-decoded.
 */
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
        // Both tests start pages through routes opened with no context, so these are sent into
        // this app before each test.
        AppTestSupport.routeInThisApp();
    }

    /**
     * The 2new camera paired by QR code. From its guide the user gives the home Wi-Fi and
     * names the camera; the QR code then shows the camera the Wi-Fi and a bind key that the server
     * handed out for that name.
     */
    @Test
    public void wifiAndNameBecomeAQrCodeWithABindKey() throws Exception {
        Store.User user = signedIn("13800000047", "abc12345");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BabyBindTypeActivity.class)
                .putExtra("FLAG_AROUT", "5d9da380dabbcf8ea34343");
        Activity bindType = Robolectric.buildActivity(BabyBindTypeActivity.class, start).setup().get();
        // On this page supplementTextView, not tipsLayout, is the control that leads to the 2new
        // camera's guide.
        bindType.findViewById(R.id.supplementTextView).performClick();
        Activity guide = nextPage(bindType, Baby2PlusConnectGuideActivity.class);
        guide.findViewById(R.id.tv_next_wifi).performClick();
        // The guide starts the Wi-Fi page after the click, and nextPage needs a started intent to
        // take.
        waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null);

        Activity wifi = nextPage(guide, ConfigWifiNewActivity.class);
        ((EditText) wifi.findViewById(R.id.et_wifi_account)).setText("Home,Net");
        ((EditText) wifi.findViewById(R.id.et_wifi_pwd)).setText("pass1234");
        wifi.findViewById(R.id.tv_next_step).performClick();

        Activity rename = nextPage(wifi, DeviceRenameNewActivity.class);
        ((EditText) rename.findViewById(R.id.et_device_name)).setText("Nursery");
        rename.findViewById(R.id.saveBtn).performClick();

        Intent qrIntent = shadowOf(rename).getNextStartedActivity();
        assertEquals(ConfigQrCodeNewActivity.class.getName(), qrIntent.getComponent().getClassName());
        ActivityController<ConfigQrCodeNewActivity> qr =
                Robolectric.buildActivity(ConfigQrCodeNewActivity.class, qrIntent).setup();
        ImageView code = qr.get().findViewById(R.id.iv_zxing);
        // The code is drawn at the view's size, over the small placeholder.
        waitFor(() -> ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth() == code.getWidth());

        // BindRoutes.pending lists the bind requests the server holds, and the last one is taken
        // as the one this run asked for.
        List<Map<String, Object>> binds = BindRoutes.pending(VendorApiServer.shared().store);
        Map<String, Object> bind = binds.get(binds.size() - 1);
        assertEquals(user.userId, bind.get("userId"));
        assertEquals("Nursery", bind.get("deviceName"));
        // For example, the SSID Home,Net comes out as Home\x2cNet, so splitting on commas still
        // puts the type in field 0, the SSID in 1, the password in 2 and the bind key in 4.
        String[] fields = read(((BitmapDrawable) code.getDrawable()).getBitmap()).split(",");
        assertEquals("BABYPRO_CN", fields[0]);
        assertEquals("Home\\x2cNet", fields[1]);
        assertEquals("pass1234", fields[2]);
        assertEquals(bind.get("bindKey"), fields[4]);
        qr.pause().stop().destroy();
    }

    /**
     * The baby screen: named after its Wi-Fi page, it is set up over its own hotspot; once the
     * phone is on the hotspot, the screen takes the home Wi-Fi and the bind key, binds itself to
     * the account and the app returns home.
     */
    @Test
    public void screenJoinsOverItsHotspotAndBindsItself() {
        Store.User user = signedIn("13800000048", "abc12345");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // navigateToWifiDevice opens the naming page with no context, so its intent is read from
        // the application.
        Router.navigateToWifiDevice("HomeNet", "pass1234", "SCREEN", "smallImg");
        Activity rename = Robolectric.buildActivity(DeviceRenameNewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) rename.findViewById(R.id.et_device_name)).setText("Nursery screen");
        rename.findViewById(R.id.saveBtn).performClick();

        Intent apIntent = shadowOf(rename).getNextStartedActivity();
        ActivityController<DeviceConnectAPWifiActivity> hotspot =
                Robolectric.buildActivity(DeviceConnectAPWifiActivity.class, apIntent).setup();
        List<Map<String, Object>> binds = BindRoutes.pending(VendorApiServer.shared().store);
        // The hotspot page asks the server for a bind key after it starts, so the test waits for
        // an entry under this user's id.
        waitFor(() -> binds.stream().anyMatch(b -> user.userId.equals(b.get("userId"))));
        // The bind key is asked for under the picture the screen was given.
        assertEquals("smallImg", binds.stream().filter(b -> user.userId.equals(b.get("userId"))).findFirst().get().get("logoName"));
        // The user joins the screen's hotspot in the phone's settings and comes back.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        // The phone's current Wi-Fi is set to the SSID "Baby screen" before the page checks the
        // connection again.
        shadowOf(joined).setSSID("Baby screen");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(joined);
        // Pausing and then resuming the page makes it check the connection again, as it would when
        // the user comes back from the settings.
        hotspot.pause().resume();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        // The next page hands the screen the home Wi-Fi and the bind key, and it starts home once
        // the screen has bound.
        nextPage(hotspot.get(), DeviceConnectAPConfigNetworkActivity.class);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The account's newest device row is taken as the screen, and its deviceType must be 6.
        Map<String, Object> screen = user.devices.get(user.devices.size() - 1);
        assertEquals(6, screen.get("deviceType"));
        hotspot.pause().stop().destroy();
    }

    /** What the QR code says: Base64 written backwards. */
    private static String read(Bitmap bitmap) throws Exception {
        // getPixels fills the array row by row with a stride equal to the width, which is the ARGB
        // layout RGBLuminanceSource reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // PURE_BARCODE tells ZXing that the bitmap holds only the code, so it reads the code
        // without first searching the image for it.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        // The decoded text is reversed before Base64 decoding, and the bytes are then read as
        // UTF-8.
        return new String(Base64.decode(new StringBuilder(text).reverse().toString(), Base64.DEFAULT),
                StandardCharsets.UTF_8);
    }
}
