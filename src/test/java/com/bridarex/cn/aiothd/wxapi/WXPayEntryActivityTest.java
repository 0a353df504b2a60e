package com.bridarex.cn.aiothd.wxapi;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.bridarex.vip.R;
import com.bridarex.vip.VipPurchaseTest;
import com.bridarex.vip.activity.VipMainActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vendorapi.Store;
import vendorapi.VipRoutes;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    /** A12: a WeChat payment that WeChat reports as not made ends in the failed-payment dialog. */
    @Test
    public void weChatPaymentResultReachesThePayScreen() {
        Store.User user = signedIn("13900000121", "abc12345");
        VipRoutes.Memberships memberships = VipRoutes.of(store());
        synchronized (store()) {
            memberships.plans.clear();
            memberships.plans.add(new VipRoutes.Plan(1, "Month", "Cloud drive", 30.0, 30, "music_vip_month"));
        }
        VipPurchaseTest.bindCamera(user);
        VipMainActivity vip = Robolectric.buildActivity(VipMainActivity.class).setup().visible().get();
        VipPurchaseTest.pay(vip, R.id.wechatCheck);
        waitFor(() -> memberships.orders.stream().anyMatch(o -> "wechat".equals(o.channel)
                && user.userId.equals(o.params.get("buyerUid"))));

        // WeChat opens the app's entry screen, and its SDK hands the payment's result to onResp.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        entry.onResp(resp);

        assertEquals(true, entry.isFinishing());
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.resultDetail) != null);
        assertEquals(vip.getString(R.string.vip_pay_failed),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.resultDetail)).getText().toString());
    }
}
