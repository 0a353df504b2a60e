package com.bridarex.cloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bridarex.baselib.util.SpUtils;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import vendorapi.Store;
import vendorapi.VendorApiServer;

/** A user signed in on the vendor API stand-in, with the keys the login stores. */
public final class CloudSession {

    private CloudSession() {
    }

    public static Store store() {
        return VendorApiServer.shared().store;
    }

    public static Store.User signIn(String phone) {
        Store store = store();
        Store.User user;
        String token;
        synchronized (store) {
            user = store.usersByPhone.containsKey(phone) ? store.usersByPhone.get(phone) : store.addUser(phone, "abc12345");
            token = store.signIn(user);
        }
        SpUtils.put(RuntimeEnvironment.getApplication(), "TOKEN", token);
        SpUtils.put(RuntimeEnvironment.getApplication(), "USERUID", user.userId);
        SpUtils.put(RuntimeEnvironment.getApplication(), "PHONE", user.phone);
        return user;
    }

    public static void waitFor(BooleanSupplier condition) {
        // Up to 60 s of wall time: the answers come from the stand-in server's own threads, which
        // a busy machine slows down.
        long deadline = System.currentTimeMillis() + 60_000;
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
        assertTrue("timed out", met);
    }
}
