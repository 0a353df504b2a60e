/*
 * Runs a VIP purchase through WeChat pay from start to finish. The WeChat package info is
 * installed so the payment SDK sees the app, a single monthly plan is offered, and the VIP screen
 * pays with the WeChat option. The test waits for the server to record a wechat order for this
 * user, takes the intent the SDK started, has WeChatApp build the reply and launches
 * WXPayEntryActivity with it. The entry activity finishes, and the VIP screen then shows the
 * failed-payment dialog.
 */
package com.bridarex.cn.aiothd.wxapi;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.bridarex.vip.R;
import com.bridarex.vip.VipPurchaseTest;
import com.bridarex.vip.activity.VipMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import vendorapi.Store;
import vendorapi.VipRoutes;
import wechat.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    /**
     * A WeChat payment goes to WeChat (its stand-in, installed on the phone), which answers it
     * unpaid at the app's entry screen; the answer ends in the failed-payment dialog.
     */
    @Test
    public void weChatPaymentResultReachesThePayScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(WeChatApp.packageInfo());
        Store.User user = signedIn("13900000121", "abc12345");
        VipRoutes.Memberships memberships = VipRoutes.of(store());
        synchronized (store()) {
            // Clearing the plans first leaves exactly one to buy, whatever earlier tests added to
            // the shared store.
            memberships.plans.clear();
            memberships.plans.add(new VipRoutes.Plan(1, "Month", "Cloud drive", 30.0, 30, "music_vip_month"));
        }
        VipPurchaseTest.bindCamera(user);
        VipMainActivity vip = Robolectric.buildActivity(VipMainActivity.class).setup().visible().get();
        VipPurchaseTest.pay(vip, R.id.wechatCheck);
        waitFor(() -> memberships.orders.stream().anyMatch(o -> "wechat".equals(o.channel)
                && user.userId.equals(o.params.get("buyerUid"))));

        // The SDK opens WeChat with the request; WeChat opens the app's entry screen with its answer.
        Intent[] request = new Intent[1];
        // Each poll stores the intent it takes; started intents that WeChatApp.opens rejects are
        // used up and skipped.
        waitFor(() -> (request[0] = shadowOf(app).getNextStartedActivity()) != null && WeChatApp.opens(request[0]));
        Intent answer = WeChatApp.answer(request[0]);
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();

        // isFinishing is already true after setup, so the entry activity ends itself while
        // handling the reply.
        assertEquals(true, entry.isFinishing());
        // The dialog's detail view is polled for first, as it may appear on the VIP screen only
        // after the reply is handled.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.resultDetail) != null);
        assertEquals(vip.getString(R.string.vip_pay_failed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.resultDetail)).getText().toString());
    }
}
