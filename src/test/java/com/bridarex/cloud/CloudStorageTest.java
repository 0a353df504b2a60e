package com.bridarex.cloud;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.bridarex.cloud.activity.CloudStorageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vendorapi.CloudRoutes;
import vendorapi.Store;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {

    /** CL2: the storage page counts the pictures and videos kept in the account's drive. */
    @Test
    public void storageCountsThePicturesAndVideosOfTheDrive() {
        Store.User user = signedIn("13900000021", "abc12345");
        CloudRoutes.Drives drives = CloudRoutes.of(store());
        synchronized (store()) {
            drives.files.add(new CloudRoutes.CloudFile("21", user.userId, "", 0, 2, "cloud/a.jpg", "cloud/a_thumb.jpg", "", "2026-03-01 10:00:00", ""));
            drives.files.add(new CloudRoutes.CloudFile("22", user.userId, "", 0, 2, "cloud/b.jpg", "cloud/b_thumb.jpg", "", "2026-03-02 10:00:00", ""));
            drives.files.add(new CloudRoutes.CloudFile("23", user.userId, "", 1, 2, "cloud/c.mp4", "cloud/c_thumb.jpg", "", "2026-03-02 11:00:00", ""));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudStorageActivity.class).putExtra("userId", user.userId);
        CloudStorageActivity storage = Robolectric.buildActivity(CloudStorageActivity.class, intent).setup().get();

        TextView photos = storage.findViewById(R.id.photoNumber);
        TextView videos = storage.findViewById(R.id.videoNumber);
        waitFor(() -> photos.getText().toString().contains("2"));
        assertEquals(storage.getString(R.string.cloud_backed_up) + 2 + storage.getString(R.string.cloud_zhang), photos.getText().toString());
        assertEquals(storage.getString(R.string.cloud_backed_up) + 1 + storage.getString(R.string.cloud_ge), videos.getText().toString());
    }
}
