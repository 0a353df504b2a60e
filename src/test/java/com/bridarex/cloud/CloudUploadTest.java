/*
 * Walks one picture from the phone's media list to the cloud drive and its OSS bucket. The test
 * first has the app fetch its OSS credentials and waits until a presigned URL can be made. It
 * opens the album page from the Cloud tab, writes a small red JPEG and records it in the media
 * database. It then picks the newest source, ticks the first picture of the first day and taps
 * upload. Last, it expects exactly one drive file, under a key built from the user id and file
 * name. The stored object must carry the app's encryption header, and the thumbnail must be stored
 * too.
 */
package com.bridarex.cloud;

import static com.bridarex.cn.aiothd.AppTestSupport.cloudTab;
import static com.bridarex.cn.aiothd.AppTestSupport.openFrom;
import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.baselib.database.entity.MediaFileEntity;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.cloud.activity.CloudAlbumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import vendorapi.CloudRoutes;
import vendorapi.OssObjects;
import vendorapi.Store;
import vendorapi.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {

    /** A picture of the phone's library goes, encrypted, to OSS and into the drive. */
    @Test
    public void aLibraryPictureIsUploadedToOssAndKeptInTheDrive() throws IOException {
        Store.User user = signedIn("13900000011", "abc12345");
        Application app = RuntimeEnvironment.getApplication();
        // What the start does (SplashScreenActivity): fetch the OSS credentials.
        OssUtils.INSTANCE.fetchStsData(0);
        // An empty presigned URL means the credentials have not come back yet, so the upload would
        // have nothing to sign with.
        waitFor(() -> !OssUtils.getPresignedUrl("probe").isEmpty());
        // The main screen rescans the phone's media at its start; the picture comes after.
        Intent intent = openFrom(cloudTab(user), R.id.uploadView);
        assertEquals(CloudAlbumActivity.class.getName(), intent.getComponent().getClassName());

        // A 64x48 red picture in the app's files directory, compressed as JPEG at quality 90.
        File photo = new File(app.getFilesDir(), "IMG_20260301_100000.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaFileEntity entity = new MediaFileEntity();
        entity.setFileName(photo.getName());
        entity.setImgUrl(photo.getPath());
        entity.setTimestamp(System.currentTimeMillis());
        // Saving the entity with its path and the current time puts it in the media database that
        // the album page lists.
        MediaFileDBUtils.INSTANCE.saveFile(app, entity);

        CloudAlbumActivity album = Robolectric.buildActivity(CloudAlbumActivity.class, intent).setup().visible().get();
        RecyclerView sources = album.findViewById(R.id.sourceRecyclerView);
        // More than one source row must be shown; the last one is tapped to list the new picture.
        waitFor(() -> sources.getChildCount() > 1);
        sources.getChildAt(sources.getChildCount() - 1).performClick();

        RecyclerView days = album.findViewById(R.id.marvellousDataRecyclerView);
        // The day list and its inner picture list both fill asynchronously, so both must have a
        // row before one is ticked.
        waitFor(() -> days.getChildCount() > 0
                && ((RecyclerView) days.getChildAt(0).findViewById(R.id.recyclerView)).getChildCount() > 0);
        ViewGroup picture = (ViewGroup) ((RecyclerView) days.getChildAt(0).findViewById(R.id.recyclerView)).getChildAt(0);
        picture.findViewById(R.id.checkBox).performClick();
        // The upload starts from the picture ticked in its checkbox just before.
        album.findViewById(R.id.uploadLayout).performClick();

        CloudRoutes.Drives drives = CloudRoutes.of(store());
        // The drive gets its record only after the upload, so the test polls for it.
        waitFor(() -> !drives.filesOf(user.userId).isEmpty());
        List<CloudRoutes.CloudFile> files = drives.filesOf(user.userId);
        assertEquals(1, files.size());
        // For user 42 this key would be cloud/BabyCam/42/Album/IMG_20260301_100000.jpg.
        assertEquals("cloud/BabyCam/" + user.userId + "/Album/" + photo.getName(), files.get(0).url);
        OssObjects oss = VendorApiServer.shared().oss;
        byte[] uploaded = oss.get(OssObjects.BUCKET, files.get(0).url);
        assertNotNull(uploaded);
        // Uploaded as the app encrypted it, not as the plain picture.
        assertArrayEquals("IDF1".getBytes(), Arrays.copyOf(uploaded, 4));
        // The thumbnail named in the record must be stored in the same bucket.
        assertNotNull(oss.get(OssObjects.BUCKET, files.get(0).thumbnail));
    }
}
