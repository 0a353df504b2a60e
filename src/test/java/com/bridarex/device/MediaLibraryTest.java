/*
 * Writes snapshot files into per-device folders under the app's files directory and registers each
 * with MediaFileDBUtils. It then opens MediaLibraryActivity for one device and searches the nested
 * fragments for the local photo grid. The grid fills in later, so the test idles the main looper
 * and sleeps in a bounded loop until the grid has items. It then checks that a header row comes
 * before the photo rows.
 */
package com.bridarex.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.database.MediaFileDBUtils;
import com.bridarex.device.activity.MediaLibraryActivity;
import com.bridarex.device.fragment.MediaLibraryFragment;
import com.bridarex.device.fragment.PhotoLocalFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** The local media library lists the snapshots the app saved for a camera, grouped by day. */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each snapshot is three bytes written under Photo/<device> and then announced to the media
     * database so the library can see it.
     */
    private void snapshot(String device, String name, long time) throws IOException {
        File dir = new File(context.getFilesDir(), "Photo/" + device);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The modification time is set after the stream closes, so the write itself cannot replace
        // the time set here.
        file.setLastModified(time);
        MediaFileDBUtils.INSTANCE.notifyImageChanged(file.getPath());
    }

    @Test
    public void theLibraryShowsACamerasSnapshotsUnderTheirDay() throws Exception {
        // a.jpg and b.jpg are 100 000 ms apart and are expected under a single day header, while
        // c.jpg belongs to another device and must not show.
        snapshot("library-cam1", "a.jpg", 1_700_000_000_000L);
        snapshot("library-cam1", "b.jpg", 1_700_000_100_000L);
        snapshot("library-cam2", "c.jpg", 1_700_000_000_000L);

        android.content.Intent intent = new android.content.Intent(context, MediaLibraryActivity.class)
                .putExtra("deviceId", "library-cam1").putExtra("isNeedBackButton", true);
        ActivityController<MediaLibraryActivity> controller =
                Robolectric.buildActivity(MediaLibraryActivity.class, intent).setup();
        MediaLibraryActivity activity = controller.get();

        RecyclerView grid = null;
        // The loop runs at most 100 rounds of 50 ms, about five seconds; the grid is looked up
        // again each round because the child fragment's view may not exist yet.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment library = activity.getSupportFragmentManager().findFragmentByTag("Fragment");
            assertNotNull(library);
            for (Fragment page : ((MediaLibraryFragment) library).getChildFragmentManager().getFragments()) {
                if (page instanceof PhotoLocalFragment && page.getView() != null) {
                    grid = page.getView().findViewById(R.id.recyclerView);
                }
            }
            if (grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0) break;
            Thread.sleep(50);
        }
        assertNotNull(grid);
        assertEquals("one day header and the camera's two snapshots", 3, grid.getAdapter().getItemCount());
        // View type 0 is the header at position 0 and type 1 a photo at position 1.
        assertEquals(0, grid.getAdapter().getItemViewType(0));
        assertEquals(1, grid.getAdapter().getItemViewType(1));
    }
}
