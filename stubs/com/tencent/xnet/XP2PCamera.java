/*
 * Part of the Tencent IoT Video stand-in (the XP2P library is native, not served by any registry):
 * the camera at the other end of an XP2P link, running in this process. Nothing here is the SDK's;
 * the app never names this class. The HTTP stand-in (or a test) registers each Tencent camera under
 * the productId, deviceName and secret it hands the app, and serves getXp2pInfo() as the device's
 * _sys_xp2p_info.
 *
 * Commands come sealed by EncryptUtils, tagged with the device name, the secret or the ids; one the
 * camera can't read goes unanswered. A camera is on or off. Each time it comes on it publishes a new xp2pInfo and starts recording to
 * its SD card (one row a minute in record.db's video_1min). It keeps its settings and answers the
 * commands the app posts ("action=user_define&channel=N&cmd=COMMAND,phone") with one JSON object:
 * REQUEST_CMD (the command's name), every setting, and the music player's state. "NAME" asks;
 * "SET_KEY,value", "SetKey,value" and "KEY,value" set KEY (SetAIMode sets CurAIMode, SET_SLEEP_MODE
 * the sleep flag YSGN, SET_RECORD_TIMES RECORDTIME, FACE_SNAPSHOT SNAPSHOT). REBOOT_DEVICE
 * goes off and comes back after REBOOT_MS, RESET_WIFI goes off, FORMAT_SDCARD clears the
 * recordings (its card is in: SD_STATE 0). It runs an older firmware and has a newer one downloaded
 * (VER "installed/newer", FIRMWARE 1); UPGRADE_FIRMWARE,newer installs it and restarts after
 * REBOOT_MS on it (VER "newer/newer", FIRMWARE 0); SET_LULLABY_PLAY,action,name (album "Music") and SET_FM_PLAY,album,id,action drive the player.
 * Its thermometer's readings (sense(temp, humi): tmp and hum, kept with their time) come back to
 * GET_TEMP_REPORT as temp_humi, those of the last 24 hours: [{"ts": epoch s, "temp", "humi"}].
 * What it detects (detect) is a row of record.db's video_event; clip cuts its recording as FLV.
 * "action=inner_define&cmd=get_device_st&type=voice" answers [{"type":"voice","status":0}], or
 * status 1 while its one talk channel is open. On each link it pushes {"YSGN":...} when the link opens and
 * when YSGN changes. Its streams are FLV with AVC tags at 20 fps carrying an SEI unit each second
 * (hum, tmp, breath, privete, state, masking, frameNumber) and 16 kHz mono PCM tags of silence.
 */
package com.tencent.xnet;

import android.database.sqlite.SQLiteDatabase;

import libimagedecrypt.ImageDecryptLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class XP2PCamera {
    static final long REBOOT_MS = 5000;
    private static final int FPS = 20;
    private static final int LULLABY_SECONDS = 180;
    /** The firmware a camera comes with, and the newer one it has downloaded (yyyyMMdd builds, even: released). */
    static final String INSTALLED_FIRMWARE = "20250510";
    static final String NEWEST_FIRMWARE = "20250612";
    private static final byte[] SEI_UUID = "XP2P-stand-in-SE".getBytes(StandardCharsets.US_ASCII);
    private static final String[] DEFAULT_SETTINGS = {
            "VER=" + INSTALLED_FIRMWARE + "/" + NEWEST_FIRMWARE, "FIRMWARE=1", "BETA=0", "YSGN=1", "SD_STATE=0", "WIFI_SIGNAL=100",
            "Volume=50", "LUMI=50", "CONT=50", "SATU=50", "FV=0", "FH=0", "LED=0", "AUDIO=1", "LOGO=1",
            "CurAIMode=0", "FENCE=0", "FENCE_ACTIVITY=0", "FENCE_DISPLAY=0", "FENCEDET_SENSE=0",
            "FENCEDET_TIME=0", "SLEEP_TRACKING=0", "SLEEP_TRACK_SENSE=0", "APPEASE=0", "CRY_APPEASE=0",
            "CRY_DETECT_SENSE=0", "CRYDET_TIME=0", "BLOCK=0", "BLOCK_MODE=0", "BLOCK_SENSE=0",
            "BLOCK_TYPE=0", "BLOCK_CD=0", "MOS_ENABLE=0", "MOS_SET=", "MOVING_NOTIFY=0",
            "MUSIC_APPEASING=0", "FM_MODE=0", "PLAYTIME=0", "END_PLAYTIME=0", "ASLEEP_MUTE=0",
            "NOTIFY_TIME=", "RECORDTIME=0", "NIGHT_SNAP=0", "SNAPSHOT=0", "SNAP_BABY=1", "hum=50", "tmp=25.0", "breath=-1",
            "privete=0", "state=0", "masking=0"};

    private static final Map<String, XP2PCamera> cameras = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(r -> XP2P.daemon(r, "XP2PCamera-timer"));
    private static final SecureRandom random = new SecureRandom();

    private final String productId;
    private final String deviceName;
    private final String secret;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final Set<XP2P.Link> links = new CopyOnWriteArraySet<>();
    private final ExecutorService commands;
    /** Recorded spans on the SD card, {start, end} in epoch seconds; end is -1 while recording. */
    private final List<long[]> recordings = new ArrayList<>();
    /** The events it detected while its card was in, {epoch seconds, type}: record.db's video_event. */
    private final List<Object[]> events = new ArrayList<>();
    /** The thermometer's readings, {epoch seconds, temperature, humidity}, oldest first. */
    private final List<double[]> readings = new ArrayList<>();
    private volatile boolean on;
    private volatile String xp2pInfo = "";
    private volatile XP2P.Link talker;
    private long heardBytes;

    private String mp3Name = "";
    private String playId = "";
    private String albumId = "";
    private int mp3State;
    private int mp3FullSec;
    private long mp3PositionMs;
    private long mp3StartedAt;

    private XP2PCamera(String productId, String deviceName, String secret) {
        this.productId = productId;
        this.deviceName = deviceName;
        this.secret = secret;
        for (String pair : DEFAULT_SETTINGS) {
            int eq = pair.indexOf('=');
            settings.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        settings.put("DEVID", deviceName);
        settings.put("CAMERA_MODEL", productId);
        settings.put("IP_ADDR", "127.0.0.1");
        for (int i = 0; i < 6; i++) settings.put("Music" + i, "lullaby" + (i + 1) + ".mp3");
        commands = Executors.newSingleThreadExecutor(r -> XP2P.daemon(r, "XP2PCamera-" + deviceName));
    }

    /** The camera of this product and name, made and switched on at its first registration. */
    public static XP2PCamera register(String productId, String deviceName, String secret) {
        XP2PCamera camera = cameras.computeIfAbsent(productId + "/" + deviceName,
                id -> new XP2PCamera(productId, deviceName, secret));
        if (!camera.on && camera.xp2pInfo.isEmpty()) camera.powerOn();
        return camera;
    }

    public static XP2PCamera find(String productId, String deviceName) {
        return cameras.get(productId + "/" + deviceName);
    }

    public String getSecret() {
        return secret;
    }

    /** What the camera published when it last came on; the app needs it to connect. */
    public String getXp2pInfo() {
        return xp2pInfo;
    }

    /** How much talk audio the camera's speaker has played. */
    public synchronized long getHeardBytes() {
        return heardBytes;
    }

    /** A setting as the camera reports it (VER "installed/newest", FIRMWARE 1 while a newer one waits, ...). */
    public synchronized String setting(String key) {
        return settings.get(key);
    }

    public boolean isOn() {
        return on;
    }

    public synchronized void powerOn() {
        if (on) return;
        byte[] token = new byte[12];
        random.nextBytes(token);
        StringBuilder info = new StringBuilder("XP2P");
        for (byte b : token) info.append(String.format("%02x", b));
        xp2pInfo = info.toString();
        recordings.add(new long[]{System.currentTimeMillis() / 1000, -1});
        on = true;
    }

    /** Links notice after XP2P.LINK_TIMEOUT_MS; what they send meanwhile goes unanswered. */
    public synchronized void powerOff() {
        if (!on) return;
        on = false;
        talker = null;
        if (!recordings.isEmpty()) recordings.get(recordings.size() - 1)[1] = System.currentTimeMillis() / 1000;
        for (XP2P.Link link : links) timer.schedule(link::lost, XP2P.LINK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    void attach(XP2P.Link link) {
        links.add(link);
    }

    void detach(XP2P.Link link) {
        links.remove(link);
        if (talker == link) talker = null;
    }

    /** The reply to come, or null when the camera is off and the request is lost. */
    Future<String> request(XP2P.Link link, String request) {
        if (!on) return null;
        return commands.submit(() -> on ? answer(link, request) : null);
    }

    private String answer(XP2P.Link link, String request) throws JSONException {
        Map<String, String> query = XP2P.query(request);
        String cmd = query.get("cmd");
        if (cmd == null) return null;
        if ("inner_define".equals(query.get("action"))) {
            if (!"get_device_st".equals(cmd) || !"voice".equals(query.get("type"))) return null;
            JSONObject status = new JSONObject().put("type", "voice").put("status", talker == null ? 0 : 1);
            return new JSONArray().put(status).toString();
        }
        if (!"user_define".equals(query.get("action"))) return null;
        int phoneAt = cmd.lastIndexOf(',');
        String command = readCommand(phoneAt < 0 ? cmd : cmd.substring(0, phoneAt));
        return command == null ? null : command(command.trim());
    }

    /** A command sealed by EncryptUtils (libImageDecrypt stand-in) with a tag the camera knows, or plain text. */
    private String readCommand(String text) {
        if (!text.startsWith("v1.")) return text;
        for (String tag : new String[]{deviceName, secret, productId, productId + "/" + deviceName}) {
            String command = ImageDecryptLib.decodeCommand(text, tag);
            if (command != null) return command;
        }
        return null;
    }

    private synchronized String command(String command) throws JSONException {
        int comma = command.indexOf(',');
        String name = comma < 0 ? command : command.substring(0, comma);
        String[] args = comma < 0 ? new String[0] : command.substring(comma + 1).split(",", -1);
        String ysgn = settings.get("YSGN");
        switch (name) {
            case "REBOOT_DEVICE":
                timer.execute(() -> {
                    powerOff();
                    timer.schedule(this::powerOn, REBOOT_MS, TimeUnit.MILLISECONDS);
                });
                break;
            case "RESET_WIFI":
                timer.execute(this::powerOff);
                break;
            case "UPGRADE_FIRMWARE":
                // Installs the newer firmware it has, when that is the one asked for, and restarts on it.
                String newer = settings.get("VER").substring(settings.get("VER").indexOf('/') + 1);
                if (!newer.equals(arg(args, 0))) break;
                timer.execute(() -> {
                    powerOff();
                    synchronized (this) {
                        settings.put("VER", newer + "/" + newer);
                        settings.put("FIRMWARE", "0");
                    }
                    timer.schedule(this::powerOn, REBOOT_MS, TimeUnit.MILLISECONDS);
                });
                break;
            case "FORMAT_SDCARD":
                recordings.clear();
                recordings.add(new long[]{System.currentTimeMillis() / 1000, -1});
                break;
            case "SET_LULLABY_PLAY":
                play(arg(args, 0), arg(args, 1), "", "Music", LULLABY_SECONDS);
                break;
            case "SET_FM_PLAY":
                play(arg(args, 2), arg(args, 1), arg(args, 1), arg(args, 0), 0);
                break;
            default:
                if (args.length > 0) settings.put(key(name), command.substring(comma + 1));
        }
        if (!settings.get("YSGN").equals(ysgn)) {
            String message = ysgnMessage();
            for (XP2P.Link link : links) link.deviceMessage(message);
        }
        JSONObject reply = reply(name);
        if ("GET_TEMP_REPORT".equals(name)) {
            JSONArray report = new JSONArray();
            long since = System.currentTimeMillis() / 1000 - 24 * 3600;
            for (double[] reading : readings) {
                if (reading[0] < since) continue;
                report.put(new JSONObject().put("ts", (long) reading[0]).put("temp", reading[1]).put("humi", reading[2]));
            }
            reply.put("deviceId", deviceName).put("temp_humi", report);
        }
        return reply.toString();
    }

    /** The thermometer reads the room now: the tmp and hum the camera reports, kept for its report. */
    public synchronized void sense(double temp, double humi) {
        settings.put("tmp", String.valueOf(temp));
        settings.put("hum", String.valueOf((int) humi));
        readings.add(new double[]{System.currentTimeMillis() / 1000, temp, humi});
    }

    /** It detects an event (the baby cried, ...) at that second; its card keeps the event's clip. */
    public synchronized void detect(String eventType, long seconds) {
        if ("0".equals(settings.get("SD_STATE"))) events.add(new Object[]{seconds, eventType});
    }

    /** Its recording of the next seconds, as FLV, as it cuts a clip to upload. */
    public byte[] clip(int seconds) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            out.write(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
            for (int frame = 0; frame < seconds * FPS; frame++) writeFrame(out, frame, true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String arg(String[] args, int index) {
        return index < args.length ? args[index].trim() : "";
    }

    private static String key(String name) {
        if ("SetAIMode".equals(name)) return "CurAIMode";
        if ("SET_SLEEP_MODE".equals(name)) return "YSGN";
        if ("SET_RECORD_TIMES".equals(name)) return "RECORDTIME";
        if ("FACE_SNAPSHOT".equals(name)) return "SNAPSHOT";
        if (name.startsWith("SET_")) return name.substring(4);
        if (name.startsWith("Set")) return name.substring(3);
        return name;
    }

    /** play, pause or stop; a new name or id starts from the beginning. */
    private void play(String action, String name, String id, String album, int fullSec) {
        long now = System.currentTimeMillis();
        if (mp3State == 1) mp3PositionMs += now - mp3StartedAt;
        if (!name.isEmpty() && !name.equals(mp3Name)) {
            mp3Name = name;
            playId = id.isEmpty() ? name : id;
            albumId = album;
            mp3FullSec = fullSec;
            mp3PositionMs = 0;
        }
        mp3StartedAt = now;
        mp3State = "play".equals(action) ? 1 : "pause".equals(action) ? 2 : 0;
        if (mp3State == 0) mp3PositionMs = 0;
        settings.put("MusicState", mp3State == 1 ? "1" : "0");
        settings.put("CUR_MUSIC", mp3Name);
        settings.put("CUR_PLAYID", playId);
        settings.put("CUR_ALBUM", albumId);
    }

    private JSONObject reply(String name) throws JSONException {
        long now = System.currentTimeMillis();
        long positionMs = mp3PositionMs + (mp3State == 1 ? now - mp3StartedAt : 0);
        if (mp3FullSec > 0 && positionMs >= mp3FullSec * 1000L) {
            mp3State = 0;
            mp3PositionMs = positionMs = 0;
            settings.put("MusicState", "0");
        }
        JSONObject reply = new JSONObject().put("REQUEST_CMD", name);
        for (Map.Entry<String, String> setting : settings.entrySet()) reply.put(setting.getKey(), setting.getValue());
        return reply.put("mp3_name", mp3Name).put("play_id", playId).put("album_id", albumId)
                .put("mp3_state", mp3State).put("mp3_full_sec", mp3FullSec)
                .put("mp3_current_sec", (int) (positionMs / 1000));
    }

    String ysgnMessage() {
        try {
            return new JSONObject().put("YSGN", settings.get("YSGN")).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    boolean startTalk(XP2P.Link link) {
        if (!on || (talker != null && talker != link)) return false;
        talker = link;
        return true;
    }

    void stopTalk(XP2P.Link link) {
        if (talker == link) talker = null;
    }

    /** Audio from the talking link goes to the camera's speaker. */
    synchronized boolean hear(XP2P.Link link, byte[] data, int len) {
        if (!on || talker != link) return false;
        heardBytes += len;
        return true;
    }

    /** A file from the SD card: record.db lists the recorded minutes; nothing else is kept. */
    byte[] readFile(String name) {
        if (!on || !"record.db".equals(name)) return null;
        try {
            File file = File.createTempFile("record", ".db");
            file.delete();
            try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
                db.execSQL("CREATE TABLE video_1min (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, gm_zone REAL)");
                db.execSQL("CREATE TABLE video_event (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER,"
                        + " event_type TEXT, duration INTEGER, details TEXT)");
                float zone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3_600_000f;
                for (long[] span : recordedSpans()) {
                    for (long minute = span[0] - span[0] % 60; minute < span[1]; minute += 60) {
                        db.execSQL("INSERT INTO video_1min (timestamp, gm_zone) VALUES (?, ?)", new Object[]{minute, zone});
                    }
                }
                synchronized (this) {
                    for (Object[] event : events) {
                        db.execSQL("INSERT INTO video_event (timestamp, event_type, duration, details) VALUES (?, ?, 30, '')", event);
                    }
                }
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            file.delete();
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    /** The spans so far; one still recording runs to the end of the second in progress. */
    private synchronized List<long[]> recordedSpans() {
        long now = (System.currentTimeMillis() + 999) / 1000;
        List<long[]> spans = new ArrayList<>();
        for (long[] span : recordings) spans.add(new long[]{span[0], span[1] < 0 ? now : span[1]});
        return spans;
    }

    /** Writes a live stream until the link or the camera goes, or a recorded span as fast as read. */
    void stream(XP2P.Link link, Map<String, String> query, OutputStream out) throws IOException {
        out.write(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
        if ("playback".equals(query.get("action"))) {
            long start = XP2P.parseInt(query.get("start_time"), 0);
            long end = XP2P.parseInt(query.get("end_time"), 0);
            int frame = 0;
            for (long[] span : recordedSpans()) {
                long to = end > start ? Math.min(end, span[1]) : span[1];
                for (long second = Math.max(start, span[0]); second < to; second++) {
                    for (int i = 0; i < FPS; i++, frame++) writeFrame(out, frame, link.connected);
                }
            }
            out.flush();
            return;
        }
        long startedAt = System.nanoTime();
        for (int frame = 0; link.connected && on; frame++) {
            writeFrame(out, frame, true);
            out.flush();
            long due = startedAt + (frame + 1) * 1_000_000_000L / FPS;
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void writeFrame(OutputStream out, int frame, boolean open) throws IOException {
        if (!open) throw new IOException("link closed");
        long timestamp = frame * 1000L / FPS;
        boolean key = frame % FPS == 0;
        byte[] slice = new byte[16];
        slice[0] = (byte) (key ? 0x65 : 0x41);
        byte[] sei = key ? seiUnit(frame) : new byte[0];
        byte[] body = new byte[5 + (sei.length > 0 ? 4 + sei.length : 0) + 4 + slice.length];
        body[0] = (byte) (key ? 0x17 : 0x27);
        body[1] = 1;
        int at = 5;
        if (sei.length > 0) at = putUnit(body, at, sei);
        putUnit(body, at, slice);
        writeTag(out, 9, timestamp, body);
        if (frame % 2 == 0) {
            byte[] audio = new byte[1 + 16000 * 2 / 10];
            audio[0] = 0x3e;
            writeTag(out, 8, timestamp, audio);
        }
    }

    private synchronized byte[] seiUnit(int frame) {
        String text;
        try {
            JSONObject info = new JSONObject();
            for (String key : new String[]{"hum", "tmp", "breath", "privete", "state", "masking"}) info.put(key, settings.get(key));
            text = info.put("frameNumber", frame).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        byte[] json = text.getBytes(StandardCharsets.UTF_8);
        int size = SEI_UUID.length + json.length;
        byte[] unit = new byte[2 + size / 255 + 1 + size + 1];
        int at = 0;
        unit[at++] = 0x06;
        unit[at++] = 0x05;
        int rest = size;
        for (; rest >= 255; rest -= 255) unit[at++] = (byte) 0xff;
        unit[at++] = (byte) rest;
        System.arraycopy(SEI_UUID, 0, unit, at, SEI_UUID.length);
        System.arraycopy(json, 0, unit, at + SEI_UUID.length, json.length);
        unit[at + size] = (byte) 0x80;
        return unit;
    }

    private static int putUnit(byte[] body, int at, byte[] unit) {
        body[at] = (byte) (unit.length >>> 24);
        body[at + 1] = (byte) (unit.length >>> 16);
        body[at + 2] = (byte) (unit.length >>> 8);
        body[at + 3] = (byte) unit.length;
        System.arraycopy(unit, 0, body, at + 4, unit.length);
        return at + 4 + unit.length;
    }

    private static void writeTag(OutputStream out, int type, long timestamp, byte[] body) throws IOException {
        byte[] header = {(byte) type, (byte) (body.length >>> 16), (byte) (body.length >>> 8), (byte) body.length,
                (byte) (timestamp >>> 16), (byte) (timestamp >>> 8), (byte) timestamp, (byte) (timestamp >>> 24), 0, 0, 0};
        out.write(header);
        out.write(body);
        int size = header.length + body.length;
        out.write(new byte[]{(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size});
    }
}
