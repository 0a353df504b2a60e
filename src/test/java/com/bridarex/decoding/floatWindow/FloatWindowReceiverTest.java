/*
 * Tests the FloatWindowReceiver singleton. leaveCameraPage registers it for its action, builds a
 * camera and sends an ordered broadcast with the camera and its settings. It then idles the main
 * looper so the receiver adds its view to the window manager. windows() reads the views held by
 * Robolectric's window manager shadow, and each test uses it to see the floating window appear and
 * go. The first test waits for live video to replace the thumbnail, checks the channel and closes
 * the window; the second passes settings under which the window removes itself.
 */
package com.bridarex.decoding.floatWindow;

import static com.bridarex.cn.aiothd.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.decoding.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * The floating mini live window. A camera page registers the receiver and sends the ordered
 * broadcast as it leaves; the window shows the camera's live link; Home closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    /**
     * Kept in a field so tearDown can disconnect whatever camera the last leaveCameraPage built.
     */
    private MyCamera camera;

    @After
    public void tearDown() {
        // The receiver is one instance for the process, so a window left by a failed test would be
        // counted by the next test's windows().
        FloatWindowReceiver.getInstance().closeWindow();
        if (camera != null) camera.TK_disconnect();
    }

    /** As the TUTK camera pages do it: register, then the ordered broadcast with the camera. */
    private void leaveCameraPage(String uid, String settings) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(FloatWindowReceiver.FLOAT_WINDOW_ACTION);
        // RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts; the intent below is
        // also scoped with setPackage.
        context.registerReceiver(FloatWindowReceiver.getInstance(), filter, Context.RECEIVER_NOT_EXPORTED);

        camera = new MyCamera.CameraBuilder().withIpAddress(uid).withServerAddress("admin")
                .withServerName("pass").withOnlineStatus(5).withDeviceNickname(uid).build();
        Intent intent = new Intent();
        // This literal must equal FLOAT_WINDOW_ACTION from the filter above, or the broadcast
        // reaches no receiver and windows() stays empty.
        intent.setAction("com.bridarex.cn.aiothd.action.FLOATWINDOW");
        intent.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putParcelable("camera", camera);
        bundle.putString("type", "tutk");
        bundle.putString("deviceType", "babypro");
        bundle.putBoolean("isVolumeMute", true);
        bundle.putString("settings", settings);
        intent.putExtras(bundle);
        // No permission is required, and delivery still waits on the main looper, hence the idle
        // that follows.
        context.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        // Shadow.extract reaches the shadow behind the context's window manager; its list holds
        // each view added and not yet removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    @Test
    public void showsTheCamerasLiveLinkUntilHomeClosesIt() throws Exception {
        // The two tests' settings differ only in isPrivate, 1 here and 0 in the test where the
        // window ends.
        leaveCameraPage("TUTK-FLOAT", "{\"isPrivate\":1,\"watchtime\":\"00:00-23:59\"}");
        // Exactly one view means the broadcast was handled once; a window left over from before
        // would make the count 2.
        assertEquals(1, windows().size());
        View window = windows().get(0);
        View thumbnail = window.findViewById(R.id.background);
        View loading = window.findViewById(R.id.loading);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());

        // Once the camera's first picture is out, the thumbnail and the loading bar give way to it.
        waitFor(() -> thumbnail.getVisibility() == View.GONE && loading.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, window.findViewById(R.id.videoMonitor).getVisibility());
        // Channel 0 being connected shows the link is carrying video, not only that a session
        // exists.
        assertTrue(camera.TK_isChannelConnected(0));

        // Home (MainActivity, HomeFragment) closes the window.
        FloatWindowReceiver.getInstance().closeWindow();
        assertTrue(windows().isEmpty());
        // Closing the window also drops the camera's session, not only the view.
        assertFalse(camera.TK_isSessionConnected());
    }

    @Test
    public void aSharedCameraInItsPrivateTimeEndsTheWindow() throws Exception {
        leaveCameraPage("TUTK-FLOAT-PRIVATE", "{\"isPrivate\":0,\"watchtime\":\"00:00-23:59\"}");
        assertEquals(1, windows().size());
        // The window is removed with no closeWindow call; the poll waits for the receiver to
        // remove it by itself.
        waitFor(() -> windows().isEmpty());
        assertFalse(camera.TK_isSessionConnected());
    }
}
