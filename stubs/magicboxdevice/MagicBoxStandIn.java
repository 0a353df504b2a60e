// Stand-in for the magic box itself (the photo printer box, device type 201): a device, so not
// rebuilt; this plays its side. Over MQTT (Eclipse Paho, signed in as "box:<deviceId>") it takes the
// commands the app publishes on printer/<id>/cmd/request and answers them as the app reads them:
// REPORT with its state on printer/<id>/cmd/report (CmdRespReport), PRINT, UPGRADE and UNBIND with
// {cmd, cmd_id, code} on printer/<id>/cmd/response (CmdRespCommon); an upgrade then reports its
// progress to 100 and the new version. Over BLE (pair) it takes the Wi-Fi and the bind key the app
// writes (BluetoothBindReqData), binds itself to the account with the key (MagicBoxRoutes.bindBox)
// and answers {code, devid}.
package magicboxdevice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import vendorapi.MagicBoxRoutes;
import vendorapi.Store;
import vendorapi.VendorApiServer;

public final class MagicBoxStandIn {

    private final String serverUri;
    public final String deviceId;
    /** Record ids the box printed, in order. */
    public final List<String> printed = new CopyOnWriteArrayList<>();
    /** The commands it was sent, as received. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public volatile String version;
    public volatile int hardware;
    public volatile int wifi = 3;
    public volatile String ssid = "";
    private volatile int ota = -1;
    private MqttClient client;
    private final Gson gson = new Gson();

    public MagicBoxStandIn(String serverUri, String deviceId, String version, int hardware) {
        this.serverUri = serverUri;
        this.deviceId = deviceId;
        this.version = version;
        this.hardware = hardware;
    }

    /** Goes online: connects to the broker and listens to its command topic. */
    public synchronized void start() throws MqttException {
        client = new MqttClient(serverUri, "box-" + deviceId, new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                onCommand(new String(message.getPayload(), StandardCharsets.UTF_8));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("box:" + deviceId);
        options.setPassword(deviceId.toCharArray());
        options.setCleanSession(true);
        client.connect(options);
        client.subscribe("printer/" + deviceId + "/cmd/request", 1);
    }

    /** Goes offline. */
    public synchronized void stop() {
        if (client == null) {
            return;
        }
        try {
            client.disconnect();
            client.close();
        } catch (MqttException ignored) {
            // already gone
        }
        client = null;
    }

    private void onCommand(String payload) {
        commands.add(payload);
        JsonObject cmd = JsonParser.parseString(payload).getAsJsonObject();
        String name = cmd.get("cmd").getAsString();
        String id = cmd.get("cmd_id").getAsString();
        switch (name) {
            case "REPORT":
                report(id);
                break;
            case "PRINT":
                printed.add(cmd.get("id").getAsString());
                answer(name, id, 0);
                break;
            case "UPGRADE":
                answer(name, id, 0);
                new Thread(() -> upgrade(cmd.get("ota_url").getAsString()), "magicbox-ota").start();
                break;
            case "UNBIND":
                answer(name, id, 0);
                break;
            default:
                answer(name, id, -1);
        }
    }

    /** Flashes the firmware at url: progress in steps, then runs it (its version is the server's versionNum of url). */
    private void upgrade(String url) {
        String old = version;
        Store store = VendorApiServer.shared().store;
        String newVersion;
        synchronized (store) {
            newVersion = MagicBoxRoutes.of(store).firmware.stream().filter(f -> url.equals(f.get("url")))
                    .map(f -> String.valueOf(f.get("versionNum"))).findFirst().orElse(old);
        }
        version = "";
        for (int progress = 0; progress <= 100; progress += 50) {
            ota = progress;
            if (progress == 100) {
                version = newVersion;
            }
            report("REPORT-ota");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                version = old;
                return;
            }
        }
        ota = -1;
    }

    private void report(String cmdId) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("cmd", "REPORT");
        r.put("cmd_id", cmdId);
        r.put("code", 0);
        r.put("devid", deviceId);
        r.put("bat", 100);
        r.put("dc", 1);
        r.put("ssid", ssid);
        r.put("wifi", wifi);
        r.put("ver", version);
        r.put("ota", ota);
        r.put("type", "201");
        r.put("hw", hardware);
        r.put("server", 1);
        publish("report", r);
    }

    private void answer(String cmd, String cmdId, int code) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("cmd", cmd);
        r.put("cmd_id", cmdId);
        r.put("code", code);
        publish("response", r);
    }

    private synchronized void publish(String channel, Map<String, Object> body) {
        try {
            client.publish("printer/" + deviceId + "/cmd/" + channel, gson.toJson(body).getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the app wrote over BLE (the Wi-Fi and the bind key): the box joins the Wi-Fi and binds
     * itself to the account with the key. Gives its answer, written back as a notification.
     */
    public byte[] onBleWrite(Store store, byte[] data) {
        JsonObject sent = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
        ssid = sent.has("ssid") ? sent.get("ssid").getAsString() : "";
        String bound = sent.has("bindkey") && !ssid.isEmpty()
                ? MagicBoxRoutes.bindBox(store, sent.get("bindkey").getAsString(), deviceId) : null;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", bound != null ? 0 : -1);
        answer.put("devid", deviceId);
        return gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
    }
}
