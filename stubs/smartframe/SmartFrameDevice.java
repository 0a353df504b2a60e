/*
 * Stand-in for the smart photo frame (device types 202/203) on Bluetooth LE, the device the app's
 * BluetoothHelper talks to: service 8356 with a write (9535) and a notify (f432) characteristic.
 * The app's commands come as JSON text in 20-byte writes ({"cmd", "msg_id", "app_id", "mac",
 * "data"}); the frame joins them, applies a setting's data to its state (the fields the app reads
 * as DeviceDataInfo), counts UPDATE_IMAGES, and answers each command with a notification
 * {"cmd":"APPS_SYS_STATUS","code":0,"msg_id":...,"data":{its state}}. It keeps every command it got.
 * Robolectric's Bluetooth shadows carry the link: a test offers service() on a new GATT connection
 * and puts attach()'s callback in place of the app's.
 */
package smartframe;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SmartFrameDevice {
    public static final UUID SERVICE = shortUuid("8356");
    public static final UUID WRITE = shortUuid("9535");
    public static final UUID NOTIFY = shortUuid("f432");
    private static final UUID CONFIG = shortUuid("2902");

    /** The frame's attributes, as it reports them. */
    public final JsonObject state = new JsonObject();
    /** Every command the frame got, in order. */
    public final List<JsonObject> commands = new CopyOnWriteArrayList<>();
    /** How many times the app told the frame to fetch its album again. */
    public volatile int imageUpdates;

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public SmartFrameDevice(String mac) {
        for (String[] field : new String[][]{{"battery", "80"}, {"charging", "0"}, {"ip", "192.168.1.20"}, {"led", "1"},
                {"mac", mac}, {"bt_mac", mac}, {"model", "SF-202"}, {"speaker_volume", "50"}, {"ssid", "Home"},
                {"tips", "1"}, {"version", "1.0.3"}, {"wakeup_interval", "4"}, {"wakeup_type", "0"},
                {"wifi_signal", "80_3"}, {"images_auto", "1"}, {"voice_validity", "12"}}) {
            state.addProperty(field[0], field[1]);
        }
    }

    private static UUID shortUuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    /** The frame's GATT service, offered when the app discovers services. */
    public BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    /**
     * The link of one connection: hands the app's callback everything the phone's stack reports,
     * and the frame's answers as notifications. The connection comes up on the main thread.
     */
    public BluetoothGattCallback attach(BluetoothGatt gatt, BluetoothGattCallback app) {
        BluetoothGattCallback link = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                if (WRITE.equals(c.getUuid())) {
                    receive(g, c.getService().getCharacteristic(NOTIFY), c.getValue(), app);
                }
            }
        };
        new Handler(Looper.getMainLooper()).post(() ->
                link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        return link;
    }

    private void receive(BluetoothGatt gatt, BluetoothGattCharacteristic notify, byte[] chunk, BluetoothGattCallback app) {
        String text;
        synchronized (pending) {
            pending.write(chunk, 0, chunk.length);
            text = pending.toString(StandardCharsets.UTF_8).trim();
            if (!text.startsWith("{") || depth(text) != 0) {
                return;
            }
            pending.reset();
        }
        JsonObject command = JsonParser.parseString(text).getAsJsonObject();
        commands.add(command);
        String cmd = command.has("cmd") ? command.get("cmd").getAsString() : "";
        if ("APPS_SET".equals(cmd) && command.has("data")) {
            for (Map.Entry<String, com.google.gson.JsonElement> e : command.getAsJsonObject("data").entrySet()) {
                state.add(e.getKey(), e.getValue());
            }
        } else if ("APPS_UPDATE_IMAGES".equals(cmd)) {
            imageUpdates++;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("cmd", "APPS_SYS_STATUS");
        answer.addProperty("code", 0);
        answer.add("msg_id", command.get("msg_id"));
        answer.add("data", state.deepCopy());
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        app.onCharacteristicChanged(gatt, notify, bytes);
    }

    /** How many braces are still open in text (strings skipped). */
    private static int depth(String text) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '{') {
                depth++;
            } else if (!quoted && c == '}') {
                depth--;
            }
        }
        return depth;
    }
}
