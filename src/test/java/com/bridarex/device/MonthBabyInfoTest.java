/*
 * Seeds the popup image in OSS, signs in, and waits for a presigned URL so the dialog can load the
 * image. It then shows MonthBabyInfoDialog on a bare FragmentActivity with a callback that sets an
 * AtomicBoolean. Tapping the content layout must run that callback and leave the dialog no longer
 * both added and showing.
 */
package com.bridarex.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.fragment.app.FragmentActivity;

import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.cn.aiothd.AppTestSupport;
import com.bridarex.device.dialog.MonthBabyInfoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import vendorapi.OssObjects;
import vendorapi.VendorApiServer;

/**
 * The home page's baby-info prompt (HomeFragment shows MonthBabyInfoDialog with the popup's
 * background image): the card shows over the page once the picture's OSS address resolves, and a
 * tap on the card closes it and runs the page's action.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthBabyInfoTest {

    @Test
    public void theBabyInfoPromptOpensTheBabyPage() {
        VendorApiServer.shared().oss.put(OssObjects.BUCKET, "popup/month3.png", new byte[]{1, 2, 3});
        AppTestSupport.signedIn("13800000009", "pwd12345");
        OssUtils.INSTANCE.fetchStsData(0);
        AppTestSupport.waitFor(() -> !OssUtils.INSTANCE.getPresignedUrl("popup/month3.png").isEmpty());

        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicBoolean babyPageOpened = new AtomicBoolean();
        // Java implements the Kotlin function type as a lambda that must return
        // kotlin.Unit.INSTANCE.
        MonthBabyInfoDialog prompt = MonthBabyInfoDialog.Companion.newInstance("popup/month3.png",
                () -> { babyPageOpened.set(true); return kotlin.Unit.INSTANCE; });
        // With cancelling turned off, back presses and outside taps cannot close the dialog, so
        // only the tap on the card can make it go.
        prompt.setCancelable(false);
        prompt.showDialog(home.getSupportFragmentManager(), "homeNotice");
        AppTestSupport.waitFor(() -> prompt.getDialog() != null && prompt.getDialog().isShowing());

        Dialog dialog = prompt.getDialog();
        assertNotNull(dialog.findViewById(R.id.iv_bg));
        dialog.findViewById(R.id.contentLayout).performClick();
        AppTestSupport.waitFor(babyPageOpened::get);
        assertTrue(babyPageOpened.get());
        // The check passes if either condition is false, so the dialog may be removed from the
        // fragment manager or only hidden.
        assertFalse(prompt.isAdded() && dialog.isShowing());
    }
}
