/*
 * Opens WiFiStatusActivity through ActivityNavigator from a plain activity, with strength and
 * quality passed as string extras. It then reads the text views the page fills. The first test
 * checks both percentages and the low rating for a strength of 25 and a quality of 60. The second
 * checks that a quality already ending in a percent sign is not given a second one.
 */
package com.bridarex.device;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.device.activity.WiFiStatusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * A camera's weak-signal prompt opens the Wi-Fi status page with the camera's strength and
 * quality (as BabyCameraFragment does); the page rates the signal and shows both in percent.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiStatusTest {

    @Test
    public void aWeakCameraSignalIsShownAsLow() {
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle bundle = new Bundle();
        // Strength comes as a number, an underscore, then a band; only the number is shown, so
        // "25_2.4G" becomes "25%".
        bundle.putString("wifi_strength", "25_2.4G");
        // Quality here is a bare number; the page appends the sign.
        bundle.putString("wifi_quality", "60");
        ActivityNavigator.start(camera, WiFiStatusActivity.class, bundle);

        Intent started = shadowOf(camera).getNextStartedActivity();
        assertEquals(WiFiStatusActivity.class.getName(), started.getComponent().getClassName());
        WiFiStatusActivity page = Robolectric.buildActivity(WiFiStatusActivity.class, started).setup().get();

        assertEquals("25%", ((TextView) page.findViewById(R.id.tv_signal_strength)).getText().toString());
        assertEquals("60%", ((TextView) page.findViewById(R.id.tv_signal_quality)).getText().toString());
        // The expected rating comes from the string resource, so the check holds in any locale.
        assertEquals(page.getString(R.string.wifi_signal_quality_low),
                ((TextView) page.findViewById(R.id.tv_wifi_status)).getText().toString());
    }

    /** A quality the camera already gives in percent is shown with one percent sign. */
    @Test
    public void aQualityInPercentKeepsOnePercentSign() {
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putString("wifi_strength", "45_2.4G");
        // Already "60%", so the expected text stays "60%" rather than gaining a second sign.
        bundle.putString("wifi_quality", "60%");
        ActivityNavigator.start(camera, WiFiStatusActivity.class, bundle);

        WiFiStatusActivity page = Robolectric.buildActivity(WiFiStatusActivity.class,
                shadowOf(camera).getNextStartedActivity()).setup().get();

        // Strength 45 likewise shows only the part before the underscore.
        assertEquals("45%", ((TextView) page.findViewById(R.id.tv_signal_strength)).getText().toString());
        assertEquals("60%", ((TextView) page.findViewById(R.id.tv_signal_quality)).getText().toString());
    }
}
