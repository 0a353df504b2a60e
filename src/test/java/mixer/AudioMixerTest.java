/*
 * Tests AudioMixer on media tracks registered with Robolectric's ShadowMediaExtractor. The first
 * test mixes a video path and a song path, waits for the callback on a latch and checks the
 * returned path and the bytes written. The second test checks that start() returns false when the
 * video path holds only an audio track.
 */
package mixer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The liked-clip pages' music mixer: an MP3 song (the pages' songs are MP3) goes through PCM into
 * AAC and lands after the video's samples; a video file without a video track starts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioMixerTest {

    /**
     * The test never creates these files; each path's tracks come only from the
     * ShadowMediaExtractor.addTrack calls in each test.
     */
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void anMp3SongIsEncodedUnderTheVideo() throws Exception {
        String video = new File(dir, "clip.mp4").getPath();
        String song = new File(dir, "3s.mp3").getPath();
        String mixed = new File(dir, "BGM_3s_clip.mp4").getPath();
        // A 64x48 AVC track whose sample data is 1,2,3, later expected first in the mixed file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), MediaFormat.createVideoFormat("video/avc", 64, 48), new byte[]{1, 2, 3});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2), new byte[]{7, 8});
        // The callback may run on another thread, so the result goes through a one-slot array and
        // the latch rather than being read right after start().
        String[] result = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        assertTrue(new AudioMixer(video, song, mixed, new AudioMixer.Callback() {
            @Override
            public void onSuccess(String path) {
                result[0] = path;
                done.countDown();
            }

            @Override
            public void onFailure(Exception e) {
                // A failure stores its exception text in the slot, so the path assertion below
                // shows why mixing failed instead of only counting down.
                result[0] = "failed: " + e;
                done.countDown();
            }
        }).start());
        // A false from await means neither callback ran within twenty seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(mixed, result[0]);
        // The video's sample bytes 1,2,3 are followed by the song's 7,8, so the video samples were
        // written before the song's.
        assertArrayEquals(new byte[]{1, 2, 3, 7, 8}, Files.readAllBytes(new File(mixed).toPath()));
    }

    @Test
    public void aFileWithoutAVideoTrackStartsNothing() {
        String notVideo = new File(dir, "sound.mp4").getPath();
        String song = new File(dir, "4s.mp3").getPath();
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(notVideo), audio, new byte[]{1});
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song), audio, new byte[]{2});
        // Both registered tracks are audio, so this "video" has no video track and start() must
        // return false; the callback is null, as none is expected to run.
        assertFalse(new AudioMixer(notVideo, song, new File(dir, "out.mp4").getPath(), null).start());
    }
}
