/*
 * Drives the babypro2 FM pages against a camera reached over the TUTK layer. linkedLiveTab builds
 * a camera and opens the main page with it. It then hands the live tab's video view a surface so
 * it links, and waits for the basis info the camera reports. Each test opens FM pages on top and
 * checks the effect on the camera or on the list. Each test then destroys its controllers, newest
 * first, so their threads and listeners do not reach later tests.
 */
package com.bridarex.babypro2;

import static com.bridarex.cn.aiothd.AppTestSupport.clickRow;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.babypro.bean.FMBean;
import com.bridarex.babypro.bean.FMListBean;
import com.bridarex.babypro2.activity.BabyPro2FMListActivity;
import com.bridarex.babypro2.activity.BabyPro2FMPlayDetailActivity;
import com.bridarex.babypro2.activity.BabyPro2FMTimerCloseActivity;
import com.bridarex.babypro2.activity.BabyPro2MainActivity;
import com.bridarex.babypro2.activity.BabyPro2NurseryRhymesTimeActivity;
import com.bridarex.babypro2.base.BabyPro2Application;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.cn.aiothd.AppTestSupport;
import com.tutk.IOTC.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import app.adapter4.FmAdapter;
import app.adapter4.FmListAdapter;
import baby.monitor.ObveRaFragment;
import config.TutkConfig;
import vendorapi.FmRoutes;

@RunWith(RobolectricTestRunner.class)
public class BabyPro2FmPagesTest {

    /** babypro2's main page as Home's card opens it, its live tab showing: the live tab links the TUTK camera tutkId. */
    private static ActivityController<BabyPro2MainActivity> linkedLiveTab(String tutkId, String nickname, String phone) {
        // Set before the main page is built, so any code reading this property sees the key pair.
        System.setProperty("libimagedecrypt.tencentKey", "stand-in-app-key,stand-in-app-secret");
        AppTestSupport.signedIn(phone, "pwd12345");
        Application app = RuntimeEnvironment.getApplication();
        // Sets registTutk, so the pages proceed past the registration check that otherwise runs at
        // app start.
        SpUtils.put(app, "registTutk", true);
        // As these builder calls set them, the camera's TUTK id sits in the IP-address field, the
        // account in the server-address field, and the password derived from nickname and id in
        // the server-name field.
        MyCamera camera = new MyCamera.CameraBuilder().withUid("Nursery").withDeviceNickname(nickname)
                .withIpAddress(tutkId).withServerAddress(TutkConfig.account)
                .withServerName(ScreenUtils.generatePassword(nickname, tutkId)).withOnlineStatus(9)
                .withDeviceSerial("Nursery").withEncryptionKey("0").withVideoWidth(1).build();
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        // Clearing the shared basis info first means the wait below passes only on info from this
        // link, not from an earlier test.
        BabyPro2Application.setBasisInfo(null);
        ActivityController<BabyPro2MainActivity> main = Robolectric.buildActivity(BabyPro2MainActivity.class,
                new Intent(app, BabyPro2MainActivity.class).putExtras(bundle)).setup();
        // The cast assumes the main page's device fragment is the live view.
        ObveRaFragment live = (ObveRaFragment) main.get().deviceFragment;
        // Robolectric creates no real surface, so the listener is called by hand with a 1280 by
        // 720 texture to start the stream and the link.
        live.videoMonitor.surfaceListener.onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 1280, 720);
        // Basis info is set only once the camera answers, which marks the link as ready for the FM
        // pages.
        waitFor(() -> BabyPro2Application.getBasisInfo() != null);
        return main;
    }

    /** Once the live tab has linked the camera, the FM timer's 30-minute row sets the camera to stop playing after 30 minutes. */
    @Test
    public void timerRowSetsTheCamerasPlayTime() {
        // Each test uses its own TUTK id, nickname and account, so device state does not carry
        // from one test to the next.
        ActivityController<BabyPro2MainActivity> main = linkedLiveTab("BABYPRO2TUTK0000T1", "BABYPRO20003", "13800000903");
        ActivityController<BabyPro2FMTimerCloseActivity> timer = Robolectric.buildActivity(BabyPro2FMTimerCloseActivity.class).setup();
        // Row index 2 is taken to be the 30-minute option.
        AppTestSupport.clickRow(timer.get().findViewById(R.id.recyclerVie), 2);
        // The camera's answer updates the basis info, where PLAYTIME reads back as the string 30.
        waitFor(() -> "30".equals(BabyPro2Application.getBasisInfo().getPLAYTIME()));
        // Destroying the pages, newest first, stops their threads and listeners before the next
        // test.
        timer.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /**
     * An album's page keeps running once its lullabies are listed, while the camera's
     * once-a-second play-info replies name no current lullaby (nothing plays yet).
     */
    @Test
    public void albumPageKeepsRunningWhilePlayInfoNamesNoLullaby() {
        ActivityController<BabyPro2MainActivity> main = linkedLiveTab("BABYPRO2TUTK0000F2", "BABYPRO20005", "13800000905");
        synchronized (store()) {
            // The album holds one voice, so its page should list exactly one lullaby.
            FmRoutes.addAlbum(store(), "fm-p3", "Night songs", "For bed", "").addVoice("v-p3", "Moon song", "Harp", 120, "");
        }
        Intent albumPage = new Intent(RuntimeEnvironment.getApplication(), BabyPro2FMListActivity.class)
                .putExtra("deviceId", "BABYPRO20005").putExtra("fmId", "fm-p3").putExtra("name", "Night songs");
        ActivityController<BabyPro2FMListActivity> list = Robolectric.buildActivity(BabyPro2FMListActivity.class, albumPage).setup();
        // The list fills asynchronously from the server, so the test polls for the adapter and its
        // single row.
        waitFor(() -> list.get().adapter != null && list.get().adapter.getItemCount() == 1);
        // The condition never holds, so this waits out about three seconds while the page handles
        // the camera's once-a-second play-info replies.
        AppTestSupport.waitUntil(3, () -> false); // the page handles the play-info replies of 3 s
        // The row still names the lullaby after those replies, so they did not clear or replace
        // the list.
        assertEquals("Moon song", list.get().adapter.getData().get(0).getVoiceName());
        list.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /**
     * With the live tab's camera linked, the nursery-rhymes page's FM tab lists the server's
     * albums, an album opens its lullabies, and a lullaby picked opens the player, which has the
     * camera play it.
     */
    @Test
    public void aLullabyPickedFromAnAlbumPlaysOnTheCamera() {
        String tutkId = "BABYPRO2TUTK0000F1";
        ActivityController<BabyPro2MainActivity> main = linkedLiveTab(tutkId, "BABYPRO20004", "13800000904");
        synchronized (store()) {
            FmRoutes.addAlbum(store(), "fm-p2", "Cradle songs", "For naps", "").addVoice("v-p2", "Star song", "Harp", 120, "");
        }
        Application app = RuntimeEnvironment.getApplication();

        ActivityController<BabyPro2NurseryRhymesTimeActivity> rhymes = Robolectric.buildActivity(BabyPro2NurseryRhymesTimeActivity.class,
                new Intent(app, BabyPro2NurseryRhymesTimeActivity.class).putExtra("permissionStatus", 0)).setup();
        View page = rhymes.get().getWindow().getDecorView();
        // The page is measured and laid out at phone size, so its FM fragment's list can lay out
        // rows.
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 1080, 1920);
        // The FM tab's fragment builds its view and adapter asynchronously, so both are polled.
        waitFor(() -> rhymes.get().fmFragment.getView() != null
                && ((RecyclerView) rhymes.get().fmFragment.getView().findViewById(R.id.recyclerView)).getAdapter() != null);
        RecyclerView albums = rhymes.get().fmFragment.getView().findViewById(R.id.recyclerView);
        List<FMBean> albumRows = ((FmAdapter) albums.getAdapter()).getData();
        // The album's position is looked up by id, since other albums may also be listed. The
        // index stays -1 if no row matches.
        int album = -1;
        for (int i = 0; i < albumRows.size(); i++) {
            if ("fm-p2".equals(albumRows.get(i).getFmId())) album = i;
        }
        clickRow(albums, album);
        // The click records the album page's Intent rather than launching it. That Intent is
        // checked and then built into the list page.
        Intent albumPage = shadowOf(rhymes.get()).getNextStartedActivity();
        assertEquals(BabyPro2FMListActivity.class.getName(), albumPage.getComponent().getClassName());

        ActivityController<BabyPro2FMListActivity> list = Robolectric.buildActivity(BabyPro2FMListActivity.class, albumPage).setup();
        waitFor(() -> list.get().adapter != null && list.get().adapter.getItemCount() == 1);
        List<FMListBean.FMListDetailBean> songs = list.get().adapter.getData();
        assertEquals("Star song", songs.get(0).getVoiceName());
        // clickRow lays the row out first. The pick itself is made by clicking the row's
        // parentLayout view on the next line.
        clickRow(list.get().recyclerView, 0); // lays the row out; a song is picked on its body
        list.get().recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.parentLayout).performClick();
        Intent playerPage = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(BabyPro2FMPlayDetailActivity.class.getName(), playerPage.getComponent().getClassName());

        ActivityController<BabyPro2FMPlayDetailActivity> player = Robolectric.buildActivity(BabyPro2FMPlayDetailActivity.class, playerPage).setup();
        // Polls the device's FM_PLAY setting until it holds the album id, the voice id and play.
        // This shows the player's command reached the camera.
        waitFor(() -> "fm-p2,v-p2,play".equals(StandInDevice.of(tutkId).setting("FM_PLAY")));
        // Pages are destroyed newest first, ending with the main page that holds the link.
        player.pause().stop().destroy();
        list.pause().stop().destroy();
        rhymes.pause().stop().destroy();
        main.pause().stop().destroy();
    }
}
