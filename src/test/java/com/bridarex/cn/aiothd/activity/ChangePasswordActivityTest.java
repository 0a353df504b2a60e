/*
 * Changes the signed-in account's password through ChangePasswordActivity, then waits for the
 * server to hold the new password and for the phone to be signed out. The Store.User that signedIn
 * returns is the server's own row, so the test polls its fields directly.
 */
package com.bridarex.cn.aiothd.activity;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;

import com.bridarex.baselib.util.SpUtils;
import com.bridarex.cn.aiothd.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vendorapi.Store;
import vendorapi.VendorApiServer;
import com.bridarex.baselib.util.AppManager;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @BeforeClass
    public static void startServer() {
        // The shared server is started once, before any test in the class runs.
        VendorApiServer.shared();
    }

    /** A new password replaces the old one on the server, and the phone is signed out. */
    @Test
    public void newPasswordReplacesTheOldOneAndSignsOut() {
        Store.User user = signedIn("13800000002", "abc12345");
        // Pages earlier tests opened stay in the app's static list: they are not on this phone.
        AppManager.getInstance().activities.clear();
        Activity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();

        ((EditText) screen.findViewById(R.id.inputOldPw)).setText("abc12345");
        ((EditText) screen.findViewById(R.id.inputNewPw)).setText("xyz98765");
        ((EditText) screen.findViewById(R.id.confirmNewPwEt)).setText("xyz98765");
        screen.findViewById(R.id.confirmTv).performClick();
        // The change is sent to the server and is not finished when the click returns, so the test
        // polls the user's pwd instead of asserting it right away.
        waitFor(() -> "xyz98765".equals(user.pwd));

        // Sign-out is checked on both sides: USERUID becomes empty on the phone, and the user is
        // no longer the value of any token on the server.
        waitFor(() -> SpUtils.getString(screen, "USERUID").isEmpty());
        assertFalse(VendorApiServer.shared().store.usersByToken.containsValue(user));
    }
}
