/*
 * Checks the FM catalogue from the server to the album page. An album with one voice is added to
 * the store, and the FM panel fragment is attached to a bare activity. The test clicks the album's
 * row and replays the Intent the click started to open the album list, which must show just that
 * lullaby. The titles helper forces a layout at phone size, so the RecyclerView has child rows to
 * read.
 */
package com.bridarex.babypro;

import static com.bridarex.cn.aiothd.AppTestSupport.clickRow;
import static com.bridarex.cn.aiothd.AppTestSupport.routeInThisApp;
import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.babypro.activity.BabyProFMListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.monitor.BabyFmFragment;
import vendorapi.FmRoutes;

@RunWith(RobolectricTestRunner.class)
public class FmCatalogueTest {

    /** The camera's FM panel lists the server's albums, and an album opens its lullabies. */
    @Test
    public void theServersAlbumsAndTheirLullabiesAreListed() {
        signedIn("13900000049", "abc12345");
        routeInThisApp();
        // The store is shared with the routes that answer the pages' requests, so the album is
        // added under its lock.
        synchronized (store()) {
            FmRoutes.addAlbum(store(), "fm-c5", "Night songs", "For bedtime", "").addVoice("v-c5", "Moon song", "Piano", 180, "");
        }
        FragmentActivity live = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BabyFmFragment panel = BabyFmFragment.newInstance(null, "cam-fm", "", "", new ArrayList<>(), "Music", "0", "", 0);
        // commitNow attaches the panel synchronously, so getView() is non-null on the next line.
        live.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();

        RecyclerView albums = panel.getView().findViewById(R.id.recyclerView);
        // The albums load asynchronously. waitFor polls until the adapter exists and a laid-out
        // row carries the album's title.
        waitFor(() -> albums.getAdapter() != null && titles(albums, R.id.tv_music_title).contains("Night songs"));
        clickRow(albums, titles(albums, R.id.tv_music_title).indexOf("Night songs"));
        // Robolectric records the started Intent rather than launching it. Its fmId extra must be
        // the id given to addAlbum.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("fm-c5", opened.getStringExtra("fmId"));

        // The recorded Intent is built into a new activity, as the system would launch it.
        BabyProFMListActivity list = Robolectric.buildActivity(BabyProFMListActivity.class, opened).setup().get();
        RecyclerView lullabies = list.findViewById(R.id.recyclerView);
        // Exactly one row is expected, because the album holds a single voice.
        waitFor(() -> lullabies.getAdapter() != null && lullabies.getAdapter().getItemCount() == 1);
        assertEquals("[Moon song]", titles(lullabies, R.id.tv_music_title).toString());
        list.finish();
    }

    /** The texts of the rows' views of this id, the list laid out on a phone's screen. */
    private static ArrayList<String> titles(RecyclerView list, int id) {
        // Without a measure and layout pass, a RecyclerView under Robolectric has no child views.
        // Exact 1080 by 1920 specs give it room for the rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ArrayList<String> texts = new ArrayList<>();
        // Only rows laid out as children are read, so rows below the screen height would be
        // missed.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is taken to hold a TextView with this id. A row without one throws a
            // NullPointerException.
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
