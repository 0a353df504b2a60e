/*
 * Walks QR-code pairing of a babypro camera from the bind-type page to home, checking the server's
 * bind and the home list. It also holds two helpers that BluetoothPairingTest reuses: boundDevice
 * reads the account's device row under the store's lock, and homeListsTheCamera opens MainActivity
 * with the final intent and waits for the camera's card. Robolectric does not start activities
 * itself, so each page is built by hand from the intent the previous page started. The private
 * nextPage moves the ViewPager2 guide on by laying it out and tapping the current page's next.
 */
package com.bridarex.cn.aiothd.activity;

import com.bridarex.cn.aiothd.AppTestSupport;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.babypro.activity.BabyProConnectGuideActivity;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.cn.aiothd.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import pairing.PairingDevice;
import vendorapi.Store;
import vendorapi.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class BabyProPairingTest {

    /**
     * babypro: the bind-type page leads through the camera's guide, the Wi-Fi page and the
     * naming page (the camera's default name) to the QR code; the camera reads it and binds itself
     * to the account under its own id, and the guide pages end on the home page, told to refresh,
     * whose list shows the camera under its name.
     */
    @Test
    public void babyProPairingEndsWithTheCameraOnHome() {
        Store.User user = signedIn("13800000049", "abc12345");
        Application app = RuntimeEnvironment.getApplication();
        // Routes opened with no context: the guide's, Router.navigateToWifiDevice.
        AppTestSupport.routeInThisApp();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // FLAG_AROUT carries the product id that the bind-type page is opened for.
        Intent start = new Intent(app, BabyBindTypeActivity.class).putExtra("FLAG_AROUT", "5d9da380dabbcf2ea451111");
        Activity bindType = Robolectric.buildActivity(BabyBindTypeActivity.class, start).setup().get();
        bindType.findViewById(R.id.tipsLayout).performClick();
        Activity guide = AppTestSupport.nextPage(bindType, BabyProConnectGuideActivity.class);
        guide.findViewById(R.id.tv_next_wifi).performClick();

        // The guide opens the Wi-Fi page through a route with no context, so its intent is read
        // from the application's started activities rather than from the guide's.
        Activity wifi = Robolectric.buildActivity(ConfigWifiNewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) wifi.findViewById(R.id.et_wifi_account)).setText("HomeNet");
        ((EditText) wifi.findViewById(R.id.et_wifi_pwd)).setText("pass1234");
        wifi.findViewById(R.id.tv_next_step).performClick();
        Activity rename = Robolectric.buildActivity(DeviceRenameNewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The naming page starts with the camera's default name, the baby_pro string. Saving it
        // unchanged keeps that name, and the same name is checked on the server and on home later.
        assertEquals(rename.getString(R.string.baby_pro), ((EditText) rename.findViewById(R.id.et_device_name)).getText().toString());
        rename.findViewById(R.id.saveBtn).performClick();

        ActivityController<ConfigQrCodeNewActivity> qr = Robolectric.buildActivity(ConfigQrCodeNewActivity.class,
                shadowOf(rename).getNextStartedActivity()).setup();
        ImageView code = qr.get().findViewById(R.id.iv_zxing);
        // The PairingDevice is made with type 5, the type the bound row must show. Its readQrCode
        // returns true once it has read a code from the bitmap.
        PairingDevice camera = new PairingDevice(5);
        // The code is drawn after setup, so the wait polls until the drawable is a bitmap and the
        // camera can read it; the camera's read is what binds it on the server.
        waitFor(() -> code.getDrawable() instanceof BitmapDrawable
                && camera.readQrCode(((BitmapDrawable) code.getDrawable()).getBitmap()));
        Map<String, Object> bound = boundDevice(user, camera.deviceId);
        assertEquals(5, bound.get("deviceType"));
        assertEquals(rename.getString(R.string.baby_pro), bound.get("deviceName"));
        qr.get().findViewById(R.id.tv_next).performClick();
        ActivityController<GuideActivity> pages = Robolectric.buildActivity(GuideActivity.class,
                shadowOf(qr.get()).getNextStartedActivity()).setup();
        // Two taps of next take the guide pages to their end, where GuideActivity starts home with
        // the refresh action.
        nextPage(pages.get());
        nextPage(pages.get());

        Intent home = shadowOf(pages.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("refresh", home.getStringExtra("action"));
        qr.pause().stop().destroy();
        pages.pause().stop().destroy();
        homeListsTheCamera(home, rename.getString(R.string.baby_pro));
    }

    /** The row the server keeps for the account's device of this id (fails when it has none). */
    static Map<String, Object> boundDevice(Store.User user, String deviceId) {
        // The device list is read while holding the store's monitor, so server code that changes
        // it under the same lock can't change it mid-read. orElseThrow fails the test when no row
        // has the id.
        synchronized (VendorApiServer.shared().store) {
            return user.devices.stream().filter(d -> deviceId.equals(d.get("deviceId"))).findFirst().orElseThrow();
        }
    }

    /** Home, opened with the intent the pairing pages end on, lists a card of the camera under its name. */
    static void homeListsTheCamera(Intent home, String name) {
        SpUtils.put(RuntimeEnvironment.getApplication(), "show_privacy", false);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, home).setup();
        // The lookup sits inside the wait because the list fills after setup. Exactly one card
        // must show, and its text must contain "| name (", for example "| Crib cam (" in the
        // Bluetooth test.
        waitFor(() -> {
            RecyclerView cards = screen.get().findViewById(R.id.recycleView);
            if (cards == null || cards.getChildCount() != 1) {
                return false;
            }
            TextView card = cards.getChildAt(0).findViewById(R.id.device_info_tv);
            return card.getText().toString().contains("| " + name + " (");
        });
        screen.pause().stop().destroy();
    }

    /** Lays the pager out so its current page stands, and taps that page's next. */
    private static void nextPage(Activity guide) {
        View pager = guide.findViewById(R.id.viewpager);
        // Idling the main looper before layout runs work already posted, and the second idle runs
        // what layout posted; after both, findViewByPosition can return the current page.
        shadowOf(Looper.getMainLooper()).idle();
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        // The ViewPager2's first child is taken as its inner RecyclerView, whose layout manager
        // gives the view of the current item. That view is only there once the pager has been laid
        // out.
        View page = ((androidx.recyclerview.widget.RecyclerView) ((android.view.ViewGroup) pager).getChildAt(0))
                .getLayoutManager().findViewByPosition(((androidx.viewpager2.widget.ViewPager2) pager).getCurrentItem());
        page.findViewById(R.id.tv_next).performClick();
    }
}
