/*
 * Drives the same-style editor end to end against the in-process vendor server. The test signs in,
 * waits for OSS credentials, and seeds one template, the template's two OSS objects and a local
 * clip file. It then walks the editor, export and share pages by handing each page's next started
 * intent to Robolectric. The clock shadow lets the editor's background polling run in real time
 * while the main looper keeps the paused clock. The checks cover the chosen template id, the share
 * screen's class, the use count written into the seeded template map, and a MediaStore insert of
 * the exported file.
 */
package com.bridarex.device;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.clips.activity.ClipTheSameExportActivity;
import com.bridarex.clips.activity.ClipTheSameMainActivity;
import com.bridarex.clips.activity.ClipTheSameResultShareActivity;
import com.bridarex.baselib.util.oss.OssUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import vendorapi.ClipRoutes;
import vendorapi.OssObjects;
import vendorapi.VendorApiServer;

/**
 * Same-style video: a clip opened in the editor takes the server's first free template; saving
 * exports it, counts the template's use and opens the share screen on the exported video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClipTheSameTest.SleepingSystemClock.class)
public class ClipTheSameTest {

    /** The editor's video view polls its player every 100 ms on its own thread: that thread sleeps in real time, as on a phone, rather than moving the test's clock on. */
    @Implements(SystemClock.class)
    public static class SleepingSystemClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            // Callers on the main looper keep the paused-clock behaviour, so sleeping there still
            // advances Robolectric's virtual time; only other threads fall through to a real
            // sleep.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowPausedSystemClock.sleep(millis);
                return;
            }
            // Other threads block for real, and on interruption the flag is set again so whoever
            // owns the thread can still see it and stop.
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void savingAClipExportsItAndOpensTheShareScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        signedIn("13900000054", "abc12345");
        // Fetching STS credentials completes later, so the next line polls a presigned URL for any
        // key until it is non-empty; that keeps the editor from opening before OSS addresses can
        // be built.
        OssUtils.INSTANCE.fetchStsData(0);
        waitFor(() -> !OssUtils.getPresignedUrl("probe").isEmpty());
        // The test keeps this map reference because the use count is read back from this same map
        // at the end, after it has been added to the server's template list.
        Map<String, Object> template = new LinkedHashMap<>();
        template.put("id", "tpl-7");
        template.put("name", "Sunny");
        template.put("pagName", "sunny.pag");
        template.put("audioName", "sunny.wav");
        template.put("editableImageIndex", "0");
        template.put("deviceType", 1);
        ClipRoutes.of(store()).templates.add(template);
        // The template's pagName and audioName match the keys of these two bucket objects, so both
        // files can be found under the names the template gives.
        VendorApiServer.shared().oss.put(OssObjects.BUCKET, "sunny.pag", "PAG template".getBytes());
        VendorApiServer.shared().oss.put(OssObjects.BUCKET, "sunny.wav", "template audio".getBytes());
        File clip = new File(app.getFilesDir(), "cam_1741000000.mp4");
        // The clip's bytes are arbitrary; what matters later is its file name, because the
        // exported video's name is checked to start with this file's stem.
        byte[] video = {1, 2, 3, 4, 5, 6, 7, 8};
        Files.write(clip.toPath(), video);

        // The clip button of the liked-video page.
        AppCompatActivity player = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A plain host activity launches the editor, so the intent built by the static starter can
        // be captured and replayed into Robolectric as the clip button would send it.
        ClipTheSameMainActivity.start(player, 5, clip.getPath());
        ActivityController<ClipTheSameMainActivity> editorPage = Robolectric.buildActivity(ClipTheSameMainActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().visible();
        ClipTheSameMainActivity editor = editorPage.get();
        RecyclerView templates = editor.findViewById(R.id.popup_clip_items_pag);
        // The template list fills after a server round trip; waiting for its first item makes sure
        // the seeded template is loaded before save is tapped.
        waitFor(() -> templates.getAdapter().getItemCount() > 0);

        editor.findViewById(R.id.tv_save).performClick();
        Intent export = shadowOf(editor).getNextStartedActivity();
        // The export intent must carry the id of the template the editor picked, which here can
        // only be the one seeded.
        assertEquals("tpl-7", export.getStringExtra("selectPagId"));
        ClipTheSameExportActivity exporting = Robolectric.buildActivity(ClipTheSameExportActivity.class, export).setup().get();
        Intent[] share = new Intent[1];
        // The one-element array lets the lambda pass the started intent out, since a lambda can
        // capture only effectively final locals; the wait ends once the export page has started
        // its next activity.
        waitFor(() -> (share[0] = shadowOf(exporting).getNextStartedActivity()) != null);
        assertEquals(ClipTheSameResultShareActivity.class.getName(), share[0].getComponent().getClassName());
        // Integer.valueOf(1).equals is used because get returns null until the count is written,
        // and comparing that null this way gives false instead of failing on unboxing.
        waitFor(() -> Integer.valueOf(1).equals(template.get("uses")));
        // The export is saved to the phone's videos under the name the share screen shows.
        String name = new File(share[0].getStringExtra("videoPath")).getName();
        // Only the prefix and the extension are fixed, since the part after the clip's stem is not
        // known in advance.
        assertEquals(true, name.startsWith("cam_1741000000_") && name.endsWith(".mp4"));
        // The insert must target the external video collection and carry the same display name as
        // the file the share intent points to.
        waitFor(() -> shadowOf(app.getContentResolver()).getInsertStatements().stream().anyMatch(insert ->
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(insert.getUri())
                        && name.equals(insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME))));
        // The editor is taken through pause, stop and destroy so that its lifecycle ends inside
        // the test.
        editorPage.pause().stop().destroy();
    }
}
