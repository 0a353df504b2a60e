/*
 * Opens MyCamera on camera ids StandInDevice answers for and checks what MyCamera posts on
 * EventBus: an Events subscriber turns each event class into its own queue, and helpers wait on
 * them with deadlines. setUp registers the subscriber before any camera exists, and tearDown
 * unregisters it, clears sticky events and disconnects the camera. Each test first calls open,
 * which connects, starts channel 0 and waits for state 2 after each step, then sends commands
 * through CameraCommands and reads the answers from the queues.
 */
package com.DalleNex.IOTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tutk.IOTC.StandInDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.reminder.CountHolder;
import app.reminder.EnabledFlag;
import app.reminder.LabelHolder;
import app.reminder.StreamTypeEvent;
import app.reminder.TextWrapper;
import command.CameraCommands;

/**
 * The TUTK link of the camera modules (types 3, 5, 9, 22): MyCamera on the stand-in camera, as the
 * modules hear it, through the events MyCamera posts.
 */
@RunWith(RobolectricTestRunner.class)
public class MyCameraLinkTest {

    /**
     * Public so EventBus can call its subscriber methods; each method feeds one queue, filled on
     * whatever thread posts the event.
     */
    public static class Events {
        final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        final BlockingQueue<String> labels = new LinkedBlockingQueue<>();
        final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        final BlockingQueue<Integer> widths = new LinkedBlockingQueue<>();
        final BlockingQueue<Boolean> pictures = new LinkedBlockingQueue<>();

        @Subscribe
        public void on(CountHolder e) {
            // CountHolder carries the link state codes that awaitState waits for.
            states.add(e.getCount());
        }

        @Subscribe
        public void on(LabelHolder e) {
            labels.add(e.getLabel());
        }

        @Subscribe
        public void on(TextWrapper e) {
            texts.add(e.getText());
        }

        @Subscribe
        public void on(StreamTypeEvent e) {
            // The resolution value is queued as a width: 1280 at first, 1920 after
            // CHANGE_RESOLUTION,1080 in showsTheStreamAtTheCamerasResolution.
            widths.add(e.resolution);
        }

        @Subscribe
        public void on(EnabledFlag e) {
            pictures.add(e.isEnabled());
        }

        /**
         * Takes states off the queue until the wanted one comes or 8 s have passed, each poll
         * waiting only the time left; states taken on the way are discarded, so a second call
         * needs a newly posted state.
         */
        boolean awaitState(int state) throws InterruptedException {
            long end = System.currentTimeMillis() + 8000;
            for (Integer s; (s = states.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (s == state) return true;
            }
            return false;
        }

        /**
         * Parses each label as JSON and returns the first that has key, within 5 s; labels without
         * it are dropped, and null means none came.
         */
        JSONObject awaitLabelWith(String key) throws Exception {
            long end = System.currentTimeMillis() + 5000;
            for (String s; (s = labels.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                JSONObject json = new JSONObject(s);
                if (json.has(key)) return json;
            }
            return null;
        }
    }

    private final Events events = new Events();
    private MyCamera camera;

    @Before
    public void setUp() {
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        // Sticky events are removed so a later test's subscriber is not handed this test's last
        // ones.
        EventBus.getDefault().removeAllStickyEvents();
        // camera stays null when a test failed before open built it.
        if (camera != null) camera.TK_disconnect();
    }

    /** Connected and started on channel 0, the way the camera screens open it. */
    private MyCamera open(String uid) throws InterruptedException {
        // The builder's fields carry the uid and the two login strings, read back by the getters
        // for TK_connect below.
        camera = new MyCamera.CameraBuilder().withIpAddress(uid).withServerAddress("admin").withServerName("pass").build();
        // MyCamera's own listener is registered before connecting, so the link's first callbacks
        // reach it.
        camera.TK_registerIOTCListener(camera.iotcListener);
        camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
        assertTrue(events.awaitState(2));
        camera.TK_start(0);
        // A second state 2 must follow TK_start; the one after connect was already consumed by the
        // first wait.
        assertTrue(events.awaitState(2));
        assertTrue(camera.TK_isChannelConnected(0));
        return camera;
    }

    @Test
    public void showsTheStreamAtTheCamerasResolution() throws Exception {
        open("TUTK-SHOW").TK_startShow(0, false, false, false);
        // The picture flag comes first, then the first width.
        assertEquals(Boolean.TRUE, events.pictures.poll(5, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(1280), events.widths.poll(5, TimeUnit.SECONDS));

        CameraCommands.sendCommand(camera, "CHANGE_RESOLUTION,1080");
        assertEquals(Integer.valueOf(1920), events.widths.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void sealedCommandsAreAnsweredAndKept() throws Exception {
        open("TUTK-IOCTRL");
        CameraCommands.sendCommand(camera, "SET_VOLUME,7");
        JSONObject answer = events.awaitLabelWith("VOLUME");
        assertNotNull(answer);
        assertEquals("7", answer.getString("VOLUME"));

        CameraCommands.sendCommand(camera, "CHECK_ONLINE");
        // CHECK_ONLINE's answer is the first label with VER, and its VOLUME shows that the 7 set
        // before was kept.
        JSONObject status = events.awaitLabelWith("VER");
        assertNotNull(status);
        assertEquals("7", status.getString("VOLUME"));
    }

    @Test
    public void aLongAnswerIsJoinedFromItsParts() throws Exception {
        open("TUTK-PARTS");
        StringBuilder note = new StringBuilder();
        // 1500 characters cycling a to z, long enough that the answer arrives in parts.
        for (int i = 0; i < 1500; i++) note.append((char) ('a' + i % 26));
        CameraCommands.sendCommand(camera, "SET_NOTE," + note);
        String text = events.texts.poll(5, TimeUnit.SECONDS);
        assertNotNull(text);
        assertEquals(note.toString(), new JSONObject(text).getString("NOTE"));
        // The joined answer arrives as a TextWrapper only; no LabelHolder was posted for it.
        assertTrue(events.labels.isEmpty());
    }

    /** A long answer whose text holds "2," (as the second part's number is written) is joined unchanged. */
    @Test
    public void aLongAnswerHoldingAPartNumberIsJoinedUnchanged() throws Exception {
        open("TUTK-PARTS-2");
        // 375 copies of the four characters "ab2," make 1500 characters, each copy holding the
        // text 2,.
        String note = "ab2,".repeat(375);
        CameraCommands.sendCommand(camera, "SET_NOTE," + note);
        String text = events.texts.poll(5, TimeUnit.SECONDS);
        assertNotNull(text);
        assertEquals(note, new JSONObject(text).getString("NOTE"));
    }

    @Test
    public void aLostCameraIsReportedAndTheLinkComesBack() throws Exception {
        String uid = "TUTK-LOST";
        open(uid);
        StandInDevice.of(uid).setOnline(false);
        // State 6 is awaited as the report of the lost camera; any states before it are discarded.
        assertTrue(events.awaitState(6));
        assertFalse(camera.TK_isSessionConnected());

        StandInDevice.of(uid).setOnline(true);
        // The old session is closed before connecting again with the same uid and login strings.
        camera.TK_disconnect();
        camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
        assertTrue(events.awaitState(2));
        assertTrue(camera.TK_isSessionConnected());
    }
}
