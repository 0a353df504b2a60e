/*
 * Drives the membership page under Robolectric against the shared vendor store. It seeds one
 * redeem card, enters its code in the page's redeem dialog, and then checks that the store marked
 * the card used and set the user's membership end. It then follows the title bar to the orders
 * page and on to the exchange records, where the card must show as the only row. Order matters:
 * the card must be in the store before the dialog is confirmed, and each later page is built from
 * the intent that the previous click started.
 */
package com.bridarex.vip;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.vip.activity.VipExchangeActivity;
import com.bridarex.vip.activity.VipMainActivity;
import com.bridarex.vip.activity.VipOrderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import vendorapi.Store;
import vendorapi.VipRoutes;

@RunWith(RobolectricTestRunner.class)
public class VipRedeemTest {

    /** A redeem card gives its days of membership once, and shows among the exchange records. */
    @Test
    public void aRedeemedCardGivesTheMembershipAndIsRecorded() {
        Store.User user = signedIn("13900000042", "abc12345");
        VipRoutes.Memberships memberships = VipRoutes.of(store());
        synchronized (store()) {
            // The card is put in under the store's lock because the server side reads the same
            // store. Its 90 days are what the end-date check below adds to today.
            memberships.cards.put("CARD-0042", new VipRoutes.RedeemCard("CARD-0042", "Quarter card", 90));
        }
        VipMainActivity vip = Robolectric.buildActivity(VipMainActivity.class).setup().visible().get();

        ((RelativeLayout) vip.findViewById(R.id.titleLayout)).getChildAt(2).performClick();
        // Clicking the title bar's third child opens the redeem dialog, so the latest shown dialog
        // is taken as that dialog.
        Dialog redeem = ShadowDialog.getLatestDialog();
        ((EditText) redeem.findViewById(R.id.welfareCodeInput)).setText("CARD-0042");
        redeem.findViewById(R.id.confirmCardView).performClick();
        // Waits until a showing dialog holds the success tips view; shownWith picks the last
        // showing dialog that has it.
        waitFor(() -> VipPurchaseTest.shownWith(R.id.successTips) != null);
        assertEquals(user.userId, memberships.cards.get("CARD-0042").usedBy);
        // LocalDate.toString gives yyyy-MM-dd, so this is a prefix match: a stored end that also
        // carries a time still passes, as long as its date is today plus 90 days.
        assertTrue(memberships.ends.get(user.userId).startsWith(LocalDate.now().plusDays(90).toString()));

        ((RelativeLayout) vip.findViewById(R.id.titleLayout)).getChildAt(3).performClick();
        // The title bar's fourth child starts the orders page; the intent it started is read from
        // the shadow and built into a live activity.
        Intent toOrders = shadowOf(vip).getNextStartedActivity();
        VipOrderActivity orders = Robolectric.buildActivity(VipOrderActivity.class, toOrders).setup().visible().get();
        orders.findViewById(R.id.titleLayout).findViewById(com.bridarex.baselib.R.id.tv_title_right).performClick();
        Intent toRecords = shadowOf(orders).getNextStartedActivity();
        assertEquals(VipExchangeActivity.class.getName(), toRecords.getComponent().getClassName());
        VipExchangeActivity records = Robolectric.buildActivity(VipExchangeActivity.class, toRecords).setup().visible().get();
        RecyclerView list = records.findViewById(R.id.recyclerView);
        // Exactly one record is expected, the card just redeemed.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Quarter card", ((TextView) list.getChildAt(0).findViewById(R.id.recordTitle)).getText().toString());
        assertEquals("CARD-0042", ((TextView) list.getChildAt(0).findViewById(R.id.recordDetail)).getText().toString());
    }
}
