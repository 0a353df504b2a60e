/*
 * Drives the time diary pages under Robolectric against the vendor API server, whose store each
 * test seeds while holding its lock before opening a page. Each test signs in a different account,
 * and its seeded rows and assertions are keyed by that account's userId. The first test checks
 * that liked moments are grouped by day. The second saves a capsule through HttpUtils, then checks
 * the capsule page and the intent its row starts. The third runs the template export from one
 * cached picture and checks both the saved capsule and its uploaded objects.
 */
package com.bridarex.time_diary;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.time_diary.activity.ObmeTixActivity;
import com.bridarex.time_diary.activity.ObmeTixPlayActivity;
import com.bridarex.time_diary.activity.TemplateExportActivity;
import com.bridarex.time_diary.activity.TimeDiaryMainActivity;
import com.bridarex.time_diary.data.LikeDateData;
import com.bridarex.time_diary.database.MaterialCacheEntity;
import com.bridarex.time_diary.database.MaterialCacheUtils;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.time_diary.http.HttpUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ui.obmetix.LikeDateAdapter;
import vendorapi.CloudRoutes;
import vendorapi.OssObjects;
import vendorapi.Store;
import vendorapi.TimeDiaryRoutes;
import vendorapi.VendorApiServer;

@RunWith(RobolectricTestRunner.class)
public class TimeCapsuleTest {

    /** The diary page lists the moments the account liked, one row a day, newest day first. */
    @Test
    public void diaryPageListsLikedMomentsByDay() {
        Store.User user = signedIn("13900000063", "abc12345");
        List<CloudRoutes.Moment> moments = CloudRoutes.of(store()).moments;
        // The store is shared with the server, so it is changed under its lock. The three moments
        // are two liked ones on different days and one unliked one on the same day as m2, so the
        // page should show two day rows, not three.
        synchronized (store()) {
            moments.add(moment("m1", user, "2026-03-02 10:00:00", true));
            moments.add(moment("m2", user, "2026-03-01 09:00:00", true));
            moments.add(moment("m3", user, "2026-03-01 11:00:00", false));
        }
        TimeDiaryMainActivity page = Robolectric.buildActivity(TimeDiaryMainActivity.class).setup().get();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // The adapter and its data both arrive asynchronously, so the check polls until the
        // adapter exists and holds exactly two days.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        List<LikeDateData> days = ((LikeDateAdapter) list.getAdapter()).getData();
        // Newest day first, so m1's day leads.
        assertEquals("2026-03-02", days.get(0).getDate());
        // The older day holds only m2, because m3 on that same day is not liked and must be left
        // out.
        assertEquals(1, days.get(1).getInfo().size());
        assertEquals("m2", days.get(1).getInfo().get(0).getBabyId());
    }

    /**
     * Builds a moment owned by the user, with ids and keys derived from id: for m1 they are
     * dev-m1, moments/m1.jpg and moments/m1_thumb.jpg. liked is set after construction because the
     * constructor does not take it.
     */
    private static CloudRoutes.Moment moment(String id, Store.User user, String time, boolean liked) {
        CloudRoutes.Moment moment = new CloudRoutes.Moment(id, "dev-" + id, user.userId, "moments/" + id + ".jpg", "",
                "moments/" + id + "_thumb.jpg", "0", time);
        moment.liked = liked;
        return moment;
    }

    /** A capsule the export saved shows on the time capsule page, and a tap plays its video. */
    @Test
    public void savedCapsuleIsListedAndOpensItsPlayer() {
        Store.User user = signedIn("13900000061", "abc12345");
        AtomicBoolean saved = new AtomicBoolean();
        // The player intent must carry exactly this key, so it is kept to compare against below.
        String video = "ObmeTix/" + user.userId + "/180_1700000000.mp4";
        // Saves the capsule through the upload helper. The callbacks return null to satisfy their
        // Unit-returning Kotlin function types, and the success callback flips saved.
        HttpUtils.INSTANCE.uploadObmeTixVideo(RuntimeEnvironment.getApplication(), "ObmeTix/" + user.userId + "/180_1700000000_thumb.png",
                6, video, null, () -> { saved.set(true); return null; }, () -> null);
        // The page is opened only after the save has finished, so its first load already includes
        // the capsule.
        waitFor(saved::get);

        ObmeTixActivity page = Robolectric.buildActivity(ObmeTixActivity.class).setup().get();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // Exactly one row: the capsule this account saved.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, page.findViewById(R.id.contentLayout).getVisibility());

        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
        // Calls the item click listener directly for row 0 with a null view, as a tap on the first
        // row would, without laying out the list.
        adapter.getOnItemClickListener().onItemClick(adapter, null, 0);
        // getNextStartedActivity hands back the intent the click started, which must open the
        // player with the capsule's video key and its creator's id.
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(ObmeTixPlayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(video, started.getStringExtra("videoUrl"));
        assertEquals(user.userId, started.getStringExtra("createId"));
    }

    /** The export makes the video of the chosen template and the cached pictures, uploads it with its cover, and saves the capsule. */
    @Test
    public void exportUploadsTheVideoAndSavesTheCapsule() throws IOException {
        Store.User user = signedIn("13900000062", "abc12345");
        Application app = RuntimeEnvironment.getApplication();
        // The export reads images and video, so these media permissions must be granted before the
        // page starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        // Fetches the storage credentials, then polls until a presigned URL can be made, so the
        // export's uploads do not start without them.
        OssUtils.INSTANCE.fetchStsData(0);
        waitFor(() -> !OssUtils.getPresignedUrl("probe").isEmpty());

        // The template file holds plain text bytes and reaches the page only through its path, in
        // the pagPath extra.
        File template = new File(app.getFilesDir(), "full_moon.pag");
        Files.write(template.toPath(), "PAG template".getBytes());
        File picture = new File(app.getFilesDir(), "1700000000.jpg");
        // A 64x48 solid blue JPEG in the files dir becomes the one cached picture.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MaterialCacheEntity material = new MaterialCacheEntity();
        material.setUri(picture.getPath());
        // The export takes its pictures from the material cache, so this picture is registered
        // there by its path.
        MaterialCacheUtils.INSTANCE.insert(app, material);

        // The videoType given here comes back below as the capsule's type.
        Intent intent = new Intent(app, TemplateExportActivity.class).putExtra("videoType", 1)
                .putExtra("birthDay", "2026-01-01").putExtra("pagPath", template.getPath());
        // setup() alone starts the export, so no reference to the page is kept.
        Robolectric.buildActivity(TemplateExportActivity.class, intent).setup();

        List<Map<String, Object>> capsules = TimeDiaryRoutes.of(store());
        // The capsule list is shared across tests, so the wait and the lookup both filter by this
        // account's createId.
        waitFor(() -> capsules.stream().anyMatch(c -> user.userId.equals(c.get("createId"))));
        Map<String, Object> capsule = capsules.stream().filter(c -> user.userId.equals(c.get("createId"))).findFirst().get();
        assertEquals(1, capsule.get("type"));
        assertEquals("video", capsule.get("warmVO"));
        String video = (String) capsule.get("video");
        // The key must follow ObmeTix/<userId>/30_<digits>.mp4. Passing video as the message shows
        // the actual key if the match fails.
        assertTrue(video, video.matches("ObmeTix/" + user.userId + "/30_\\d+\\.mp4"));
        // The cover's key is the video's with .mp4 replaced, so .../30_123.mp4 gives
        // .../30_123_thumb.png.
        assertEquals(video.replace(".mp4", "_thumb.png"), capsule.get("cover"));
        OssObjects oss = VendorApiServer.shared().oss;
        // Both the video and its cover must really be stored in the bucket, not only named in the
        // capsule.
        assertNotNull(oss.get(OssObjects.BUCKET, video));
        assertNotNull(oss.get(OssObjects.BUCKET, (String) capsule.get("cover")));
    }
}
