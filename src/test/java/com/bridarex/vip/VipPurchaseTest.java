package com.bridarex.vip;

import static com.bridarex.cn.aiothd.AppTestSupport.openFrom;
import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.database.DeviceDbUtils;
import com.bridarex.baselib.database.entity.DeviceInfoEntity;
import com.bridarex.cn.aiothd.activity.MainActivity;
import com.bridarex.vip.activity.VipMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import vendorapi.Store;
import vendorapi.VipRoutes;

@RunWith(RobolectricTestRunner.class)
public class VipPurchaseTest {

    /** A camera of a type the membership covers, bound to the user: on the server, whose list Home saves over the phone's, and on the phone. */
    public static void bindCamera(Store.User user) {
        Map<String, Object> bound = new LinkedHashMap<>();
        bound.put("deviceId", "cam-" + user.userId);
        bound.put("deviceType", 30);
        bound.put("deviceName", "Nursery");
        bound.put("uId", user.userId);
        bound.put("tutkId", "cam-" + user.userId);
        synchronized (store()) {
            user.devices.add(bound);
        }
        DeviceInfoEntity camera = new DeviceInfoEntity();
        camera.deviceId = "cam-" + user.userId;
        camera.deviceType = 30;
        camera.deviceName = "Nursery";
        camera.uId = user.userId;
        camera.originalUid = "";
        DeviceDbUtils.saveDevices(RuntimeEnvironment.getApplication(), Collections.singletonList(camera));
    }

    /** Picks the plan, the account and the way to pay (its check's id), as the user does. */
    public static void pay(VipMainActivity vip, int payWay) {
        RecyclerView plans = vip.findViewById(R.id.priceRecyclerView);
        waitFor(() -> plans.getChildCount() == 1);
        vip.findViewById(R.id.agreementCheckBox).performClick();
        vip.findViewById(R.id.payOpenTextView).performClick();

        waitFor(() -> shownWith(R.id.recyclerView) != null
                && ((RecyclerView) shownWith(R.id.recyclerView).findViewById(R.id.recyclerView)).getChildCount() == 1);
        Dialog accounts = shownWith(R.id.recyclerView);
        ((RecyclerView) accounts.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        accounts.findViewById(R.id.confirmCardView).performClick();

        waitFor(() -> shownWith(payWay) != null);
        Dialog pay = shownWith(payWay);
        pay.findViewById(payWay).performClick();
        pay.findViewById(R.id.confirmCardView).performClick();
    }

    /** Pays with Alipay; answers the result dialog. */
    static Dialog buyWithAlipay(VipMainActivity vip) {
        pay(vip, R.id.alipayCheck);
        waitFor(() -> shownWith(R.id.resultDetail) != null);
        return shownWith(R.id.resultDetail);
    }

    /** The last dialog on show that holds the view: Home's membership offer, answered late, may open over the page's. */
    static Dialog shownWith(int viewId) {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(viewId) != null).reduce((a, b) -> b).orElse(null);
    }

    /** Buying a plan orders it, and the order stays unpaid: the membership is not given. */
    @Test
    public void aPlanBoughtWithAlipayStaysUnpaid() {
        Store.User user = signedIn("13900000041", "abc12345");
        VipRoutes.Memberships memberships = VipRoutes.of(store());
        synchronized (store()) {
            memberships.plans.clear();
            memberships.plans.add(new VipRoutes.Plan(1, "Month", "Cloud drive", 30.0, 30, "music_vip_month"));
        }
        bindCamera(user);
        // Opened as the app opens it: the VIP badge by the house name on Home.
        Intent toVip = openFrom(Robolectric.buildActivity(MainActivity.class).setup(), com.bridarex.cn.aiothd.R.id.tv_device_house_name);
        assertEquals(VipMainActivity.class.getName(), toVip.getComponent().getClassName());
        VipMainActivity vip = Robolectric.buildActivity(VipMainActivity.class, toVip).setup().visible().get();

        Dialog result = buyWithAlipay(vip);

        assertEquals(vip.getString(R.string.vip_pay_failed), ((TextView) result.findViewById(R.id.resultDetail)).getText().toString());
        List<VipRoutes.Order> orders = memberships.orders.stream()
                .filter(o -> user.userId.equals(o.params.get("buyerUid"))).collect(Collectors.toList());
        assertEquals(1, orders.size());
        VipRoutes.Order order = orders.get(0);
        assertEquals("alipay", order.channel);
        assertEquals(user.userId, order.params.get("vipUid"));
        assertEquals(0, order.payTradeStatus);
        assertFalse(memberships.ends.containsKey(user.userId));
    }
}
