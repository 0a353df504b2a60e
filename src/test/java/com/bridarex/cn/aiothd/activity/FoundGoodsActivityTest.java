/*
 * Checks the goods page against the vendor server. One item is registered in the shop routes, the
 * page loads it into its list, and a tap on the row's buy button must be counted on that item.
 * Robolectric does not lay views out by itself, so the test measures and lays out the list by hand
 * on each poll. Rows only become children after that.
 */
package com.bridarex.cn.aiothd.activity;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.cn.aiothd.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vendorapi.ShopRoutes;
import vendorapi.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class FoundGoodsActivityTest {

    /**
     * Touching the shared server before any test means it is already running when the activity
     * sends its first request.
     */
    @BeforeClass
    public static void startServer() {
        VendorApiServer.shared();
    }

    /** The shop lists the goods the server recommends, and a tap on "buy" is counted there. */
    @Test
    public void shopListsTheGoodsAndCountsATapOnBuy() {
        signedIn("13900000091", "abc12345");
        ShopRoutes.Goods cot = new ShopRoutes.Goods("g1", "Travel cot", "399", "299", "600123");
        ShopRoutes.of(VendorApiServer.shared().store).add(cot);
        Activity screen = Robolectric.buildActivity(FoundGoodsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The list must sit directly inside the refresh layout, not wrapped in another view.
        assertSame(screen.findViewById(R.id.smartRefreshLayout), list.getParent());

        // Each poll re-measures and lays out a 1080 by 1920 area, so a row that arrived since the
        // last poll becomes a child.
        waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() == 1;
        });
        View row = list.getChildAt(0);
        assertEquals("Travel cot", ((TextView) row.findViewById(R.id.goodsTitle)).getText().toString());
        // Of the two prices given to the item, the row is expected to show "299" after the
        // currency sign.
        assertEquals("￥299", ((TextView) row.findViewById(R.id.goodsPreferentialPrice)).getText().toString());

        row.findViewById(R.id.goBuyGoods).performClick();
        // The counter is read on the same item object that was registered, so the count shows the
        // tap reached the server.
        waitFor(() -> cot.clicks == 1);
    }
}
