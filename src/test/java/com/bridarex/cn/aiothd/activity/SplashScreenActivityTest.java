/*
 * Checks the launcher entry and its consent dialog. launch() resolves the launcher intent through
 * the package manager, which proves the manifest points at the splash screen, and then builds that
 * screen. One test agrees, waits for login to start and checks two stored flags. The other
 * declines, runs the main looper until it is idle, and expects the main screen with the agreement
 * flag stored as false.
 */
package com.bridarex.cn.aiothd.activity;

import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.appcompat.app.AlertDialog;

import com.bridarex.baselib.util.SpUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vendorapi.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * The shared server is started first, because the agree path runs a domain check against it.
     */
    @BeforeClass
    public static void startServer() {
        VendorApiServer.shared();
    }

    /** The screen the launcher icon opens, as Android resolves it from the manifest. */
    private static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // With no flags, resolveActivity returns the manifest's match for the launcher intent in
        // this package.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(SplashScreenActivity.class.getName(), launcher.activityInfo.name);
        // The launcher intent itself is handed to the screen, so it starts as a launcher tap would
        // start it.
        return Robolectric.buildActivity(SplashScreenActivity.class, main).setup().get();
    }

    /**
     * The first launch asks for consent; agreeing keeps the choice and, with no account on the
     * phone, goes on to login after the domain check.
     */
    @Test
    public void firstLaunchAsksConsentThenGoesToLogin() {
        Activity splash = launch();
        // The consent dialog is already open when setup returns, so the latest dialog is that
        // dialog.
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Login follows only after the asynchronous domain check, so the test polls instead of
        // asserting at once.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The default of true means this passes only if false was actually written.
        assertFalse(SpUtils.getBoolean(splash, "show_privacy", true));
        // The default of false means this passes only if true was written.
        assertTrue(SpUtils.getBoolean(splash, "IS_AGREE_PRIVACY", false));
    }

    /** Lite mode: declining opens the main screen at once, and the refusal is kept. */
    @Test
    public void decliningOpensTheMainScreenInLiteMode() {
        Activity splash = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining starts the main screen without any network round trip, so running the main
        // looper until idle is enough.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The default of true means this passes only if the refusal was stored as false.
        assertFalse(SpUtils.getBoolean(splash, "IS_AGREE_PRIVACY", true));
    }
}
