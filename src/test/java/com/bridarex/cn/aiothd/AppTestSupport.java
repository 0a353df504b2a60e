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

    /** An account on the stand-in, signed in on this phone as a login leaves it. */
    public static Store.User signedIn(String phone, String pwd) {
        Store store = VendorApiServer.shared().store;
        synchronized (store) {
            Store.User user = store.addUser(phone, pwd);
            SpUtils.put(RuntimeEnvironment.getApplication(), "TOKEN", store.signIn(user));
            SpUtils.put(RuntimeEnvironment.getApplication(), "USERUID", user.userId);
            SpUtils.put(RuntimeEnvironment.getApplication(), "PHONE", phone);
            return user;
        }
    }

    /** Runs the main thread until condition holds (the stand-in answers on its own threads). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
