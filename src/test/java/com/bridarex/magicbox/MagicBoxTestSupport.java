package com.bridarex.magicbox;

import com.bridarex.baselib.database.DeviceDbUtils;
import com.bridarex.baselib.database.entity.DeviceInfoEntity;
import com.bridarex.cn.aiothd.AppTestSupport;
import com.bridarex.magicbox.data.DeviceData;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import device.connect.DeviceDataKtKt;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import magicboxdevice.MagicBoxStandIn;
import vendorapi.MagicBoxRoutes;
import vendorapi.Store;

/**
 * The magic box's outside for the tests and the start command: the MQTT broker (Moquette, in this
 * JVM on loopback; it lets in the app with a token the vendor API stand-in handed out, and a bound
 * box as itself), and boxes (MagicBoxStandIn) bound to an account and online.
 */
public final class MagicBoxTestSupport {

    private static Server broker;

    private MagicBoxTestSupport() {
    }

    /** The broker, started on first use; the setting mqtt.server points the app at it. */
    public static synchronized String broker() {
        if (broker == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Properties config = new Properties();
            config.setProperty("host", "127.0.0.1");
            config.setProperty("port", String.valueOf(port));
            config.setProperty("allow_anonymous", "false");
            config.setProperty("persistence_enabled", "false");
            config.setProperty("telemetry_enabled", "false");
            config.setProperty("websocket_port", "disabled");
            Server server = new Server();
            try {
                server.startServer(new MemoryConfig(config), Collections.emptyList(), null,
                        (clientId, user, password) -> signIn(user, password == null ? "" : new String(password)),
                        new IAuthorizatorPolicy() {
                            @Override
                            public boolean canWrite(Topic topic, String user, String client) {
                                return mayUse(user, topic.toString());
                            }

                            @Override
                            public boolean canRead(Topic topic, String user, String client) {
                                return mayUse(user, topic.toString());
                            }
                        });
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            broker = server;
            System.setProperty("mqtt.server", "tcp://127.0.0.1:" + port);
        }
        return System.getProperty("mqtt.server");
    }

    private static Store store() {
        return AppTestSupport.store();
    }

    /** The app signs in with a token of the vendor API ("RW|token"), a box as "box:<its id>". */
    private static boolean signIn(String user, String password) {
        if (user == null) {
            return false;
        }
        if (user.startsWith("box:")) {
            return user.substring(4).equals(password) && bound(password);
        }
        return password.startsWith("RW|") && MagicBoxRoutes.validToken(store(), password.substring(3), null);
    }

    /** A box uses its own topics; the app the topics its token names (checked at sign-in). */
    private static boolean mayUse(String user, String topic) {
        if (user != null && user.startsWith("box:")) {
            return topic.startsWith("printer/" + user.substring(4) + "/");
        }
        return topic.startsWith("printer/");
    }

    private static boolean bound(String deviceId) {
        synchronized (store()) {
            return store().usersByPhone.values().stream()
                    .anyMatch(u -> u.devices.stream().anyMatch(d -> deviceId.equals(d.get("deviceId"))));
        }
    }

    /** A box bound to the account on the server (as pairing leaves it), online. */
    public static MagicBoxStandIn boxOnline(Store.User user, String deviceId) throws Exception {
        synchronized (store()) {
            user.devices.removeIf(d -> deviceId.equals(d.get("deviceId")));
            user.devices.add(MagicBoxRoutes.box(deviceId, "Box " + deviceId));
        }
        MagicBoxStandIn box = new MagicBoxStandIn(broker(), deviceId, "1.0.0", 2);
        box.start();
        return box;
    }

    /** A box bound to the account, in the phone's device list (as Home saves it), online. */
    public static MagicBoxStandIn boxOf(Store.User user, String deviceId) throws Exception {
        Map<String, Object> device = MagicBoxRoutes.box(deviceId, "Box " + deviceId);
        DeviceInfoEntity entity = new DeviceInfoEntity();
        entity.deviceId = deviceId;
        entity.deviceType = 201;
        entity.deviceName = (String) device.get("deviceName");
        entity.productId = (String) device.get("productId");
        entity.permissionSettings = (String) device.get("settings");
        // The phone lists the boxes of the account signed in now.
        DeviceDbUtils.INSTANCE.getDevices(RuntimeEnvironment.getApplication(), 201)
                .forEach(d -> DeviceDbUtils.INSTANCE.delete(RuntimeEnvironment.getApplication(), d));
        DeviceDbUtils.INSTANCE.saveOrUpdate(RuntimeEnvironment.getApplication(), entity);
        return boxOnline(user, deviceId);
    }

    /** The box as the box's pages are handed it (from the phone's device list). */
    public static DeviceData dataOf(String deviceId) {
        return DeviceDbUtils.INSTANCE.getDevices(RuntimeEnvironment.getApplication(), 201).stream()
                .filter(d -> deviceId.equals(d.deviceId)).map(DeviceDataKtKt::toDeviceData).findFirst().orElseThrow();
    }
}
