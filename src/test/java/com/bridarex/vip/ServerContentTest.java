/*
 * Loads a content file of membership plans into the server's store, then checks that the
 * membership page lists those plans in the file's order.
 */
package com.bridarex.vip;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.vip.activity.VipMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import vendorapi.ContentFile;
import vendorapi.VipRoutes;

@RunWith(RobolectricTestRunner.class)
public class ServerContentTest {

    /** The plans on sale that the server's content file holds are the plans the membership page lists. */
    @Test
    public void thePlansOfTheContentFileAreOnSale() throws IOException {
        signedIn("13900000046", "abc12345");
        // The file holds two plans as JSON. Only their names are asserted; ids, prices and product
        // identifiers just have to parse.
        Path file = Files.createTempFile("content", ".json");
        Files.write(file, ("{\"plans\": [{\"id\": 7, \"name\": \"Season\", \"label\": \"Cloud drive\", \"price\": 54.0,"
                + " \"deadlineDay\": 90, \"productIdentifier\": \"music_vip_season\"},"
                + " {\"id\": 8, \"name\": \"Year\", \"label\": \"Cloud drive\", \"price\": 198.0,"
                + " \"deadlineDay\": 365, \"productIdentifier\": \"music_vip_year\"}]}").getBytes(StandardCharsets.UTF_8));
        synchronized (store()) {
            // Clears the plans first, so plans seeded by other tests add no rows; the load then
            // adds only the file's two.
            VipRoutes.of(store()).plans.clear();
            ContentFile.load(store(), file);
        }
        // The page is made visible so the RecyclerView lays out its rows as children.
        VipMainActivity vip = Robolectric.buildActivity(VipMainActivity.class).setup().visible().get();

        RecyclerView plans = vip.findViewById(R.id.priceRecyclerView);
        // Two children means both plans were bound as rows.
        waitFor(() -> plans.getChildCount() == 2);
        assertEquals("Season", ((TextView) plans.getChildAt(0).findViewById(R.id.cardName)).getText().toString());
        assertEquals("Year", ((TextView) plans.getChildAt(1).findViewById(R.id.cardName)).getText().toString());
        // Closing the page keeps it from lingering into later tests.
        vip.finish();
    }
}
