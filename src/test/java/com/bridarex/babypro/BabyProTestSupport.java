package com.bridarex.babypro;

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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.reminder.KeyValueNode;
import command.CameraCommands;
import vendorapi.Store;

/**
 * The baby camera of type 5 on the TUTK stand-in, handed to the babypro pages as the live page
 * hands it on: connected (the TUTK licence was accepted at the app's start, which the stand-in
 * never does, so the tests begin behind that check), then posted as the sticky "camera" event.
 */
final class BabyProTestSupport {

    static final String DEVICE_ID = "BABYPRO0001";

    /** What the camera answers, as the pages hear it. */
    public static final class Answers {
        final List<String> labels = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(app.reminder.LabelHolder e) {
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

    private BabyProTestSupport() {
    }

    /** The camera as Home builds it from the device's row (bound to the account), linked as the live page links it. */
    static MyCamera linkedCamera(String tutkId) {
        Store.User user = AppTestSupport.signedIn("1380000" + tutkId.substring(tutkId.length() - 4), "pwd12345");
        synchronized (AppTestSupport.store()) {
            user.devices.clear();
            user.devices.add(new LinkedHashMap<>(Map.of("deviceId", DEVICE_ID, "deviceType", 5, "tutkId", tutkId)));
        }
        SpUtils.put(RuntimeEnvironment.getApplication(), "registTutk", true);
        MyCamera camera = new MyCamera.CameraBuilder()
                .withUid("Nursery")
                .withDeviceNickname(DEVICE_ID)
                .withIpAddress(tutkId)
                .withServerAddress("admin")
                .withServerName(ScreenUtils.generatePassword(DEVICE_ID, tutkId))
                .withOnlineStatus(5)
                .withVideoWidth(1)
                .build();
        camera.TK_registerIOTCListener(camera.iotcListener);
        camera.TK_connect(camera.getIpAddress(), camera.getServerAddress(), camera.getServerName());
        camera.TK_start(0);
        AppTestSupport.waitFor(() -> camera.TK_isSessionConnected() && camera.TK_isChannelConnected(0));
        EventBus.getDefault().postSticky(new KeyValueNode("camera", camera));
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
        assertTrue(value.equals(answers.valueOf(key)));
    }

    private static final List<ActivityController<?>> PAGES = new ArrayList<>();

    static <T extends Activity> T open(Class<T> page, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), page).putExtras(extras);
        ActivityController<T> controller = Robolectric.buildActivity(page, intent);
        PAGES.add(controller);
        return controller.setup().get();
    }

    /** Closes the pages a test opened as a user leaves them, so they hear no later test's camera and stop their threads. */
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
    }
}
