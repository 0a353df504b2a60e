/*
 * Stand-in for a device on the day it is paired (a device is not rebuilt): the box the user holds,
 * of one device type, with a device id of its own. It takes the home Wi-Fi and a bind key the ways
 * the app hands them over:
 * - a camera reads the QR code the app shows (ConfigQrCodeNewActivity): "FLAG,ssid,password,utc
 *   offset,bind key" in Base64, reversed, commas inside the name or password written "\x2c"; it
 *   reads only its own product's codes (FLAG BABYCAM for type 3, BB_CHAIR for 22, BABYPRO for the
 *   others);
 * - once its pairing button is pressed, a camera of types 31-34 and 37 advertises over Bluetooth LE
 *   under the name its type's scan looks for and takes the same text, not reversed, in the pieces the
 *   binding page writes (BlueBindingActivity, BluetoothHelper: service 8356, written to 9535,
 *   notifying on f432); it notifies its progress as the page reads it, {"bind_status":N}: 2 once it
 *   has the Wi-Fi, 3 once it has joined it, 4 once bound, -1 when it can't join, -3 when the server
 *   refuses the key;
 * - the reminder (7) and the scales (23 weight, 24 height) advertise as their model (SC-AI07,
 *   SC-AI10, SC-AI11) and take BluFi custom data (stubs/blufi/espressif: service FFFF, written to
 *   FF01, notifying on FF02): {"deviceType","cmd":"config_net","ssid","passWD","bindKey","area"};
 *   once bound they notify {"deviceType","deviceId","version"};
 * - the smart frame (202, 203) advertises as its model (SF-202, SF-203) and takes the cameras'
 *   binding frames on the same service; once bound it reports its attributes to the server and is
 *   the frame of stubs/smartframe (SmartFrameDevice) at its address, which answers the app's
 *   commands on that service.
 * - the magic box (201) advertises as "smartprinter_..." and takes the JSON the box's Wi-Fi page
 *   writes (service 59462f12, written to and notifying on 5c3a659e); the box stand-in of
 *   stubs/magicboxdevice (MagicBoxStandIn) reads it, binds itself (MagicBoxRoutes.bindBox), answers
 *   {code, devid} and comes online on the MQTT broker the setting mqtt.server names.
 * It joins the Wi-Fi (any network with a name), binds itself to the account with the key on the HTTP
 * stand-in (BindRoutes.deviceBinds) and comes on: a camera as the in-process camera of its link,
 * Tencent IoT Video for types 30-38 (XP2PCamera, under its productId and device name), TUTK for the
 * others (StandInDevice, under its UID); bound, it reports what it detects (CameraReports). The radio between it and the phone is the host's
 * (Robolectric's Bluetooth, driven by the start command and the tests).
 * A bound reminder reports itself to the reminder host (ReminderRoutes); a bound scale reports each
 * measure the user takes on it (HeightWeightRoutes).
 */
package pairing;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.xnet.XP2PCamera;
import com.tutk.IOTC.StandInDevice;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

import magicboxdevice.MagicBoxStandIn;
import smartframe.SmartFrameDevice;
import vendorapi.BindRoutes;
import vendorapi.HeightWeightRoutes;
import vendorapi.MagicBoxRoutes;
import vendorapi.ReminderRoutes;
import vendorapi.SmartFrameRoutes;
import vendorapi.Store;
import vendorapi.VendorApiServer;

public final class PairingDevice {
    private static final UUID CLIENT_CONFIG = shortUuid("2902");
    /** The magic box's one characteristic, written to and notifying. */
    private static final UUID BOX_CHANNEL = UUID.fromString("5c3a659e-897e-45e1-b016-007107c96df7");
    /** How long joining the Wi-Fi takes, and then binding on the server. */
    static final long JOIN_MS = 3000;
    static final long BIND_MS = 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    public final int type;
    public final String deviceId;
    /** The Bluetooth address it advertises from. */
    public final String address;
    private final String tutkId;
    private final String productId;
    private final String secret;
    /** The magic box's own side (type 201), which it pairs and prints as. */
    private final MagicBoxStandIn box;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final StringBuilder received = new StringBuilder();
    private Consumer<byte[]> phone;
    /** The frame it is once bound (types 202, 203), or null. */
    private SmartFrameDevice frame;
    private boolean advertising;
    private String state = "not paired";
    /** The account it is bound to, once bound. */
    private String account;

    public PairingDevice(int type) {
        this.type = type;
        String serial = hex(4);
        deviceId = (camera() ? "C" : "D") + type + serial;
        address = "02:" + serial.replaceAll("(..)(?!$)", "$1:") + ":" + String.format("%02X", type);
        tutkId = serial + hex(6);
        productId = "STANDIN" + type;
        secret = hex(8);
        box = type == 201 ? new MagicBoxStandIn(System.getProperty("mqtt.server", ""), deviceId, "1.0.0", 2) : null;
    }

    /** What the device did last, as its lights and voice tell the user (the box: what it printed). */
    public String state() {
        return box != null && !box.printed.isEmpty() ? state + "; printed " + printed() : state;
    }

    /** The box's prints: each print record's id and what it holds (a picture's name, a memo's words). */
    private String printed() {
        Store store = VendorApiServer.shared().store;
        synchronized (store) {
            return box.printed.stream().map(id -> "record " + id + " (" + MagicBoxRoutes.of(store).records.stream()
                    .filter(record -> record.get("id").toString().equals(id)).map(record -> String.valueOf(record.get("url")))
                    .findFirst().orElse("") + ")").collect(Collectors.joining(", "));
        }
    }

    public boolean tencent() {
        return type >= 30 && type <= 38;
    }

    private boolean camera() {
        return type == 3 || type == 5 || type == 9 || type == 22 || tencent();
    }

    /** Whether it takes BluFi custom data (the reminder and the scales) rather than the cameras' frames. */
    private boolean bluFi() {
        return type == 7 || type == 23 || type == 24;
    }

    /** The name its type's scan page looks for, or null for a device paired by QR code only. */
    public String bluetoothName() {
        switch (type) {
            case 7: return "SC-AI07";
            case 23: return "SC-AI10";
            case 24: return "SC-AI11";
            case 31: return "Baby2Plus_SC-AI18";
            case 32: return "Baby1Pro_SC-AI08";
            case 33: return "hmbb-3-" + deviceId.substring(deviceId.length() - 4);
            case 34: return "hmbb-2-" + deviceId.substring(deviceId.length() - 4);
            case 37: return "HMBB SC-AI28";
            case 202: case 203: return "SF-" + type;
            case 201: return "smartprinter_" + deviceId.substring(deviceId.length() - 4);
            default: return null;
        }
    }

    /** The service it is written to, and the characteristics written and notified. */
    private UUID service() {
        return box != null ? UUID.fromString("59462f12-9543-9999-12c8-58b459a2712d") : bluFi() ? shortUuid("ffff") : shortUuid("8356");
    }

    public UUID written() {
        return box != null ? BOX_CHANNEL : bluFi() ? shortUuid("ff01") : shortUuid("9535");
    }

    public UUID notified() {
        return box != null ? BOX_CHANNEL : bluFi() ? shortUuid("ff02") : shortUuid("f432");
    }

    private boolean readsQrCodes() {
        return type == 3 || type == 5 || type == 9 || type == 22 || type == 30 || type == 31 || type == 34 || type == 37;
    }

    // ── QR code ───────────────────────────────────────────────────────────────

    /**
     * The camera's lens on the picture: when it holds a QR code, the camera reads it and pairs
     * (joins the Wi-Fi and binds itself). Says whether it saw a QR code.
     */
    public boolean readQrCode(Bitmap picture) {
        String text = decode(picture);
        if (text == null) {
            return false;
        }
        Setup setup = Setup.parse(new StringBuilder(text).reverse().toString());
        String family = type == 3 ? "BABYCAM" : type == 22 ? "BB_CHAIR" : "BABYPRO";
        if (!readsQrCodes()) {
            state = "pairs over Bluetooth only: the QR code is not read";
        } else if (setup == null || !setup.flag.replace("_CN", "").replace("_EN", "").equals(family)) {
            state = "the QR code is not one of this camera's";
        } else {
            pair(setup);
        }
        return true;
    }

    private static String decode(Bitmap picture) {
        // The screen around the picture is light: the reader gets a quiet zone of it.
        int width = picture.getWidth();
        int height = picture.getHeight();
        int margin = Math.max(width, height) / 8;
        int full = width + 2 * margin;
        int[] pixels = new int[full * (height + 2 * margin)];
        Arrays.fill(pixels, 0xFFFFFFFF);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            picture.getPixels(row, 0, width, 0, y, width, 1);
            System.arraycopy(row, 0, pixels, (y + margin) * full + margin, width);
        }
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(full, height + 2 * margin, pixels))),
                    Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException | IllegalArgumentException e) {
            return null;
        }
    }

    // ── Bluetooth LE ──────────────────────────────────────────────────────────

    /** Its pairing button: a camera that pairs over Bluetooth advertises until it is bound. */
    public void pressPairingButton() {
        advertising = bluetoothName() != null;
        state = advertising ? "advertising as " + bluetoothName() : "has no Bluetooth pairing";
    }

    public boolean advertising() {
        return advertising;
    }

    /** The frame it is once bound (types 202, 203), or null. */
    public SmartFrameDevice frame() {
        return frame;
    }

    /** Its GATT service, as a phone that links to it discovers it. */
    public BluetoothGattService gattService() {
        BluetoothGattService service = new BluetoothGattService(service(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        boolean one = written().equals(notified());
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(written(), BluetoothGattCharacteristic.PROPERTY_WRITE
                | (one ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0), BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(write);
        BluetoothGattCharacteristic notify = one ? write : new BluetoothGattCharacteristic(notified(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        if (!one) {
            service.addCharacteristic(notify);
        }
        return service;
    }

    /** A phone linked to it and asked for its notifications: they go to phone. */
    public void linked(Consumer<byte[]> phone) {
        this.phone = phone;
        received.setLength(0);
    }

    public void unlinked() {
        phone = null;
    }

    /**
     * A piece the phone wrote to its write characteristic. The pieces of one message come back to
     * back; the camera reads the message once they stop.
     */
    public void written(byte[] piece) {
        if (received.length() == 0) {
            main.post(this::takeSetup);
        }
        received.append(new String(piece, StandardCharsets.US_ASCII));
    }

    private void takeSetup() {
        if (box != null) {
            byte[] sent = received.toString().getBytes(StandardCharsets.UTF_8);
            received.setLength(0);
            main.postDelayed(() -> pairBox(sent), JOIN_MS);
            return;
        }
        Setup setup = bluFi() ? Setup.parseBluFi(received.toString(), type) : Setup.parse(received.toString());
        received.setLength(0);
        if (setup == null) {
            return;
        }
        state = "has the Wi-Fi " + setup.ssid;
        if (bluFi()) {
            main.postDelayed(() -> {
                if (pair(setup)) {
                    send("{\"deviceType\":" + type + ",\"deviceId\":\"" + deviceId + "\",\"version\":\"1.0.0\"}");
                }
            }, JOIN_MS);
            return;
        }
        send(2);
        main.postDelayed(() -> {
            if (setup.ssid.isEmpty()) {
                state = "could not join the Wi-Fi";
                send(-1);
                return;
            }
            send(3);
            main.postDelayed(() -> send(pair(setup) ? 4 : -3), BIND_MS);
        }, JOIN_MS);
    }

    private void send(int bindStatus) {
        send("{\"bind_status\":" + bindStatus + "}");
    }

    private void send(String json) {
        if (phone != null) {
            phone.accept(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ── Pairing ───────────────────────────────────────────────────────────────

    /** Joins the Wi-Fi, binds itself with the key and comes on; says whether it is bound. */
    private boolean pair(Setup setup) {
        if (setup.ssid.isEmpty()) {
            state = "could not join the Wi-Fi";
            return false;
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("deviceId", deviceId);
        row.put("deviceType", type);
        if (tencent()) {
            row.put("productId", productId);
            row.put("p2pDeviceName", deviceId);
            row.put("deviceSecrect", secret);
        } else if (camera()) {
            row.put("tutkId", tutkId);
        } else if (type == 202 || type == 203) {
            row.put("productId", "5d9da380dabb2026051242"); // the frame, as the add-device page lists it
        }
        account = BindRoutes.deviceBinds(VendorApiServer.shared().store, setup.bindKey, row);
        if (account == null) {
            state = "joined " + setup.ssid + "; the server refused its bind key";
            return false;
        }
        if (tencent()) {
            XP2PCamera.register(productId, deviceId, secret).powerOn();
        } else if (camera()) {
            StandInDevice.of(tutkId).setOnline(true);
        } else if (type == 202 || type == 203) {
            frame = new SmartFrameDevice(address);
            frame.state.addProperty("ssid", setup.ssid);
            frame.state.addProperty("model", "SF-" + type);
            SmartFrameRoutes.of(VendorApiServer.shared().store).computeIfAbsent(deviceId, id -> new SmartFrameRoutes.Frame())
                    .attributes = frame.state.deepCopy();
        } else if (type == 7) {
            ReminderRoutes.comesOn(VendorApiServer.shared().store, deviceId);
        }
        advertising = false;
        state = "joined " + setup.ssid + ", bound to account " + account + " as " + deviceId;
        return true;
    }

    /**
     * The user steps on the scale (24 height in cm, 23 weight in kg): once bound, it reports the
     * measure to the server for its account.
     */
    public void measures(double value) {
        if (type != 23 && type != 24) {
            state = "measures nothing";
        } else if (account == null) {
            state = "measured " + value + "; not bound, it reports nothing";
        } else {
            HeightWeightRoutes.reported(VendorApiServer.shared().store, account, deviceId, type == 24 ? 0 : 1, value);
            state = "measured " + value + ", reported to account " + account;
        }
    }

    /** A bound camera detects KIND now and reports it (CameraReports); says whether it knows the kind. */
    public boolean detect(String kind) {
        if (!camera() || account == null) {
            state = "is no bound camera: it reports nothing";
            return true;
        }
        String report = CameraReports.report(kind, deviceId, account,
                tencent() ? XP2PCamera.find(productId, deviceId) : null, tencent() ? null : StandInDevice.of(tutkId));
        if (report != null) state = report;
        return report != null;
    }

    /** The box joins the Wi-Fi and binds itself as its stand-in does, answers the phone and comes online. */
    private void pairBox(byte[] sent) {
        byte[] answer = box.onBleWrite(VendorApiServer.shared().store, sent);
        send(new String(answer, StandardCharsets.UTF_8));
        if (box.ssid.isEmpty() || !new String(answer, StandardCharsets.UTF_8).contains("\"code\":0")) {
            state = box.ssid.isEmpty() ? "could not join the Wi-Fi" : "joined " + box.ssid + "; the server refused its bind key";
            return;
        }
        advertising = false;
        try {
            box.start();
            state = "joined " + box.ssid + ", bound as " + deviceId + ", online on MQTT";
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            state = "joined " + box.ssid + ", bound as " + deviceId + "; can't reach the MQTT broker: " + e;
        }
    }

    /** What the app hands the camera. */
    static final class Setup {
        final String flag;
        final String ssid;
        final String bindKey;

        private Setup(String flag, String ssid, String bindKey) {
            this.flag = flag;
            this.ssid = ssid;
            this.bindKey = bindKey;
        }

        /** The setup in this Base64 text, or null when it holds none. */
        static Setup parse(String base64) {
            String[] fields;
            try {
                fields = new String(Base64.getMimeDecoder().decode(base64.trim()), StandardCharsets.UTF_8).split(",", -1);
            } catch (IllegalArgumentException e) {
                return null;
            }
            return fields.length == 5 && !fields[4].isEmpty()
                    ? new Setup(fields[0], fields[1].replace("\\x2c", ","), fields[4]) : null;
        }

        /** The setup in this BluFi custom data for a device of this type, or null when it holds none. */
        static Setup parseBluFi(String json, int type) {
            try {
                JSONObject sent = new JSONObject(json);
                return "config_net".equals(sent.optString("cmd")) && sent.optInt("deviceType") == type
                        && !sent.optString("bindKey").isEmpty()
                        ? new Setup(sent.optString("cmd"), sent.optString("ssid"), sent.optString("bindKey")) : null;
            } catch (JSONException e) {
                return null;
            }
        }
    }

    private static UUID shortUuid(String uuid) {
        return UUID.fromString("0000" + uuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02X", b));
        return text.toString();
    }
}
