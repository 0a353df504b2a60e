package com.bridarex.baselib.dialog;

import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The shared CommonDialog follows the screen that asks for it. */
@RunWith(RobolectricTestRunner.class)
public class CommonDialogTest {

    @Test
    public void screenOpenedAfterTheOldOneClosedGetsItsOwnDialog() {
        ActivityController<Activity> older = Robolectric.buildActivity(Activity.class).setup();
        // Starts from no shared instance, as after a dialog was closed.
        CommonDialog.getOrCreate(older.get()).dismissDialog();
        CommonDialog asked = CommonDialog.getOrCreate(older.get());
        older.pause().stop().destroy();
        assertSame("the closed screen still gets its dialog to dismiss", asked, CommonDialog.getOrCreate(older.get()));

        Activity newer = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(newer, CommonDialog.getOrCreate(newer).getMContext());
    }
}
