package com.bridarex.cn.aiothd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bridarex.baselib.util.SpUtils;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import vendorapi.Store;
import vendorapi.VendorApiServer;

/** What the tests of the app share: a signed-in account on the vendor API stand-in, waiting. */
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
}
