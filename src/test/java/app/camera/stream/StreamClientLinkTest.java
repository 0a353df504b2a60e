/*
 * Drives StreamClient against camera ids that StandInDevice answers for, through an Events
 * callback whose collections gather what the client's threads report, so the test thread can wait
 * on them with time limits. Each test calls start, which registers Events before connect and
 * startStream on channel 0, then waits for session code 2 before using the link; tearDown stops
 * and disconnects the shared client after each test. The tests cover sealed commands and their
 * replies, frames reaching SVideoMonitor's decoders, recording through PlaybackManager, an offline
 * camera and a reconnect.
 */
package app.camera.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;

import com.bridarex.baselib.filter.EncryptUtils;
import com.bridarex.cn.aiothd.PhoneCodecs;
import com.bridarex.simtutk.widget.SVideoMonitor;
import com.tutk.IOTC.StandInDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import record.PlaybackManager;

/** The link of the sim cameras (babypro2, chair): StreamClient and its threads on the camera. */
@RunWith(RobolectricTestRunner.class)
public class StreamClientLinkTest {

    /**
     * One client and one Events per test, since JUnit builds a new instance for each test method,
     * so no queue carries over from another test.
     */
    private final StreamClient client = new StreamClient();
    private final Events events = new Events();

    /**
     * Collects the callbacks, which arrive on the client's threads; each kind goes into a
     * thread-safe collection that the test polls with a timeout.
     */
    static class Events extends CameraDataCallback {
        /**
         * Every session code in arrival order; a list rather than a queue so await can look for a
         * code without consuming it, and reconnectsOnceTheCameraIsBack clears it to drop the first
         * session's 2.
         */
        final List<Integer> sessions = new CopyOnWriteArrayList<>();
        final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        final BlockingQueue<Boolean> sent = new LinkedBlockingQueue<>();
        final BlockingQueue<byte[]> keyFrames = new LinkedBlockingQueue<>();

        @Override
        public void receiveSessionInfo(StreamClient client, int code) {
            sessions.add(code);
        }

        /**
         * Each reply is kept as type, a colon and the trimmed text, so a type 801 reply with JSON
         * reads "801:{...}" and the test can check the prefix and parse from index 4.
         */
        @Override
        public void receiveIOCtrlData(StreamClient client, int avChannel, int type, byte[] data) {
            replies.add(type + ":" + new String(data, StandardCharsets.UTF_8).trim());
        }

        /**
         * Only the ok flag of each sent command is kept.
         */
        @Override
        public void sendIOCtrlCallback(StreamClient client, int avChannel, int type, byte[] content, int result, boolean ok) {
            sent.add(ok);
        }

        /**
         * Only key frames' info is queued; every other frame is dropped.
         */
        @Override
        public void receiveFrameInfo(StreamClient client, int avChannel, int timeStamp, boolean isKeyFrame,
                                     boolean isPlayback, boolean isAudio, int frameNo, byte[] frameInfo) {
            if (isKeyFrame) keyFrames.add(frameInfo);
        }

        /**
         * Polls up to 100 times 50 ms, about 5 s, for the code; true as soon as it has been seen
         * at any time, including before this call.
         */
        boolean await(int code) throws InterruptedException {
            for (int i = 0; i < 100 && !sessions.contains(code); i++) Thread.sleep(50);
            return sessions.contains(code);
        }
    }

    @After
    public void tearDown() {
        // Streams are stopped before the session is closed; both run after every test, also when
        // the camera was offline and never connected.
        client.stopAll();
        client.disconnect();
    }

    private void start(String uid) {
        // The listener goes in before connect, so session codes reported while connecting are not
        // missed.
        client.addStatusListener(events);
        client.connect(uid, "admin", "pass");
        client.startStream(0);
    }

    @Test
    public void connectsStartsTheChannelAndAnswersSealedCommands() throws Exception {
        String uid = "SIM-LINK-1";
        start(uid);
        // Code 2 is the one after which the session and channel 0 report connected in these tests.
        assertTrue(events.await(2));
        assertTrue(client.isSessionValid());
        assertTrue(client.isChannelConnected(0));

        // Commands go through the channel's FrameQueue and SendIOCtrlThread, sealed as the app seals them.
        byte[] command = EncryptUtils.INSTANCE.encryptIfEnabled("SET_VOLUME,5", uid, true).getBytes();
        // Type 800 carries the command; the answer is expected as type 801, after the send's ok
        // flag.
        client.sendIOCtrlToChannel(0, 800, command);
        assertEquals(Boolean.TRUE, events.sent.poll(5, TimeUnit.SECONDS));
        String reply = events.replies.poll(5, TimeUnit.SECONDS);
        assertNotNull(reply);
        assertTrue(reply, reply.startsWith("801:"));
        // substring(4) drops "801:", leaving the JSON whose VOLUME echoes the 5 that was sent.
        assertEquals("5", new JSONObject(reply.substring(4)).getString("VOLUME"));
    }

    @Test
    public void framesReachTheDecodersOfTheMonitor() throws Exception {
        String uid = "SIM-LINK-VIDEO";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Decoders installed before the monitor is built and the camera attached.
        PhoneCodecs.install(); // the phone's decoders
        SVideoMonitor monitor = new SVideoMonitor(activity);
        start(uid);
        assertTrue(events.await(2));
        // Video shown and the camera's sound sent to the phone before the monitor attaches, so key
        // frames and audio both flow.
        client.startShow(0, false, false, false);
        client.startSoundToPhone(0, true);
        monitor.attachCamera(client, 0);
        // The view gets its surface, as it does once shown on a phone.
        monitor.surfaceListener.onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);

        byte[] keyFrameInfo = events.keyFrames.poll(8, TimeUnit.SECONDS);
        assertNotNull(keyFrameInfo);
        assertEquals(78, keyFrameInfo[0]);
        // The decoder starts asynchronously; up to 40 times 50 ms, about 2 s, is allowed for it to
        // exist and run.
        for (int i = 0; i < 40 && (monitor.videoThread.decoder == null || !monitor.videoThread.decoder.isRunning()); i++) {
            Thread.sleep(50);
        }
        assertTrue(monitor.videoThread.decoder != null && monitor.videoThread.decoder.isRunning());
        byte[] pcm = null;
        // Audio reaches the channel's pending buffer on its own thread, so it is polled up to 100
        // times 50 ms.
        for (int i = 0; i < 100 && pcm == null; i++) {
            pcm = monitor.getAVChannel().pollPendingAudio();
            if (pcm == null) Thread.sleep(50);
        }
        assertNotNull(pcm);
        assertEquals(640, pcm.length);           // 320 bytes of G.711 decoded to 16-bit PCM
        monitor.detachCamera();
    }

    @Test
    public void stoppingARecordingClosesItsFile() throws Exception {
        String uid = "SIM-LINK-RECORD";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PhoneCodecs.install();
        SVideoMonitor monitor = new SVideoMonitor(activity);
        start(uid);
        assertTrue(events.await(2));
        client.startShow(0, false, false, false);
        monitor.attachCamera(client, 0);
        monitor.surfaceListener.onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        // A temp file as the recording target; only PlaybackManager's idle state is checked, not
        // what the file holds.
        String path = File.createTempFile("record", ".mp4").getPath();

        // As the live page records: the frames go into the file from the next key frame on.
        client.startRecording(path, false, true, 0, 86400000L, null);
        // Recording begins on the next key frame, so PlaybackManager may stay idle for a while; up
        // to about 5 s is allowed for it to leave idle.
        for (int i = 0; i < 100 && PlaybackManager.getInstance().isIdle(); i++) Thread.sleep(50);
        assertFalse(PlaybackManager.getInstance().isIdle());

        client.stopRecording(0);
        // No wait here: stopRecording must leave PlaybackManager idle by the time it returns.
        assertTrue(PlaybackManager.getInstance().isIdle());
        monitor.detachCamera();
    }

    @Test
    public void anOfflineCameraIsReportedAndNeverConnects() throws Exception {
        String uid = "SIM-LINK-OFF";
        // Set offline before start, so the very first connect meets an offline camera.
        StandInDevice.of(uid).setOnline(false);
        start(uid);
        // Code 3 is awaited as the report of the offline camera.
        assertTrue(events.await(3));
        // A short pause so that a late connect, if one happened, would show in the checks below.
        Thread.sleep(300);
        assertFalse(client.isConnected());
        assertFalse(client.isChannelConnected(0));
        // Code 2 never appeared during the whole run.
        assertFalse(events.sessions.contains(2));
    }

    @Test
    public void reconnectsOnceTheCameraIsBack() throws Exception {
        String uid = "SIM-LINK-2";
        StandInDevice camera = StandInDevice.of(uid);
        start(uid);
        assertTrue(events.await(2));
        // Video shown so the video thread is running and notices the camera going offline.
        client.startShow(0, false, false, false);

        camera.setOnline(false);
        assertTrue(events.await(-20016));       // the video thread sees the camera gone

        camera.setOnline(true);
        // The link is torn down fully before reconnecting, as on a fresh open.
        client.stopAll();
        client.disconnect();
        // Waits up to about 2 s for the old session to become invalid, so the new connect does not
        // meet it.
        for (int i = 0; i < 40 && client.isSessionValid(); i++) Thread.sleep(50);
        // Cleared so that await(2) below is met only by the new session, not by the first one's 2.
        events.sessions.clear();
        client.connect(uid, "admin", "pass");
        client.startStream(0);
        assertTrue(events.await(2));
        assertTrue(client.isChannelConnected(0));
    }
}
