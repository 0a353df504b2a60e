/*
 * Checks how BaseApplication turns trim-memory calls, screen on and off broadcasts and new
 * activities into calls to its login and logout listeners. Each call is counted in a field, and
 * the main looper's clock is moved by hand to test the 500 ms delays. Before each test, the static
 * main handler is rebound to that test's application, so posted messages reach its callback.
 */
package com.bridarex.baselib.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** BaseApplication turns background/foreground and screen off/on into debounced callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class BaseApplicationCallbacksTest {

    /**
     * These counters are bumped by the listeners set in setUp. JUnit makes a new instance for each
     * test, so both start at zero.
     */
    private BaseApplication app;
    private int logins;
    private int logouts;

    @Before
    public void setUp() {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        // The app has one Application per process; this JVM makes one per test, so the static
        // handler is bound to this test's instance.
        BaseApplication.mainHandler = new Handler(Looper.getMainLooper(), app.messageCallback);
        app.setLoginListener(() -> logins++);
        app.setLogoutListener(() -> logouts++);
    }

    /**
     * Advances the paused main looper's clock by ms and runs every message due by then, so delays
     * are tested without real waiting.
     */
    private void waitMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Screens on the two base activities the app's pages extend. */
    public static class OlderScreen extends BaseActivity {
    }

    public static class NewerScreen extends BaseActivity2 {
    }

    @Test
    public void backgroundThenForegroundGivesLoginThenLogout() {
        // RUNNING_LOW is a trim level other than UI_HIDDEN and must post nothing, even after 600
        // ms.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        waitMs(600);
        assertEquals("only UI_HIDDEN counts as background", 0, logins);

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // At 499 ms after UI_HIDDEN nothing has run. One more millisecond reaches 500, and the
        // login fires exactly once.
        waitMs(499);
        assertEquals("delivered only after 500 ms", 0, logins);
        waitMs(1);
        assertEquals(1, logins);

        // A plain activity starting after the background is expected to bring a logout after 500
        // ms. A second start in the same foreground adds none.
        Robolectric.buildActivity(Activity.class).setup();
        waitMs(500);
        assertEquals(1, logouts);
        Robolectric.buildActivity(Activity.class).setup();
        waitMs(500);
        assertEquals("once per background period", 1, logouts);
    }

    @Test
    public void screenOffThenOnWithin500msDeliversOnlyLogout() {
        // OFF and ON arrive 300 ms apart. The 500 ms delay from OFF has not run when ON arrives,
        // so only the logout is counted.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitMs(300);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitMs(600);
        assertEquals(0, logins);
        assertEquals(1, logouts);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitMs(600);
        assertEquals("a repeated ON is ignored", 1, logouts);
    }

    @Test
    public void screenChangesInBackgroundPostNothing() {
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        waitMs(600);
        // After UI_HIDDEN's login, screen broadcasts received in the background add to neither
        // count.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitMs(600);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitMs(600);
        assertEquals(1, logins);
        assertEquals(0, logouts);
    }

    @Test
    public void olderScreenClosingKeepsTheNewerScreensCallbacks() {
        ActivityController<OlderScreen> older = Robolectric.buildActivity(OlderScreen.class).setup();
        Robolectric.buildActivity(NewerScreen.class).setup();
        // Destroying the older screen after the newer one has started must not clear the listeners
        // that the app holds.
        older.pause().stop().destroy();
        assertNotNull(app.loginListener);
        assertNotNull(app.logoutListener);
    }
}
