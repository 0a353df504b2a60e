/*
 * Drives the liked-video player through the whole like-and-save flow. The test seeds a moment in
 * the cloud store and its video in OSS, and registers shadow media for the downloaded file and for
 * all four bundled songs. It then opens MyLikeVideoPlayActivity with the extras the moments page
 * sends, and taps like. The expected saved file is the video bytes followed by the music bytes.
 * Both waits poll state that fills in later: first the download and the chosen song, then the
 * server's like flag and the saved mix.
 */
package com.bridarex.device;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static com.bridarex.cn.aiothd.AppTestSupport.store;
import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;

import com.bridarex.baselib.util.oss.OssUtils;
import com.bridarex.device.activity.MyLikeVideoPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import app.config.AppConstants;
import app.config.StoragePaths;
import vendorapi.CloudRoutes;
import vendorapi.OssObjects;
import vendorapi.Store;
import vendorapi.VendorApiServer;

/**
 * Liked clips: a moment video opened from the moments page is played with background music;
 * liking it records the like on the server and saves the video, with the music laid under it, to
 * the album.
 */
@RunWith(RobolectricTestRunner.class)
public class LikedClipMusicTest {

    @Test
    public void likingAMomentVideoSavesItWithItsMusicToTheAlbum() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        Store.User user = signedIn("13900000053", "abc12345");
        OssUtils.INSTANCE.fetchStsData(0);
        // The moment's video address can only be built once credentials have loaded, which shows
        // as a non-empty presigned URL for any key.
        waitFor(() -> !OssUtils.getPresignedUrl("probe").isEmpty());
        CloudRoutes.Moment moment = new CloudRoutes.Moment("v1", "like-cam", user.userId, "m/cam_1741000000.jpg",
                "m/cam_1741000000.mp4", "m/cam_1741000000.jpg", "", "2025-03-03 10:00:00");
        CloudRoutes.of(store()).moments.add(moment);
        byte[] video = {1, 2, 3, 4, 5, 6, 7, 8};
        // The video bytes go under the moment's own video key, the same value passed later as the
        // videoUrl extra.
        VendorApiServer.shared().oss.put(OssObjects.BUCKET, moment.video, video);
        // The downloaded video holds one video track; each of the page's songs one AAC track.
        String local = StoragePaths.getAppDirectory(app) + "/Baby/LikeVideo/cam_1741000000.mp4";
        // Both shadows are keyed by the exact path of the downloaded file, so the page's extractor
        // and player only find this media when it reads from that path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(local), MediaFormat.createVideoFormat("video/avc", 64, 48), video);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(1000, 0));
        byte[] music = {9, 9, 9, 9};
        // All four songs, 1s.mp3 to 4s.mp3, are registered because the test does not know
        // beforehand which one the page will pick; each gets a 1000 ms duration and the same four
        // bytes.
        for (int id = 1; id <= 4; id++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppConstants.MUSIC_DIR + "/" + id + "s.mp3"),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(AppConstants.MUSIC_DIR + "/" + id + "s.mp3"),
                    MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), music);
        }

        // The extras the moments page sends for a video.
        Intent intent = new Intent(app, MyLikeVideoPlayActivity.class)
                .putExtra("selectUrl", moment.img).putExtra("thumbnail", moment.thumbnail)
                .putExtra("secretName", moment.secretName).putExtra("selectIds", moment.babyId)
                .putExtra("deviceId", moment.deviceId).putExtra("deviceType", 5).putExtra("flag", "moment")
                .putExtra("videoUrl", moment.video).putExtra("status", "2").putExtra("createTime", moment.createTime);
        MyLikeVideoPlayActivity page = Robolectric.buildActivity(MyLikeVideoPlayActivity.class, intent).setup().get();
        // The wait needs all eight bytes on disk and a chosen song, because page.musicId is read
        // next to build the saved file's name.
        waitFor(() -> new File(local).length() == video.length && page.musicUrl != null);

        // The mix is named after the song the page picked and the video's time stamp.
        File saved = new File(AppConstants.ALBUM_DIR, "BGM_" + page.musicId + "s_1741000000.mp4");
        page.findViewById(R.id.iv_play_like).performClick();
        // The wait ends when the server has marked the moment liked and the mix is 12 bytes, the 8
        // video bytes plus the 4 music bytes; if song 2 was picked, the file is
        // BGM_2s_1741000000.mp4.
        waitFor(() -> moment.liked && saved.length() == video.length + music.length);
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(video);
        both.write(music);
        // Comparing the whole arrays also checks the order of the bytes, not just the length.
        assertArrayEquals("the video's samples, then the music's", both.toByteArray(), Files.readAllBytes(saved.toPath()));
    }
}
