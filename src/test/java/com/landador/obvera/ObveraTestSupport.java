package com.landador.obvera;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.cn.aiothd.AppTestSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.reminder.KeyValueRecord;
import app.reminder.LabelHolder;
import command.CameraCommands;

/**
 * The baby camera of type 3 on the TUTK stand-in, built as Home builds it from the device's row and
 * linked (the TUTK licence was accepted at the app's start, which the stand-in never does, so the
 * tests begin behind that check), then handed to obvera's pages as the live tab hands it on.
 */
final class ObveraTestSupport {

    static final String DEVICE_ID = "OBVERA0003";

    /** What the camera answers, as the pages hear it. */
    public static final class Answers {
        final List<String> labels = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(LabelHolder e) {
            labels.add(e.getLabel());
        }

        /** The camera's latest answer that holds key, once one has come. */
        String valueOf(String key) {
            for (int i = labels.size() - 1; i >= 0; i--) {
                try {
                    JSONObject json = new JSONObject(labels.get(i));
                    if (json.has(key)) return json.getString(key);
                } catch (JSONException ignored) {
                }
            }
            return null;
        }
    }

    private static final List<ActivityController<?>> PAGES = new ArrayList<>();

    private ObveraTestSupport() {
    }

    /** The camera as Home builds it for a card of type 3, online. */
    static MyCamera camera(String tutkId) {
        AppTestSupport.signedIn("1390000" + tutkId.substring(tutkId.length() - 4), "pwd12345");
        SpUtils.put(RuntimeEnvironment.getApplication(), "registTutk", true);
        return new MyCamera.CameraBuilder()
                .withUid("Crib")
                .withDeviceNickname(DEVICE_ID)
                .withIpAddress(tutkId)
                .withServerAddress("admin")
                .withServerName(ScreenUtils.generatePassword(DEVICE_ID, tutkId))
                .withOnlineStatus(3)
                .withVideoWidth(1)
                .build();
    }

    /** The camera linked as the live tab links it, posted as the live tab posts it for its pages. */
    static MyCamera linkedCamera(String tutkId) {
        MyCamera camera = camera(tutkId);
        camera.TK_registerIOTCListener(camera.iotcListener);
        camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
        camera.TK_start(0);
        AppTestSupport.waitFor(() -> camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0));
        EventBus.getDefault().postSticky(new KeyValueRecord("camera", camera));
        return camera;
    }

    static Answers listen() {
        Answers answers = new Answers();
        EventBus.getDefault().register(answers);
        return answers;
    }

    /** Waits until the camera, asked for its state, reports value under key. */
    static void cameraHolds(MyCamera camera, Answers answers, String key, String value) {
        AppTestSupport.waitFor(() -> {
            CameraCommands.sendCommand(camera, "CHECK_ONLINE");
            return value.equals(answers.valueOf(key));
        });
    }

    static <T extends Activity> T open(Class<T> page, Bundle extras) {
        return open(page, new Intent(RuntimeEnvironment.getApplication(), page).putExtras(extras));
    }

    static <T extends Activity> T open(Class<T> page, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(page, intent);
        PAGES.add(controller);
        return controller.setup().get();
    }

    /**
     * EventBus hands the main thread its events through one message at a time (HandlerPoster); a
     * message an earlier test left queued, which Robolectric drops between tests, leaves it waiting
     * for that message, and no main-thread event (the camera's answers, its frames) arrives again.
     * Lets it send the next one.
     */
    static void mainThreadEventsFlow() {
        try {
            Field poster = EventBus.class.getDeclaredField("mainThreadPoster");
            poster.setAccessible(true);
            Object handler = poster.get(EventBus.getDefault());
            Field active = handler.getClass().getDeclaredField("handlerActive");
            active.setAccessible(true);
            synchronized (handler) {
                active.setBoolean(handler, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Closes the pages a test opened as a user leaves them, so they hear no later test's camera,
     * then lets the main thread deliver what the camera's threads still posted (see
     * mainThreadEventsFlow), so that no message is left for a later test.
     */
    static void closePages() {
        for (ActivityController<?> page : PAGES) {
            try {
                page.get().finish();
                page.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // a page that failed to open or close still must not hear later tests
            }
            if (EventBus.getDefault().isRegistered(page.get())) EventBus.getDefault().unregister(page.get());
        }
        PAGES.clear();
        AppTestSupport.waitUntil(1, () -> false);
    }
}
