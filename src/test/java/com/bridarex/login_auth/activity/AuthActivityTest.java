/*
 * A Robolectric test covers the login check from a phone the account has not used before. The
 * class starts the shared VendorApiServer once, adds a user with one earlier phone to its store,
 * and opens AuthActivity with that user's phone and password. Tapping the code view makes the
 * server record an SMS code, which the test types in and confirms. The page must then finish with
 * RESULT_OK and a LoginData JSON extra for the same user, and the user's phone list must have
 * grown to two.
 */
package com.bridarex.login_auth.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bridarex.login_auth.R;
import com.bridarex.login_auth.data.LoginData;
import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vendorapi.Store;
import vendorapi.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @BeforeClass
    public static void startServer() {
        // Calling shared() once before any test makes the server and its store available to the
        // test below.
        VendorApiServer.shared();
    }

    /** A login from a new phone passes with the SMS code the server sent. */
    @Test
    public void newPhoneLoginPassesWithTheSmsCode() {
        Store store = VendorApiServer.shared().store;
        Store.User user;
        synchronized (store) {
            user = store.addUser("13800000001", "abc12345");
            // With one earlier phone stored, the login phone counts as new, and the check at the
            // end expects two.
            user.phones.add("an earlier phone");
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
                .putExtra("phone", "13800000001").putExtra("password", "abc12345").putExtra("pushToken", "");
        Activity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();

        auth.findViewById(R.id.authCodeView).performClick();
        // The code is read from the store's smsCodes only after the server has recorded it for
        // this phone.
        waitFor(() -> store.smsCodes.containsKey("13800000001"));
        ((EditText) auth.findViewById(R.id.authCodeInput)).setText(store.smsCodes.get("13800000001").code);
        auth.findViewById(R.id.confirm).performClick();
        waitFor(auth::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        LoginData login = new Gson().fromJson(shadowOf(auth).getResultIntent().getStringExtra("LoginData"), LoginData.class);
        assertEquals(user.userId, login.getData().getUserId());
        // Passing the check adds the new phone to the user, taking the list from one phone to two.
        assertTrue(user.phones.size() == 2);
    }
}
