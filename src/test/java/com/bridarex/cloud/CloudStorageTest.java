package com.bridarex.cloud;

import static com.bridarex.cn.aiothd.AppTestSupport.cloudTab;
import static com.bridarex.cn.aiothd.AppTestSupport.openFrom;
import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.cloud.activity.CloudStorageActivity;
import com.bridarex.cn.aiothd.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import vendorapi.CloudRoutes;
import vendorapi.Store;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {

    /**
     * From the start: the Cloud tab of the main screen (simple mode) shows a member's
     * drive, and its counts open the storage page, which counts the pictures and videos.
     */
    @Test
    public void theCloudTabShowsTheDriveAndItsStorage() {
        Store.User user = signedIn("13900000021", "abc12345");
        CloudRoutes.Drives drives = CloudRoutes.of(store());
        synchronized (store()) {
            // The first two files differ from the third in the fourth argument (0 against 1) and
            // in their extension; the counts of 2 pictures and 1 video asserted below rest on that
            // split.
            drives.files.add(new CloudRoutes.CloudFile("21", user.userId, "", 0, 2, "cloud/a.jpg", "cloud/a_thumb.jpg", "", "2026-03-01 10:00:00", ""));
            drives.files.add(new CloudRoutes.CloudFile("22", user.userId, "", 0, 2, "cloud/b.jpg", "cloud/b_thumb.jpg", "", "2026-03-02 10:00:00", ""));
            drives.files.add(new CloudRoutes.CloudFile("23", user.userId, "", 1, 2, "cloud/c.mp4", "cloud/c_thumb.jpg", "", "2026-03-02 11:00:00", ""));
        }
        ActivityController<MainActivity> screen = cloudTab(user);
        RecyclerView days = screen.get().findViewById(R.id.albumRecyclerView);
        // The timestamps fall on 2026-03-01 and 2026-03-02, so three files form two day groups.
        waitFor(() -> days.getAdapter().getItemCount() == 2);
        Intent intent = openFrom(screen, R.id.collectView);
        assertEquals(CloudStorageActivity.class.getName(), intent.getComponent().getClassName());
        // The page is built from the intent that collectView's tap would start.
        CloudStorageActivity storage = Robolectric.buildActivity(CloudStorageActivity.class, intent).setup().get();

        TextView photos = storage.findViewById(R.id.photoNumber);
        TextView videos = storage.findViewById(R.id.videoNumber);
        // The counts load asynchronously, so the test waits for the digit before comparing whole
        // texts.
        waitFor(() -> photos.getText().toString().contains("2"));
        // Each label is the cloud_backed_up string, then the count, then a unit string:
        // cloud_zhang for pictures and cloud_ge for videos.
        assertEquals(storage.getString(R.string.cloud_backed_up) + 2 + storage.getString(R.string.cloud_zhang), photos.getText().toString());
        assertEquals(storage.getString(R.string.cloud_backed_up) + 1 + storage.getString(R.string.cloud_ge), videos.getText().toString());
    }
}
