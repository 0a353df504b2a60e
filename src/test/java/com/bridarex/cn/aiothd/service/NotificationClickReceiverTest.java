/*
 * Sends an explicit broadcast to NotificationClickReceiver with a device id and event type. It
 * runs the main looper, then reads the sticky MessagePushEvent the receiver posted to the default
 * EventBus. A sticky event waits for a subscriber that registers later, so the test removes it to
 * keep it from reaching other tests.
 */
package com.bridarex.cn.aiothd.service;

import static com.bridarex.cn.aiothd.AppTestSupport.signedIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import event.MessagePushEvent;

@RunWith(RobolectricTestRunner.class)
public class NotificationClickReceiverTest {

    /** An opened push hands its device on to the home page, which opens that device. */
    @Test
    public void openedPushHandsItsDeviceToTheHomePage() {
        signedIn("13800000004", "abc12345");
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, NotificationClickReceiver.class)
                .putExtra("deviceId", "cam-42").putExtra("eventType", "cry"));
        // Broadcasts are delivered on the main looper, so idling it is what runs the receiver
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();

        MessagePushEvent event = EventBus.getDefault().getStickyEvent(MessagePushEvent.class);
        assertEquals("cam-42", event.getDeviceId());
        assertEquals("cry", event.getEventType());
        EventBus.getDefault().removeStickyEvent(event);
    }
}
