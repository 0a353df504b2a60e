/*
 * Checks that X5WebLauncher.openUrl starts WebActivity, that the page loads the given address in
 * its WebView, and that a title reported to the page's chrome client is copied into the title bar.
 */
package com.bridarex.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.bridarex.device.x5web.WebActivity;
import com.bridarex.device.x5web.X5WebLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * An in-app web page (X5WebLauncher.openUrl, as the install guidance link and the camera
 * pages open one) loads its address in the page's WebView and takes the page's title.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @Test
    public void aGuidePageOpensInTheAppWithItsTitle() {
        String url = "https://www.vendor.example/app-guide/gimbal-follow.html";
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
        // openUrl only records a started activity here; the test builds WebActivity from that
        // intent itself.
        X5WebLauncher.openUrl(camera, url);

        Intent started = shadowOf(camera).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        WebActivity page = Robolectric.buildActivity(WebActivity.class, started).setup().get();

        WebView webView = page.findViewById(R.id.baseWebView);
        ShadowWebView shadow = shadowOf(webView);
        // ShadowWebView remembers the last loadUrl call, so the address must reach the WebView
        // unchanged.
        assertEquals(url, shadow.getLastLoadedUrl());

        // Robolectric fetches no page, so the title callback is invoked by hand on the client the
        // page installed.
        shadow.getWebChromeClient().onReceivedTitle(webView, "Gimbal follow");
        assertEquals("Gimbal follow", ((TextView) page.findViewById(R.id.titleTxt)).getText().toString());
    }
}
