/*
 * Checks the camera access log from both ends. DeviceAccessUtils.accessDevice reports an entry,
 * and the test reads it back from the vendor server's store. DeviceAccessRecordsActivity, started
 * through ActivityNavigator with a deviceId extra, shows the store's entries as day rows, each
 * holding a nested list of entries. The tests read the first day's label, action and masked
 * account; fold a day, add a newer entry, reload and check the new top row is open; and check the
 * report sent for a camera of another type. Each test uses its own device id and phone, so entries
 * from other tests cannot match its checks.
 */
package com.bridarex.device;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.device.activity.DeviceAccessRecordsActivity;
import com.bridarex.device.util.DeviceAccessUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import vendorapi.DeviceRoutes;
import vendorapi.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * Access log: a talk over a type-37 camera's intercom is reported by the app, and the camera's
 * access log lists it under today with the caller's masked phone.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAccessRecordsTest {

    @Test
    public void anIntercomUseIsListedUnderToday() {
        Store.User user = signedIn("13900000045", "abc12345");
        AppCompatActivity camera = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The store is polled for an entry with this device id, so the check does not depend on
        // when the report arrives.
        DeviceAccessUtils.INSTANCE.accessDevice(camera, "cam-45", 37, "uid-45", "intercom");
        waitFor(() -> DeviceRoutes.accessLog(store()).stream()
                .anyMatch(r -> "cam-45".equals(r.get("deviceId"))));

        Bundle bundle = new Bundle();
        bundle.putString("deviceId", "cam-45");
        ActivityNavigator.start(camera, DeviceAccessRecordsActivity.class, bundle);
        DeviceAccessRecordsActivity page = Robolectric.buildActivity(DeviceAccessRecordsActivity.class,
                shadowOf(camera).getNextStartedActivity()).setup().visible().get();
        RecyclerView days = page.findViewById(R.id.recyclerView);
        // assertSame compares the exact layout instance, so any change in how deeply the list is
        // nested under the refresh layout fails here.
        assertSame(page.findViewById(R.id.smartRefreshLayout), days.getParent().getParent()); // with its empty view
        // Waiting on both the adapter count and the child count means the row has a bound view;
        // until then findViewHolderForAdapterPosition returns null.
        waitFor(() -> days.getAdapter().getItemCount() == 1 && days.getChildCount() == 1);

        RecyclerView.ViewHolder today = days.findViewHolderForAdapterPosition(0);
        assertEquals(page.getString(R.string.today), ((TextView) today.itemView.findViewById(R.id.dateView)).getText().toString());
        RecyclerView entries = today.itemView.findViewById(R.id.recordsRecyclerView);
        // The nested list is measured with zero specs and laid out in a 1000 by 1000 box by hand,
        // so it binds its first entry before that entry is looked up.
        entries.measure(0, 0);
        entries.layout(0, 0, 1000, 1000);
        RecyclerView.ViewHolder entry = entries.findViewHolderForAdapterPosition(0);
        assertEquals(page.getString(R.string.device_access_speech), ((TextView) entry.itemView.findViewById(R.id.accessAction)).getText().toString());
        // The expected text keeps the first three characters and everything from index 7 on, with
        // four asterisks in place of indexes 3 to 6; an 11-digit phone shows 3 digits, four
        // asterisks, then 4 digits.
        assertEquals(user.phone.substring(0, 3) + "****" + user.phone.substring(7),
                ((TextView) entry.itemView.findViewById(R.id.accessAccount)).getText().toString());
    }

    /**
     * A day folded away stays the only folded one: a refresh that lists a newer day above it, in
     * the row the folded day had, shows the newer day's entries.
     */
    @Test
    public void aFoldedDayLeavesTheNewerDayUnfoldedAfterARefresh() {
        Store.User user = signedIn("13900000046", "abc12345");
        AppCompatActivity camera = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The entry is written straight into the store so its createTime can be set a day back,
        // which a report sent now cannot give; the time uses the pattern yyyy-MM-dd HH:mm:ss.
        Map<String, Object> yesterdays = new LinkedHashMap<>();
        yesterdays.put("deviceId", "cam-46");
        yesterdays.put("deviceType", "37");
        yesterdays.put("originalUid", "uid-46");
        yesterdays.put("phone", user.phone);
        yesterdays.put("userId", user.userId);
        yesterdays.put("model", "");
        yesterdays.put("appVersion", "");
        yesterdays.put("remarks", "intercom");
        yesterdays.put("createTime", LocalDateTime.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        DeviceRoutes.accessLog(store()).add(yesterdays);

        Bundle bundle = new Bundle();
        bundle.putString("deviceId", "cam-46");
        ActivityNavigator.start(camera, DeviceAccessRecordsActivity.class, bundle);
        DeviceAccessRecordsActivity page = Robolectric.buildActivity(DeviceAccessRecordsActivity.class,
                shadowOf(camera).getNextStartedActivity()).setup().visible().get();
        RecyclerView days = page.findViewById(R.id.recyclerView);
        waitFor(() -> days.getAdapter().getItemCount() == 1 && days.getChildCount() == 1);
        View yesterday = days.findViewHolderForAdapterPosition(0).itemView;
        // Tapping the date header folds the day, and the wait ends once that day's nested entry
        // list is GONE.
        yesterday.findViewById(R.id.dateLayout).performClick();
        waitFor(() -> yesterday.findViewById(R.id.recordsRecyclerView).getVisibility() == View.GONE);

        // The new report is dated today, so after the reload there are two day rows, and today
        // must take position 0, the row yesterday had while folded.
        DeviceAccessUtils.INSTANCE.accessDevice(camera, "cam-46", 37, "uid-46", "intercom");
        waitFor(() -> DeviceRoutes.accessLog(store()).stream()
                .filter(r -> "cam-46".equals(r.get("deviceId"))).count() == 2);
        // loadRecords is called directly instead of pulling the refresh layout, and it refills the
        // same adapter on the page that is already open.
        page.loadRecords();
        waitFor(() -> days.getAdapter().getItemCount() == 2 && days.getChildCount() == 2);

        View today = days.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(page.getString(R.string.today), ((TextView) today.findViewById(R.id.dateView)).getText().toString());
        assertEquals(View.VISIBLE, today.findViewById(R.id.recordsRecyclerView).getVisibility());
        // The arrow's rotation of -90 is checked together with the visible list, so both signs of
        // the open state must agree for the new top row.
        assertEquals(-90f, today.findViewById(R.id.expandView).getRotation(), 0f);
    }

    /** Opening a camera of another type than 37 is reported too, as a connect. */
    @Test
    public void aConnectToAnyCameraIsReported() {
        signedIn("13900000047", "abc12345");
        AppCompatActivity camera = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Type 30 is reported with the accessDevice remark, and the wait matches the device id and
        // the remark together.
        DeviceAccessUtils.INSTANCE.accessDevice(camera, "cam-47", 30, "uid-47", "accessDevice");
        waitFor(() -> DeviceRoutes.accessLog(store()).stream()
                .anyMatch(r -> "cam-47".equals(r.get("deviceId")) && "accessDevice".equals(r.get("remarks"))));
    }
}
