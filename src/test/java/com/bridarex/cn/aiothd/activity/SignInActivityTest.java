/*
 * Registers a new account through the sign-in screen opened in register mode. The order matters.
 * The phone number is typed before the code button is pressed. The test waits for the server to
 * record a code for that number and for the button to turn disabled while it counts down. It then
 * reads that code back from the store, types it with two matching passwords, ticks the agreement
 * box and presses register.
 */
package com.bridarex.cn.aiothd.activity;

import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bridarex.cn.aiothd.R;
import com.bridarex.login_auth.http.CaptchaType;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vendorapi.Store;
import vendorapi.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    /**
     * The shared server is started once before any test, so the screen's requests have something
     * to reach.
     */
    @BeforeClass
    public static void startServer() {
        VendorApiServer.shared();
    }

    /** The code button counts down once the server sends the code; registering with that code creates the account, and the screen closes. */
    @Test
    public void registeringWithTheSentCodeCreatesTheAccount() {
        String phone = "13900000321";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class)
                .putExtra("TYPE", CaptchaType.REGISTER.getType());
        Activity screen = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        Store store = VendorApiServer.shared().store;

        ((EditText) screen.findViewById(R.id.phone)).setText(phone);
        screen.findViewById(R.id.sms_code_timer).performClick();
        // The code map is keyed by phone, so an entry for this number shows the code request
        // reached the server.
        waitFor(() -> store.smsCodes.containsKey(phone));
        // The button turning disabled is the countdown starting, and that only happens once the
        // answer has come back.
        waitFor(() -> !screen.findViewById(R.id.sms_code_timer).isEnabled());

        ((EditText) screen.findViewById(R.id.sms_code)).setText(store.smsCodes.get(phone).code);
        ((EditText) screen.findViewById(R.id.pwd)).setText("abc12345");
        ((EditText) screen.findViewById(R.id.twp_pwd)).setText("abc12345");
        ((CheckBox) screen.findViewById(R.id.box_agree)).setChecked(true);
        // The code typed is the one the server issued for this number, so the server's check on it
        // can pass.
        screen.findViewById(R.id.register).performClick();

        // The screen closing marks the registration having finished.
        waitFor(screen::isFinishing);
        // The account the server created for the number holds the password that was typed.
        assertEquals("abc12345", store.usersByPhone.get(phone).pwd);
    }
}
