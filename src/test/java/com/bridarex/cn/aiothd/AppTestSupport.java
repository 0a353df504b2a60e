package com.bridarex.cn.aiothd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.util.SpUtils;
import com.bridarex.cn.aiothd.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import app.config.ServerConfig;
import display.DisplayModeHelper;
import vendorapi.Store;
import vendorapi.VendorApiServer;
import vendorapi.VipRoutes;

/**
 * What the tests of the app share: a signed-in account on the vendor API stand-in, waiting, and
 * going from page to page as a user does.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static Store store() {
        return VendorApiServer.shared().store;
    }

    /** The account of this phone on the stand-in (added if it has none), signed in on this phone as a login leaves it. */
    public static Store.User signedIn(String phone, String pwd) {
        Store store = store();
        synchronized (store) {
            Store.User user = store.usersByPhone.containsKey(phone) ? store.usersByPhone.get(phone) : store.addUser(phone, pwd);
            SpUtils.put(RuntimeEnvironment.getApplication(), "TOKEN", store.signIn(user));
            SpUtils.put(RuntimeEnvironment.getApplication(), "USERUID", user.userId);
            SpUtils.put(RuntimeEnvironment.getApplication(), "PHONE", phone);
            return user;
        }
    }

    /**
     * Runs the main thread until condition holds, for up to the given seconds of wall time (the
     * stand-ins answer on their own threads); says whether it holds.
     */
    public static boolean waitUntil(long seconds, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + seconds * 1000;
        boolean met = condition.getAsBoolean();
        while (!met && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            met = condition.getAsBoolean();
        }
        return met;
    }

    /** Waits until condition holds, up to 60 s, as a busy machine slows the stand-ins down; fails the test else. */
    public static void waitFor(BooleanSupplier condition) {
        assertTrue("timed out", waitUntil(60, condition));
    }

    /** On a camera's baby-info page, picks a birthday while the server can't be reached: the new date shows, then the one shown before comes back. */
    public static void birthdayPickedOfflineIsPutBack(Activity page) {
        TextView birthday = page.findViewById(R.id.tv_birthday_show);
        String shown = birthday.getText().toString();
        String server = ServerConfig.baseUrl;
        ServerConfig.baseUrl = "http://127.0.0.1:1/";
        try {
            page.findViewById(R.id.rl_baby_birthday).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialogSureTv).performClick();
            assertFalse(shown.equals(birthday.getText().toString()));
            waitFor(() -> shown.equals(birthday.getText().toString()));
        } finally {
            ServerConfig.baseUrl = server;
        }
    }

    /** ARouter keeps the Application of the test that first started it: routes opened with no context start from this test's app. */
    public static void routeInThisApp() {
        try {
            Field routerContext = Class.forName("com.alibaba.android.arouter.launcher._ARouter").getDeclaredField("mContext");
            routerContext.setAccessible(true);
            routerContext.set(null, RuntimeEnvironment.getApplication());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The page that from started last, opened as Android would. */
    public static <T extends Activity> T nextPage(Activity from, Class<T> page) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    /**
     * The main screen as a member finds it in simple mode (the mode that shows the Cloud tab), the
     * Cloud tab clicked and the drive's counts shown. openFrom closes it.
     */
    public static ActivityController<MainActivity> cloudTab(Store.User member) {
        synchronized (store()) {
            VipRoutes.of(store()).ends.put(member.userId, LocalDate.now().plusDays(30) + " 23:59:59");
        }
        DisplayModeHelper.setElderlyMode(true);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        DisplayModeHelper.setElderlyMode(false);
        View tab = screen.get().findViewById(R.id.cloudAlbumTabLayout);
        assertTrue(tab.isShown());
        tab.performClick();
        waitFor(() -> {
            TextView counts = screen.get().findViewById(com.bridarex.cloud.R.id.collectTitleView);
            return counts != null && counts.length() > 0;
        });
        return screen;
    }

    /** Clicks a view of the main screen, closes the screen and gives the page that the click started. */
    public static Intent openFrom(ActivityController<MainActivity> screen, int viewId) {
        screen.get().findViewById(viewId).performClick();
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        screen.pause().stop().destroy();
        return next;
    }

    /** Taps the row at position of list, scrolled to and laid out on a phone's screen first. */
    public static void clickRow(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollToPosition(position);
        int exactly = View.MeasureSpec.EXACTLY;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(1920, exactly));
        list.layout(0, 0, 1080, 1920);
        assertTrue("row " + position + " of " + list.getAdapter().getItemCount(), list.getAdapter().getItemCount() > position);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
