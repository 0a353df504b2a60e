/*
 * Drives the camera album pages under Robolectric against the in-process vendor API store. Each
 * test signs in its own account and seeds that store's moments for its own camera id. It then
 * opens BabyAlbumActivity through openAlbum, the way a live page starts it, and clicks through
 * views while waiting on the screen or the store. The tests cover, in turn, the per-day rows, the
 * path from the album menu to a single picture page, and a gallery picture that goes through OSS
 * into the header record and shows again in a fresh album.
 */
package com.bridarex.device;

import static com.bridarex.cn.aiothd.AppTestSupport.routeInThisApp;
import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.babypro.activity.BabyProEveryDayClipsPicActivity;
import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.device.activity.BabyAlbumActivity;
import com.bridarex.device.activity.WonderfulMomentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import vendorapi.CloudRoutes;
import vendorapi.OssObjects;
import vendorapi.Store;
import vendorapi.TimeAlbumRoutes;
import vendorapi.VendorApiServer;

/**
 * Time album: opened from a camera's live page, the album lists that camera's wonderful
 * moments under their days, newest day first, under the header picture the user chose.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeAlbumTest {

    /**
     * Seeds seven moments on one day and one on a later day for album-cam, plus one for another
     * camera. It then checks that only album-cam's two days appear, newest first, with at most six
     * thumbnails per row and a count of the rest.
     */
    @Test
    @Config(qualifiers = "w411dp-h1200dp") // a screen tall enough for both days' rows
    public void theAlbumListsTheCamerasMomentsByDay() {
        // The account signed in here owns every moment seeded below through its userId.
        Store.User user = signedIn("13900000052", "abc12345");
        // Moments added to this list are what the album's later requests find, so they must be in
        // place before openAlbum.
        List<CloudRoutes.Moment> moments = CloudRoutes.of(store()).moments;
        for (int i = 1; i <= 7; i++) {
            // Ids run a11 to a17 and times run 01:00 to 07:00 on one day, giving that day seven
            // moments; the same path goes in the fourth and sixth arguments.
            moments.add(new CloudRoutes.Moment("a1" + i, "album-cam", user.userId, "m/cam_1" + i + ".jpg", "", "m/cam_1" + i + ".jpg", "", "2025-03-01 0" + i + ":00:00"));
        }
        // A single moment two days later, which must become the top row.
        moments.add(new CloudRoutes.Moment("a3", "album-cam", user.userId, "m/cam_3.jpg", "", "m/cam_3.jpg", "", "2025-03-03 10:00:00"));
        // Same account but another camera, on the day in between. The album filters by deviceId,
        // so no row for that day may appear and the child count stays at two.
        moments.add(new CloudRoutes.Moment("a4", "other-cam", user.userId, "m/cam_4.jpg", "", "m/cam_4.jpg", "", "2025-03-02 10:00:00"));

        BabyAlbumActivity album = openAlbum("album-cam");

        RecyclerView days = album.findViewById(R.id.albumView);
        // The rows as the screen shows them, laid out under the header.
        waitFor(() -> days.getChildCount() == 2);
        // Each row's label is the day of the month, a line break, then the month label. The later
        // day comes first, so rows run newest day first.
        assertEquals("3\n3月", dateShown(days, 0));
        assertEquals("1\n3月", dateShown(days, 1));
        assertNotNull("the newest day shows its moment", days.getChildAt(0).findViewById(R.id.like_image1));
        // A day with one moment has no second thumbnail view at all, not merely an empty one.
        assertNull("and no other", days.getChildAt(0).findViewById(R.id.like_image2));
        assertNotNull("the older day shows six of its seven moments", days.getChildAt(1).findViewById(R.id.like_image6));
        // Seven moments less the six thumbnails shown leaves one, written as "+1".
        assertEquals("+1", ((TextView) days.getChildAt(1).findViewById(R.id.moreTv)).getText().toString());
    }

    /** The album's menu opens the moments page: the camera's moments under their day; a tap opens one. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void theMomentsPageListsTheMomentsAndATapOpensOne() {
        // A fresh account and camera id, so moment-cam has exactly this one moment.
        Store.User user = signedIn("13900000054", "abc12345");
        CloudRoutes.of(store()).moments.add(new CloudRoutes.Moment("w1", "moment-cam", user.userId, "m/cam_5.jpg",
                "", "m/cam_5.jpg", "", "2025-03-04 10:00:00"));
        routeInThisApp();
        BabyAlbumActivity album = openAlbum("moment-cam");
        // The title bar's right icon opens a PopupMenu. ShadowPopupMenu keeps the latest one, so
        // the test fires the first item's listener directly instead of tapping a floating window.
        album.findViewById(R.id.iv_title_right).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));

        // The menu item starts the moments page for a result; its recorded intent is used to build
        // that page.
        Intent opened = shadowOf(album).getNextStartedActivityForResult().intent;
        WonderfulMomentActivity moments = Robolectric.buildActivity(WonderfulMomentActivity.class, opened).setup().visible().get();
        // The list lives in the page's current fragment, so it is reached through requireView once
        // setup has attached that fragment.
        RecyclerView list = moments.getCurrentFragment().requireView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 2); // the day's title, then its moment
        // Child 1 is the moment's row; child 0 is its day's title.
        list.getChildAt(1).performClick();
        // The picture, on the page of the album's flag ("babyPro").
        assertEquals(BabyProEveryDayClipsPicActivity.class.getName(),
                shadowOf(moments).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * The header: a picture picked from the gallery goes up to OSS and is the user's header on the
     * server, and the album opened again shows it.
     */
    @Test
    public void aPickedHeaderPictureIsKeptAndShownAgain() throws IOException {
        Store.User user = signedIn("13900000053", "abc12345");
        Application app = RuntimeEnvironment.getApplication();
        // Grants the media-read permissions first, so the gallery pick below runs without a
        // runtime permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        // Loads OSS STS credentials, then waits until a presigned URL can be made for a probe key.
        // This shows the upload side is ready before the picture is picked.
        OssUtils.INSTANCE.fetchStsData(0);
        waitFor(() -> !OssUtils.getPresignedUrl("probe").isEmpty());
        File picture = new File(app.getFilesDir(), "header.jpg");
        // A 64 by 48 solid blue JPEG in the app's files directory is what the gallery returns
        // below.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        BabyAlbumActivity album = openAlbum("header-cam");
        // Tapping the header opens a chooser dialog; its photo_album entry starts the gallery pick
        // for a result.
        album.findViewById(R.id.background).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_album).performClick();
        Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;
        // Hands the file's Uri back as the gallery's result, which begins the upload and the
        // header save.
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // Header records are keyed by userId; this user's entry appears only once the album has
        // sent the uploaded link to the server.
        Map<String, Map<String, Object>> headers = TimeAlbumRoutes.of(store());
        waitFor(() -> headers.containsKey(user.userId));
        String picLink = (String) headers.get(user.userId).get("picLink");
        // The link must match <userId>/album/album_<digits>.jpg, for example
        // u7/album/album_42.jpg. The assertion message carries the actual link.
        assertTrue(picLink, picLink.matches(user.userId + "/album/album_\\d+\\.jpg"));
        // The same key must exist in the OSS bucket, so the file was uploaded and not only
        // recorded.
        assertNotNull(VendorApiServer.shared().oss.get(OssObjects.BUCKET, picLink));

        // A second album for the same camera has to load the header from the server, not from the
        // first activity.
        ImageView header = openAlbum("header-cam").findViewById(R.id.background);
        // The kept picture, cropped to the header (the 48-pixel placeholder stands while none is).
        waitFor(() -> header.getDrawable() instanceof BitmapDrawable && header.getWidth() > 48
                && ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth() == header.getWidth());
    }

    /** The album page as a camera's live page opens it. */
    private static BabyAlbumActivity openAlbum(String deviceId) {
        // A bare AppCompatActivity plays the live page. ActivityNavigator.start on it is recorded
        // by its shadow rather than launching anything.
        AppCompatActivity live = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putInt("permissionStatus", 0);
        bundle.putString("flag", "babyPro");
        bundle.putInt("deviceType", 5);
        ActivityNavigator.start(live, BabyAlbumActivity.class, bundle);
        // The intent ActivityNavigator built, extras included, becomes the album's launch intent.
        // visible() attaches the window so the RecyclerView lays out its children.
        Intent opened = shadowOf(live).getNextStartedActivity();
        return Robolectric.buildActivity(BabyAlbumActivity.class, opened).setup().visible().get();
    }

    /**
     * Reads the date label of the child at that index, which follows the laid-out order, not the
     * adapter position.
     */
    private static String dateShown(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.dateTv)).getText().toString();
    }
}
