/*
 * Opens the Wi-Fi connection guide for a signed-in user who has not granted location permission.
 * It taps next, reads the newest dialog as a PermissionDialog, checks the wording of its two
 * buttons, and cancels it.
 */
package com.bridarex.babypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bridarex.babypro.activity.BabyProConnectGuideActivity;
import com.bridarex.cn.aiothd.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.permission.PermissionDialog;

/**
 * Without the location permission, the guide's "next" explains why it asks in the permission
 * dialog, whose buttons say what they do; "Cancel" closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class BabyProGuidePermissionTest {

    @Test
    public void guideAsksForLocationWithWordedButtons() {
        // A signed-in account is set up before the guide page is built.
        AppTestSupport.signedIn("13800000059", "abc12345");
        Application app = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so the guide's views exist before the click. The
        // FLAG_AROUT extra is passed to the page as given.
        BabyProConnectGuideActivity guide = Robolectric.buildActivity(BabyProConnectGuideActivity.class,
                new Intent(app, BabyProConnectGuideActivity.class).putExtra("FLAG_AROUT", "5d9da380dabbcf2ea451111")).setup().get();

        guide.findViewById(R.id.tv_next_wifi).performClick();
        // Idling the main looper runs the work the click posted, so the dialog is shown before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The cast assumes the newest dialog is the permission one. Any other dialog fails here
        // with a ClassCastException.
        PermissionDialog dialog = (PermissionDialog) ShadowDialog.getLatestDialog();
        assertEquals("Allow", dialog.confirmButton.getText().toString());
        assertEquals("Cancel", dialog.cancelButton.getText().toString());
        dialog.cancelButton.performClick();
        // Idling again lets the dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
