/*
 * Checks that the permission screen's camera row follows the grant state. With no grant the row
 * shows the "to set" text. A tap on the row starts the app's details settings. After the camera
 * permission is granted, a pause and resume must make the row show the "opened" text.
 */
package com.bridarex.cn.aiothd.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.Settings;
import android.widget.TextView;

import com.bridarex.cn.aiothd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SystemPermissionActivityTest {

    /** Each permission shows whether it is granted, anew on return from the settings it opens. */
    @Test
    public void permissionRowsFollowTheGrants() {
        ActivityController<SystemPermissionActivity> controller = Robolectric.buildActivity(SystemPermissionActivity.class).setup();
        Activity screen = controller.get();
        TextView camera = screen.findViewById(R.id.camera_switch);
        // No camera grant has been made yet, so the row starts with the text for a permission
        // still to set.
        assertEquals(screen.getString(R.string.permission_to_set), camera.getText().toString());

        screen.findViewById(R.id.camera_layout).performClick();
        // This takes the started intent off the queue and checks that it targets the app details
        // settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        // The grant comes while the settings page is open, as a user granting it there would do.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A pause followed by a resume stands for coming back from settings, and the row is
        // expected to re-read the grant at that point.
        controller.pause().resume();
        assertEquals(screen.getString(R.string.permission_opened), camera.getText().toString());
    }
}
