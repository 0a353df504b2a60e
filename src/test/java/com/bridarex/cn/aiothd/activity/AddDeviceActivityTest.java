package com.bridarex.cn.aiothd.activity;

import static com.bridarex.cn.aiothd.AppTestSupport.clickRow;
import static com.bridarex.cn.aiothd.AppTestSupport.nextPage;
import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baby2plus.activity.Baby2PlusBlueScanActivity;
import com.bridarex.baby2plus.activity.Baby2PlusConnectGuideActivity;
import com.bridarex.cn.aiothd.R;
import com.bridarex.cn.aiothd.bean.AddDeviceResMsgBean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.adapter2.AddDeviceAdapter;
import vendorapi.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

    @BeforeClass
    public static void startServer() {
        VendorApiServer.shared();
    }

    /**
     * The products on sale are listed by family; the 2new camera asks how it is to be paired,
     * and the Bluetooth way leads through its pairing guide to the scan for type 34.
     */
    @Test
    public void productLeadsThroughItsGuideToTheScan() {
        signedIn("13800000041", "abc12345");
        Activity page = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        RecyclerView cameras = page.findViewById(R.id.babyRecyclerView);
        waitFor(() -> cameras.getAdapter().getItemCount() > 0);
        assertEquals(2, ((RecyclerView) page.findViewById(R.id.aiRecyclerView)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) page.findViewById(R.id.growthRecyclerView)).getAdapter().getItemCount());
        // The lists are what the pull-to-refresh layout shows.
        assertSame(page.findViewById(R.id.smartRefreshLayout), cameras.getParent().getParent().getParent());

        List<AddDeviceResMsgBean> products = ((AddDeviceAdapter) cameras.getAdapter()).getData();
        int position = 0;
        while (!products.get(position).getProductId().equals("5d9da380dabbcf8ea34343")) {
            position++;
        }
        clickRow(cameras, position);
        Activity bindType = nextPage(page, BabyBindTypeActivity.class);
        bindType.findViewById(R.id.tipsLayout).performClick();
        Activity guide = nextPage(bindType, Baby2PlusConnectGuideActivity.class);
        guide.findViewById(R.id.tv_next_wifi).performClick();

        Intent scan = shadowOf(guide).getNextStartedActivity();
        assertEquals(Baby2PlusBlueScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(34, scan.getIntExtra("deviceType", 0));
    }

    /**
     * A product listed under an id this app does not know (a newer product, "000000") still gets
     * its row in its family's list, with no name; a tap on it opens nothing.
     */
    @Test
    public void productOfAnUnknownIdIsListedWithoutAName() {
        signedIn("13800000042", "abc12345");
        Activity page = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        RecyclerView cameras = page.findViewById(R.id.babyRecyclerView);
        waitFor(() -> cameras.getAdapter().getItemCount() > 0);
        AddDeviceAdapter adapter = (AddDeviceAdapter) cameras.getAdapter();
        // Listed as the page lists the server's products: added to the family's list, handed over.
        List<AddDeviceResMsgBean> products = adapter.getData();
        products.add(new AddDeviceResMsgBean("000000", 3, ""));
        adapter.setNewData(products);
        int position = products.size() - 1;

        clickRow(cameras, position);
        TextView name = cameras.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.deviceNameView);
        assertEquals("", name.getText().toString());
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
