package com.bridarex.cn.aiothd.wxapi;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.vip.R;
import com.bridarex.vip.activity.VipMainActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import com.bridarex.baselib.database.DeviceDbUtils;
import com.bridarex.baselib.database.entity.DeviceInfoEntity;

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
        DeviceInfoEntity camera = new DeviceInfoEntity();
        camera.deviceId = "cam-" + user.userId;
        camera.deviceType = 30;
        camera.deviceName = "Nursery";
        camera.uId = user.userId;
        camera.originalUid = "";
        DeviceDbUtils.saveDevices(RuntimeEnvironment.getApplication(), Collections.singletonList(camera));
        VipMainActivity vip = Robolectric.buildActivity(VipMainActivity.class).setup().visible().get();

        RecyclerView plans = vip.findViewById(R.id.priceRecyclerView);
        waitFor(() -> plans.getChildCount() == 1);
        vip.findViewById(R.id.agreementCheckBox).performClick();
        vip.findViewById(R.id.payOpenTextView).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView)).getChildCount() == 1);
        Dialog accounts = ShadowDialog.getLatestDialog();
        ((RecyclerView) accounts.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        accounts.findViewById(R.id.confirmCardView).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != accounts
                && ShadowDialog.getLatestDialog().findViewById(R.id.wechatCheck) != null);
        Dialog pay = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.wechatCheck).performClick();
        pay.findViewById(R.id.confirmCardView).performClick();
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
