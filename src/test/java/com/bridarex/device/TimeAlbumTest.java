package com.bridarex.device;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.util.ActivityNavigator;
import com.bridarex.device.activity.BabyAlbumActivity;
import com.bridarex.device.adapter.BabyAlbumAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import vendorapi.CloudRoutes;
import vendorapi.Store;

/**
 * D2 time album: opened from a camera's live page, the album lists that camera's wonderful
 * moments under their days, newest day first.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeAlbumTest {

    @Test
    public void theAlbumListsTheCamerasMomentsByDay() {
        Store.User user = signedIn("13900000052", "abc12345");
        List<CloudRoutes.Moment> moments = CloudRoutes.of(store()).moments;
        moments.add(new CloudRoutes.Moment("a1", "album-cam", user.userId, "m/cam_1.jpg", "", "m/cam_1.jpg", "", "2025-03-01 08:00:00"));
        moments.add(new CloudRoutes.Moment("a2", "album-cam", user.userId, "m/cam_2.jpg", "", "m/cam_2.jpg", "", "2025-03-01 09:00:00"));
        moments.add(new CloudRoutes.Moment("a3", "album-cam", user.userId, "m/cam_3.jpg", "", "m/cam_3.jpg", "", "2025-03-03 10:00:00"));
        moments.add(new CloudRoutes.Moment("a4", "other-cam", user.userId, "m/cam_4.jpg", "", "m/cam_4.jpg", "", "2025-03-02 10:00:00"));

        AppCompatActivity live = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", "album-cam");
        bundle.putInt("permissionStatus", 0);
        bundle.putString("flag", "babyPro");
        bundle.putInt("deviceType", 5);
        ActivityNavigator.start(live, BabyAlbumActivity.class, bundle);
        Intent opened = shadowOf(live).getNextStartedActivity();
        BabyAlbumActivity album = Robolectric.buildActivity(BabyAlbumActivity.class, opened).setup().visible().get();

        RecyclerView days = album.findViewById(R.id.albumView);
        waitFor(() -> days.getAdapter().getItemCount() == 2);
        BabyAlbumAdapter adapter = (BabyAlbumAdapter) days.getAdapter();
        assertEquals("the older day holds its two moments", 2, adapter.getData().get(1).getInfo().size());
        assertEquals("3\n3月", dateShown(adapter, days, 0));
        assertEquals("1\n3月", dateShown(adapter, days, 1));
    }

    private static String dateShown(BabyAlbumAdapter adapter, RecyclerView list, int position) {
        BaseViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.dateTv)).getText().toString();
    }
}
