/*
 * Buys a plan for a signed-in account whose camera is shared with another phone, then follows the
 * success dialog to the invite page and sends the invitation. It checks that this phone got a push
 * and that exactly one invitation was recorded for it.
 */
package com.bridarex.vip;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PaidAlipay;
import com.bridarex.vip.activity.VipInviteActivity;
import com.bridarex.vip.activity.VipMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import vendorapi.Store;
import vendorapi.VipRoutes;

@RunWith(RobolectricTestRunner.class)
public class VipInviteTest {

    /** After a paid plan, the accounts the user's camera is shared with are invited. */
    @Test
    public void afterAPaidPlanTheAccountsOfASharedCameraAreInvited() {
        Store.User user = signedIn("13900000044", "abc12345");
        VipRoutes.Memberships memberships = VipRoutes.of(store());
        synchronized (store()) {
            memberships.plans.clear();
            // With only this one plan on sale, the buy flow has a single plan to pick.
            memberships.plans.add(new VipRoutes.Plan(4, "Year", "Cloud drive", 198.0, 365, "music_vip_year"));
            // The share record gives this user's camera to one other phone under a display name;
            // that phone is the account the invite page should list.
            Map<String, Object> share = new LinkedHashMap<>();
            share.put("deviceId", "cam-" + user.userId);
            share.put("ownerUid", user.userId);
            share.put("phone", "13900000045");
            share.put("shareName", "Grandpa");
            share.put("img", "");
            store().shares.add(share);
        }
        // Reuses VipPurchaseTest's helpers for binding the camera and for paying.
        VipPurchaseTest.bindCamera(user);
        VipMainActivity vip = Robolectric.buildActivity(VipMainActivity.class).setup().visible().get();

        Dialog result;
        // PaidAlipay is closed when the try block ends, so it applies only to this purchase.
        try (PaidAlipay paid = new PaidAlipay()) {
            result = VipPurchaseTest.buyWithAlipay(vip);
        }
        assertEquals(vip.getString(R.string.vip_pay_success), ((TextView) result.findViewById(R.id.resultDetail)).getText().toString());
        result.findViewById(R.id.confirmCardView).performClick();

        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda stores it to use
        // after the wait.
        waitFor(() -> (next[0] = shadowOf(vip).getNextStartedActivity()) != null);
        assertEquals(VipInviteActivity.class.getName(), next[0].getComponent().getClassName());
        VipInviteActivity invite = Robolectric.buildActivity(VipInviteActivity.class, next[0]).setup().visible().get();
        RecyclerView accounts = invite.findViewById(R.id.recyclerView);
        // One row: the single shared account.
        waitFor(() -> accounts.getChildCount() == 1);
        invite.findViewById(R.id.postInviteCardView).performClick();

        // The push and a single matching invitation show that one tap invited that phone exactly
        // once.
        waitFor(() -> memberships.pushedPhones.contains("13900000045"));
        assertEquals(1, memberships.invitations.stream().filter(i -> user.userId.equals(i.get("puid"))
                && "13900000045".equals(i.get("phone"))).count());
    }
}
