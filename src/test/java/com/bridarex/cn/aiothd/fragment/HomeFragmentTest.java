/*
 * Tests Home inside MainActivity against the vendor server. Each test signs in a user and adds
 * device maps to that user's list under the store lock. It then stores show_privacy as false and
 * the user's display mode, builds MainActivity and waits for the cards built from the server's
 * answer. openHome does this setup for the main card list and openAccessories does it for a
 * reminder on the accessories tab. tapFirstCard grants the microphone and returns the page a
 * card's entry starts. The tests cover the card count, a drag reorder saved on the server, the
 * page and extras each device type opens, online text, the reminder's switch and delete, and
 * recreation while a drop-down is open.
 */
package com.bridarex.cn.aiothd.fragment;

import static com.bridarex.cn.aiothd.AppTestSupport.clickRow;
import static com.bridarex.cn.aiothd.AppTestSupport.routeInThisApp;
import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.baby2.activity.Baby2MainActivity;
import com.bridarex.babypro.activity.BabyProMainActivity;
import com.bridarex.baselib.database.DeviceDbUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.cn.aiothd.R;
import com.bridarex.cn.aiothd.activity.MainActivity;
import com.bridarex.reminder.activity.ReminderActivity;

import com.bridarex.tencent_iot.device.IOTCamera;
import com.google.gson.Gson;
import com.tencent.xnet.XP2PCamera;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import app.adapter2.HomeDeviceAdapter;
import app.reminder.KeyValueNode;
import vendorapi.ReminderRoutes;
import vendorapi.Store;
import vendorapi.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * The shared server is started before any test, so Home's first request has something to
     * reach.
     */
    @BeforeClass
    public static void startServer() {
        VendorApiServer.shared();
    }

    /**
     * Builds a type-5 device map whose tutkId is the id plus a fixed suffix; for example "CAME"
     * gives "CAMETUTKUID0000001", which the type-5 test reads back.
     */
    private static Map<String, Object> camera(String id, String name) {
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("deviceId", id);
        device.put("deviceName", name);
        device.put("deviceType", 5);
        device.put("tutkId", id + "TUTKUID0000001");
        return device;
    }

    /**
     * The home page shows the user's baby cameras from the server as cards under the baby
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
        // The display mode is stored under "mode" followed by the user id, so each test's user
        // gets its own; 1 is the list mode used for dragging.
        SpUtils.put(RuntimeEnvironment.getApplication(), "mode" + user.userId, 1);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();

        Supplier<RecyclerView> cards = () -> main.findViewById(R.id.recycleView);
        // getItemCount counts the adapter's data, so this passes before any row is laid out.
        waitFor(() -> cards.get() != null && cards.get().getAdapter() != null && cards.get().getAdapter().getItemCount() == 2);
        screen.pause().stop().destroy();
    }

    /**
     * In list mode a long press on a card picks it up; dragged just past the next card and let
     * go, it takes that card's place, and the new order is saved on the server (a tall screen holds
     * the three cards).
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void draggedCardIsSavedInItsNewPlace() {
        // The h1600dp qualifier makes the screen tall enough for all three cards to be laid out as
        // children, which getChildAt(1) relies on.
        ActivityController<MainActivity> screen = openHome("13800000035", 1,
                camera("CAMG", "Nursery"), camera("CAMH", "Bedroom"), camera("CAMI", "Hall"));
        RecyclerView cards = screen.get().findViewById(R.id.recycleView);
        View first = cards.getChildAt(0);
        float x = first.getWidth() / 2f;
        // The touch lands 10 px above the first card's bottom, inside that card.
        float y = first.getBottom() - 10;
        touch(cards, MotionEvent.ACTION_DOWN, x, y);
        // Idling 200 ms past the long-press timeout lets the long press fire and pick up the card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // For example, with 300 px cards starting at 0, down is 600 - 300 + 1 = 301, so the
        // dragged card's bottom moves to 601, 1 px past the second card's bottom.
        float down = cards.getChildAt(1).getBottom() - first.getBottom() + 1;
        touch(cards, MotionEvent.ACTION_MOVE, x, y + down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The same move is sent a second time after the looper has run, so the drag sees another
        // event at the target position.
        touch(cards, MotionEvent.ACTION_MOVE, x, y + down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Releasing ends the drag, and the new order is then sent to the server.
        touch(cards, MotionEvent.ACTION_UP, x, y + down);
        Store.User user = VendorApiServer.shared().store.usersByPhone.get("13800000035");
        waitFor(() -> {
            synchronized (VendorApiServer.shared().store) {
                // CAMG was first, so finding it at index 1 in the server's list shows it swapped
                // places with the next card.
                return "CAMG".equals(user.devices.get(1).get("deviceId"));
            }
        });
        screen.pause().stop().destroy();
    }

    /**
     * Builds a single-pointer event with its down time and event time both set to now, dispatches
     * it to the view and recycles it, since it is not used after dispatch.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Main as the app starts it for a signed-in user whose account holds these devices, in a display mode. */
    @SafeVarargs
    private static ActivityController<MainActivity> openHome(String phone, int mode, Map<String, Object>... devices) {
        Store.User user = signedIn(phone, "abc12345");
        routeInThisApp();
        synchronized (VendorApiServer.shared().store) {
            for (Map<String, Object> device : devices) {
                user.devices.add(device);
            }
        }
        SpUtils.put(RuntimeEnvironment.getApplication(), "show_privacy", false);
        SpUtils.put(RuntimeEnvironment.getApplication(), "mode" + user.userId, mode);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Supplier<RecyclerView> cards = () -> screen.get().findViewById(R.id.recycleView);
        // getChildCount counts only laid-out rows, unlike the adapter's item count.
        waitFor(() -> cards.get() != null && cards.get().getChildCount() == devices.length);
        return screen;
    }

    /** Main for a signed-in user whose account holds this reminder (type 7), with Home's accessories tab open and its card shown. */
    private static ActivityController<MainActivity> openAccessories(String phone, String id, String name) {
        Store.User user = signedIn(phone, "abc12345");
        Map<String, Object> reminder = new LinkedHashMap<>();
        reminder.put("deviceId", id);
        reminder.put("deviceName", name);
        reminder.put("deviceType", 7);
        synchronized (VendorApiServer.shared().store) {
            user.devices.add(reminder);
        }
        SpUtils.put(RuntimeEnvironment.getApplication(), "show_privacy", false);
        SpUtils.put(RuntimeEnvironment.getApplication(), "mode" + user.userId, 0);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Supplier<RecyclerView> tabs = () -> screen.get().findViewById(R.id.groupRecyclerView);
        waitFor(() -> tabs.get().getAdapter() != null && tabs.get().getAdapter().getItemCount() == 1);
        clickRow(tabs.get(), 0);
        Supplier<RecyclerView> cards = () -> screen.get().findViewById(R.id.PartsRecycleView);
        waitFor(() -> cards.get() != null && cards.get().getChildCount() == 1);
        return screen;
    }

    /** Taps the first card's entry as a user would, with the microphone allowed, and gives the page it starts. */
    private static Intent tapFirstCard(ActivityController<MainActivity> screen) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Clearing first makes the wait below see only the page this tap starts.
        shadowOf(app).clearNextStartedActivities();
        RecyclerView cards = screen.get().findViewById(R.id.recycleView);
        cards.getChildAt(0).findViewById(R.id.enter_device_detail).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Home's card of type 5 opens babypro's main page with the device and its TUTK camera. */
    @Test
    public void typeFiveCardOpensTheBabyProMainPage() {
        ActivityController<MainActivity> screen = openHome("13800000033", 0, camera("CAME", "Nursery"));
        Intent page = tapFirstCard(screen);
        assertEquals(BabyProMainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("CAME", page.getStringExtra("deviceId"));
        MyCamera camera = page.getExtras().getParcelable("camera");
        // The camera's address is expected to be the tutkId that camera() built for the device.
        assertEquals("CAMETUTKUID0000001", camera.getIpAddress());
        // Sticky EventBus events stay on the default bus for later subscribers, so this one is
        // removed before the next test in the process.
        EventBus.getDefault().removeStickyEvent(KeyValueNode.class);
        screen.pause().stop().destroy();
    }

    /** In traditional Chinese, a card whose room the user named opens its page with that room's name. */
    @Test
    @Config(qualifiers = "zh-rTW")
    public void ownRoomNameReachesThePageInTraditionalChinese() {
        Map<String, Object> device = camera("CAMK", "Nursery");
        // A user-named room, which the page must receive as given rather than as a translated
        // default.
        device.put("sceneName", "Reading nook");
        ActivityController<MainActivity> screen = openHome("13800000032", 0, device);
        MyCamera camera = tapFirstCard(screen).getExtras().getParcelable("camera");
        // The room name travels in the camera's access code field.
        assertEquals("Reading nook", camera.getAccessCode());
        EventBus.getDefault().removeStickyEvent(KeyValueNode.class);
        screen.pause().stop().destroy();
    }

    /** Home's card of type 30 opens baby2's main page with the Tencent camera it links to. */
    @Test
    public void typeThirtyCardOpensTheBaby2MainPage() {
        Map<String, Object> device = camera("CAMF", "Nursery");
        // camera() builds type 5, so the type is changed to 30 and the fields for this camera kind
        // are added.
        device.put("deviceType", 30);
        device.put("productId", "PRODF");
        device.put("p2pDeviceName", "p2p-camf");
        device.put("deviceSecrect", "secret-f");
        ActivityController<MainActivity> screen = openHome("13800000034", 0, device);
        Intent page = tapFirstCard(screen);
        assertEquals(Baby2MainActivity.class.getName(), page.getComponent().getClassName());
        // The camera arrives as a JSON string extra, so it is parsed back with Gson to compare its
        // fields.
        IOTCamera camera = new Gson().fromJson(page.getStringExtra("IOT-CAMERA"), IOTCamera.class);
        assertEquals("CAMF", camera.getDeviceId());
        assertEquals("PRODF", camera.getProductId());
        assertEquals("p2p-camf", camera.getDeviceName());
        assertEquals("secret-f", camera.getSecret());
        screen.pause().stop().destroy();
    }

    /** Home's card of a Tencent camera (type 30) shows it online while the camera is on. */
    @Test
    public void tencentCardShowsTheCameraOnline() {
        // Registers this product, name and secret with XP2PCamera; the same three values are put
        // on the device map below.
        XP2PCamera.register("PRODJ", "p2p-camj", "secret-j");
        Map<String, Object> device = camera("CAMJ", "Nursery");
        device.put("deviceType", 30);
        device.put("productId", "PRODJ");
        device.put("p2pDeviceName", "p2p-camj");
        device.put("deviceSecrect", "secret-j");
        ActivityController<MainActivity> screen = openHome("13800000036", 0, device);
        RecyclerView cards = screen.get().findViewById(R.id.recycleView);
        String online = screen.get().getString(R.string.home_device_online);
        // startsWith allows more text after the online text, so only the prefix is checked.
        waitFor(() -> ((TextView) cards.getChildAt(0).findViewById(R.id.device_info_tv)).getText().toString().startsWith(online));
        screen.pause().stop().destroy();
    }

    /**
     * On Home's accessories tab a tap on the reminder's card opens the reminder's page,
     * and a long press on it selects it (its delete bar shows).
     */
    @Test
    public void reminderCardOpensItsPageAndALongPressSelectsIt() {
        ActivityController<MainActivity> screen = openAccessories("13800000037", "REMK", "Crib");
        Supplier<RecyclerView> cards = () -> screen.get().findViewById(R.id.PartsRecycleView);
        // Both views are taken from the same first row, so the tap, the long press and the delete
        // bar all belong to one card.
        View card = cards.get().getChildAt(0).findViewById(R.id.parentLayout);
        View deleteBar = cards.get().getChildAt(0).findViewById(R.id.rl_device_delete);
        Application app = RuntimeEnvironment.getApplication();
        // Clearing earlier starts makes the wait below see only the page this tap starts.
        shadowOf(app).clearNextStartedActivities();

        card.performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("REMK", page.getStringExtra("deviceId"));
        // Before any long press the delete bar is hidden.
        assertEquals(View.GONE, deleteBar.getVisibility());

        card.performLongClick();
        // The bar is checked at once, without waiting, so the long press must show it within its
        // own call.
        assertEquals(View.VISIBLE, deleteBar.getVisibility());
        screen.pause().stop().destroy();
    }

    /**
     * The switch of an online reminder that is off turns it on at a tap, and off again
     * at the next tap.
     */
    @Test
    public void reminderSwitchTurnsOnAndThenOffAgain() {
        // The reminder is put on the server with state 0, off, before Home loads it.
        ReminderRoutes.Reminder reminder = new ReminderRoutes.Reminder("REML");
        reminder.config.addProperty("state", 0);
        Store store = VendorApiServer.shared().store;
        synchronized (store) {
            ReminderRoutes.of(store).put("REML", reminder);
        }
        ActivityController<MainActivity> screen = openAccessories("13800000038", "REML", "Cot");
        Supplier<RecyclerView> cards = () -> screen.get().findViewById(R.id.PartsRecycleView);
        String online = screen.get().getString(R.string.home_device_online);
        // The switch is tapped only after the card shows the online text.
        waitFor(() -> ((TextView) cards.get().getChildAt(0).findViewById(R.id.deviceStatueTv)).getText().toString().startsWith(online));
        View switchBtn = cards.get().getChildAt(0).findViewById(R.id.switchBtn);
        // The state is read under the store lock, since the server's threads write it.
        Supplier<Integer> state = () -> {
            synchronized (store) {
                return reminder.config.get("state").getAsInt();
            }
        };

        switchBtn.performClick();
        // The card keeps the state the reminder took.
        waitFor(() -> ((HomeDeviceAdapter) cards.get().getAdapter()).getData().get(0).remindSwitchState == 1);
        // The server's state must be 1 by the time the card's data shows 1.
        assertEquals(1, (int) state.get());
        switchBtn.performClick();
        // A second tap must bring the server's state back to 0.
        waitFor(() -> state.get() == 0);
        screen.pause().stop().destroy();
    }

    /** A reminder deleted from Home's accessories tab leaves the tab and the phone's device list once the server unbound it. */
    @Test
    public void deletedReminderLeavesTheAccessoriesTab() {
        ActivityController<MainActivity> screen = openAccessories("13800000039", "REMN", "Crib");
        Supplier<RecyclerView> cards = () -> screen.get().findViewById(R.id.PartsRecycleView);

        // The long press shows the delete bar; its delete button then asks for confirmation in a
        // dialog.
        cards.get().getChildAt(0).findViewById(R.id.parentLayout).performLongClick();
        cards.get().getChildAt(0).findViewById(R.id.device_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogSureTv).performClick();
        waitFor(() -> cards.get().getAdapter().getItemCount() == 0);
        // The phone's device database must also hold no type-7 device once the card is gone.
        assertEquals(0, DeviceDbUtils.queryByType(RuntimeEnvironment.getApplication(), 7).size());
        screen.pause().stop().destroy();
    }

    /** Home re-created while its group sort drop-down is open (the phone turns) comes back with its cards. */
    @Test
    public void homeComesBackWhenThePhoneTurnsWithTheSortDropDownOpen() {
        ActivityController<MainActivity> screen = openHome("13800000040", 1, camera("CAMP", "Nursery"));
        // This button opens the group sort drop-down as a dialog, and idling the looper lets it
        // show.
        screen.get().findViewById(R.id.uploadIv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The drop-down lists one row, matching the user's single group.
        assertEquals(1, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // The activity is recreated while the dialog is still open, as it would be when the phone
        // turns.
        screen.recreate();
        Supplier<RecyclerView> cards = () -> screen.get().findViewById(R.id.recycleView);
        waitFor(() -> cards.get() != null && cards.get().getChildCount() == 1);
        screen.pause().stop().destroy();
    }
}
