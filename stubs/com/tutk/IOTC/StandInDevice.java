// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.IOTC;

import libimagedecrypt.ImageDecryptLib;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the TUTK IOTC SDK (native, served by no registry): the camera at the other end of
 * the link, kept in this process. Every UID names a camera, which is online until told otherwise.
 * IOTCAPIs, AVAPIs and RDTAPIs reach it through sessions and AV channels, as the SDK reaches a
 * real camera. On an AV channel it:
 * - answers text commands (IO-control 800, "NAME" or "NAME,args", plain or sealed by EncryptUtils
 *   with the camera's UID, see libimagedecrypt.ImageDecryptLib) with JSON text (801): the
 *   camera keeps what it is told ("X,v" stores X = v and answers {"X":"v"}; "SET_X,v" stores v
 *   under both X and SET_X, the two names the app reads it by),
 *   "CHECK_ONLINE" and "GET_..." answer with everything it holds, "HEART_TUTK" is only a
 *   keep-alive; answers longer than one packet go out as parts (817: "start,n,text", "i,text");
 * - answers the audio format request (810) with codec 138 (G.711 A-law), 16 kHz, 16 bit, mono;
 * - answers a playback control (61441, see playback) for a recorded minute with the file status
 *   (61442), for an event clip with JSON {"type": ...} (801), and streams what was found as playback
 *   frames (the same synthetic frames as live);
 * - on "UPGRADE_FIRMWARE,v" upgrades itself: VER becomes v (the HTTP stand-in reports the result);
 * - takes the phone's talk audio (avSendAudioData);
 * - streams video (15 frames/s, a key frame every 2 s) after IPCAM_START or "start", until
 *   IPCAM_STOP, "stop" or "suspend", and G.711 A-law audio (50 frames/s) after AUDIOSTART.
 * Frame info (24 bytes, little-endian): codec id (short) at 0, flags at 2 (video: 1 key frame;
 * audio: sample rate index << 2 | 16 bit << 1 | mono), viewers at 4, timestamp in ms (int) at 8,
 * frame number (int) at 12, picture width (int) at 16 (video), the room's temperature and humidity
 * in tenths (short) at 20 and 22 (live video). Video is H.264 (codec 78), or H.265
 * (80) after "SET_ENCODE_H265,1". A key frame holds the parameter sets (H.265: VPS, SPS, PPS), an SEI
 * and an IDR slice, each NAL unit after a 4-byte start code; the slices carry no real picture.
 * The width follows "CHANGE_RESOLUTION,360|720|1080" (640, 1280, 1920 pixels wide).
 * Each text answer carries the command it answers under REQUEST_CMD.
 * On an RDT channel it answers each request (first byte: the request) with a 12-byte header, the
 * request byte and then the length of the file in decimal digits, lowest first, and its record
 * file (see recordFile).
 */
public final class StandInDevice {
    static final int CODEC_H264 = 78;
    static final int CODEC_H265 = 80;
    static final int CODEC_G711A = 138;
    static final int SAMPLE_RATE = 16000;
    static final int VIDEO_FPS = 15;
    static final int GOP = 30;
    static final int AUDIO_FRAME_BYTES = 320;
    static final int TEXT_REQ = 800;
    static final int TEXT_RESP = 801;
    static final int TEXT_PART = 817;
    static final int PART_SIZE = 1000;
    static final int PLAYBACK_REQ = 61441;
    static final int PLAYBACK_RESP = 61442;
    static final int FILE_NOT_FOUND = 1;
    static final int CLIP_SECONDS = 30;

    private static final Map<String, StandInDevice> DEVICES = new HashMap<>();
    private static final Map<Integer, Session> SESSIONS = new HashMap<>();
    private static final Map<Integer, Link> LINKS = new HashMap<>();
    private static int nextSid;
    private static final Map<Integer, Rdt> RDTS = new HashMap<>();
    private static int nextRdt;
    private static int rdtUsers;

    final String uid;
    private volatile boolean online = true;
    private final Map<String, String> settings = new LinkedHashMap<>();
    /** When the camera came on and began recording to its SD card, in seconds. */
    private final long recordingSince = System.currentTimeMillis() / 1000;
    /** The events the camera detected (second, type): its card keeps a row and a clip of each. */
    private final Map<Long, String> events = new java.util.TreeMap<>();
    /** The room, as its thermometer and hygrometer read it, in tenths of a degree and a percent. */
    private final short roomTemperature = 245;
    private final short roomHumidity = 520;

    private StandInDevice(String uid) {
        this.uid = uid;
        settings.put("DEVID", uid);
        settings.put("CAMERA_MODEL", "STAND-IN");
        settings.put("VER", "1.0.0");
        settings.put("IP_ADDR", "127.0.0.1");
        settings.put("MAC_ADDR", "02:00:00:00:00:01");
        settings.put("WIFI_SSID", "stand-in");
        settings.put("WIFI_SIGNAL", "100");
        settings.put("SD_STATE", "0");                   // "0" card in, "1" no card, "2" card error
        settings.put("RES", "720");
        settings.put("CurAIMode", "0");                   // the AI mode: 0 sleep, 1 parlour, 3 alone
    }

    /** The camera with this UID. */
    public static synchronized StandInDevice of(String uid) {
        StandInDevice device = DEVICES.get(uid);
        if (device == null) {
            device = new StandInDevice(uid);
            DEVICES.put(uid, device);
        }
        return device;
    }

    /** Offline, the camera is not found by a connect, and every session to it times out. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }

    public synchronized String setting(String name) {
        return settings.get(name);
    }

    /** The camera detects an event (the baby cried, ...) at that second, while its card is in. */
    public synchronized void detect(String eventType, long seconds) {
        if ("0".equals(settings.get("SD_STATE"))) events.put(seconds, eventType);
    }

    // ---- sessions (IOTCAPIs) ----

    static final class Session {
        final int sid;
        StandInDevice device;
        boolean stopped;

        Session(int sid) {
            this.sid = sid;
        }
    }

    static synchronized int newSession() {
        int sid = nextSid++;
        SESSIONS.put(sid, new Session(sid));
        return sid;
    }

    static synchronized Session session(int sid) {
        return SESSIONS.get(sid);
    }

    static synchronized int connect(String uid, int sid) {
        Session s = SESSIONS.get(sid);
        if (s == null) return -14;                       // IOTC_ER_INVALID_SID
        if (s.stopped) return -27;                       // IOTC_ER_CONNECT_IS_CALLING stopped
        if (uid == null || uid.isEmpty()) return -19;    // IOTC_ER_CAN_NOT_FIND_DEVICE
        StandInDevice device = of(uid);
        if (!device.online) return -90;                  // IOTC_ER_DEVICE_OFFLINE
        s.device = device;
        return sid;
    }

    static synchronized int stopConnect(int sid) {
        Session s = SESSIONS.get(sid);
        if (s == null) return -14;
        if (s.device == null) s.stopped = true;
        return 0;
    }

    static synchronized int check(int sid) {
        Session s = SESSIONS.get(sid);
        if (s == null || s.device == null) return -14;
        if (!s.device.online) return -23;                // IOTC_ER_REMOTE_TIMEOUT_DISCONNECT
        return 0;
    }

    static synchronized int closeSession(int sid) {
        Session s = SESSIONS.remove(sid);
        if (s == null) return -14;
        LINKS.values().removeIf(link -> link.session == s);
        RDTS.values().removeIf(rdt -> rdt.session == s);
        return 0;
    }

    // ---- AV channels (AVAPIs) ----

    static final class Reply {
        final int type;
        final byte[] data;

        Reply(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    static final class Link {
        final int av;
        final Session session;
        final int channel;
        final LinkedBlockingQueue<Reply> replies = new LinkedBlockingQueue<>();
        boolean video;
        long videoStart;
        int videoFrames;
        boolean audio;
        long audioStart;
        int audioFrames;
        boolean speaker;
        /** What is played back in place of live video: 0 none, 1 an event clip, 2 the recording. */
        int playback;
        int playbackFirst;

        Link(int av, Session session, int channel) {
            this.av = av;
            this.session = session;
            this.channel = channel;
        }
    }

    static synchronized int startClient(St_AVClientStartInConfig in, St_AVClientStartOutConfig out) {
        Session s = SESSIONS.get(in.iotc_session_id);
        if (s == null || s.device == null) return -20010;    // AV_ER_INVALID_SID
        if (!s.device.online) return -20011;                 // AV_ER_TIMEOUT
        // As the SDK does, the lowest free AV index: 0 while no other link is open.
        int av = 0;
        while (LINKS.containsKey(av)) av++;
        Link link = new Link(av, s, in.iotc_channel_id);
        LINKS.put(link.av, link);
        if (out != null) {
            out.server_type = 0;
            out.resend = in.resend;
            out.two_way_streaming = 1;
            out.sync_recv_data = 0;
            out.security_mode = in.security_mode;
        }
        return link.av;
    }

    static synchronized int stopClient(int av) {
        return LINKS.remove(av) == null ? -20000 : 0;
    }

    static synchronized int exitClient(int sid, int channel) {
        return SESSIONS.containsKey(sid) ? 0 : -14;
    }

    /** The link, or an AV error: -20010 when it is gone, -20016 when its camera went offline. */
    static synchronized Object link(int av) {
        Link link = LINKS.get(av);
        if (link == null) return -20010;
        if (!link.session.device.online) return -20016;
        return link;
    }

    static int sendIOCtrl(int av, int type, byte[] data, int length) {
        Object found = link(av);
        if (!(found instanceof Link)) return (Integer) found;
        Link link = (Link) found;
        byte[] payload = new byte[Math.max(0, Math.min(length, data == null ? 0 : data.length))];
        if (payload.length > 0) System.arraycopy(data, 0, payload, 0, payload.length);
        link.session.device.handle(link, type, payload);
        return 0;
    }

    static int sendAudio(int av, int length) {
        Object found = link(av);
        if (!(found instanceof Link)) return (Integer) found;
        return 0;
    }

    static int recvIOCtrl(int av, int[] type, byte[] buf, int max, int timeoutMs) {
        Object found = link(av);
        if (!(found instanceof Link)) return (Integer) found;
        Reply reply;
        try {
            reply = ((Link) found).replies.poll(Math.max(0, timeoutMs), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -20011;
        }
        if (reply == null) return -20011;                    // AV_ER_TIMEOUT
        int n = Math.min(Math.min(max, buf.length), reply.data.length);
        System.arraycopy(reply.data, 0, buf, 0, n);
        if (type != null && type.length > 0) type[0] = reply.type;
        return n;
    }

    /** Drops the frames that are due but not received yet. */
    static int cleanBuf(int av) {
        Object found = link(av);
        if (!(found instanceof Link)) return (Integer) found;
        Link link = (Link) found;
        synchronized (link) {
            long now = System.currentTimeMillis();
            if (link.video) link.videoFrames = (int) ((now - link.videoStart) * VIDEO_FPS / 1000);
            if (link.audio) link.audioFrames = (int) ((now - link.audioStart) / 20);
        }
        return 0;
    }

    /** The next video frame that is due, as [frame info, data], or an AV error code. */
    static Object nextVideo(int av) {
        Object found = link(av);
        if (!(found instanceof Link)) return found;
        Link link = (Link) found;
        synchronized (link) {
            long now = System.currentTimeMillis();
            if (!link.video || now < link.videoStart + link.videoFrames * 1000L / VIDEO_FPS) return -20012;
            int n = link.videoFrames++;
            Object[] frame = link.session.device.videoFrame(n, now - link.videoStart);
            return link.playback == 0 ? frame : playbackFrame(link, frame, link.playbackFirst + n);
        }
    }

    static Object nextAudio(int av) {
        Object found = link(av);
        if (!(found instanceof Link)) return found;
        Link link = (Link) found;
        synchronized (link) {
            long now = System.currentTimeMillis();
            if (!link.audio || now < link.audioStart + link.audioFrames * 20L) return -20012;
            int n = link.audioFrames++;
            return audioFrame(n, now - link.audioStart);
        }
    }

    // ---- RDT channels (RDTAPIs) ----

    static final class Rdt {
        final Session session;
        final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
        byte[] pending;

        Rdt(Session session) {
            this.session = session;
        }
    }

    static synchronized int rdtInitialize() {
        return ++rdtUsers;
    }

    static synchronized int rdtDeInitialize() {
        if (rdtUsers > 0) rdtUsers--;
        return 0;
    }

    static synchronized int rdtCreate(int sid) {
        if (rdtUsers == 0) return -10000;                 // RDT_ER_NOT_INITIALIZED
        Session s = SESSIONS.get(sid);
        if (s == null || s.device == null) return -14;
        if (!s.device.online) return -22;                 // IOTC_ER_SESSION_CLOSE_BY_REMOTE
        int id = nextRdt++;
        RDTS.put(id, new Rdt(s));
        return id;
    }

    static synchronized int rdtDestroy(int id) {
        return RDTS.remove(id) == null ? -10008 : 0;      // RDT_ER_INVALID_RDT_ID
    }

    static synchronized Rdt rdt(int id) {
        return RDTS.get(id);
    }

    static int rdtWrite(int id, byte[] data, int length) {
        Rdt rdt = rdt(id);
        if (rdt == null) return -10008;
        if (!rdt.session.device.online) return -10010;    // RDT_ER_REMOTE_ABORT
        if (length > 0) {
            byte[] file = rdt.session.device.recordFile();
            byte[] header = new byte[12];
            header[0] = data[0];
            String digits = new StringBuilder(String.valueOf(file.length)).reverse().toString();
            for (int i = 0; i < digits.length() && i < 11; i++) header[1 + i] = (byte) (digits.charAt(i) - '0');
            rdt.out.add(concat(header, file));
        }
        return length;
    }

    static int rdtRead(int id, byte[] buf, int max, int timeoutMs) {
        Rdt rdt = rdt(id);
        if (rdt == null) return -10006;                   // RDT_ER_RDT_DESTROYED
        synchronized (rdt) {
            if (rdt.pending == null) {
                try {
                    rdt.pending = rdt.out.poll(Math.max(10, timeoutMs), TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (rdt.pending == null) return -10007;   // RDT_ER_TIMEOUT
            }
            int n = Math.min(Math.min(max, buf.length), rdt.pending.length);
            System.arraycopy(rdt.pending, 0, buf, 0, n);
            rdt.pending = n == rdt.pending.length ? null
                    : java.util.Arrays.copyOfRange(rdt.pending, n, rdt.pending.length);
            return n;
        }
    }

    // ---- what the camera does ----

    private void handle(Link link, int type, byte[] payload) {
        switch (type) {
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START:
                startVideo(link);
                break;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOP:
                synchronized (link) {
                    link.video = false;
                }
                break;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART:
                synchronized (link) {
                    if (!link.audio) {
                        link.audio = true;
                        link.audioStart = System.currentTimeMillis();
                        link.audioFrames = 0;
                    }
                }
                break;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP:
                synchronized (link) {
                    link.audio = false;
                }
                break;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART:
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP:
                synchronized (link) {
                    link.speaker = type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART;
                }
                break;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ: {
                // channel (int), codec (int), sample rate index (16 kHz = 2), 16 bit, mono, channel
                byte[] resp = new byte[12];
                Packet.intToByteArray_Little(link.channel, resp, 0);
                Packet.intToByteArray_Little(CODEC_G711A, resp, 4);
                resp[8] = 2;
                resp[9] = 1;
                resp[10] = 0;
                resp[11] = (byte) link.channel;
                link.replies.add(new Reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP, resp));
                break;
            }
            case PLAYBACK_REQ:
                playback(link, payload);
                break;
            case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND:
                if (payload.length > 0) put("PTZ", String.valueOf(payload[0]));
                break;
            case TEXT_REQ: {
                String text = new String(payload, StandardCharsets.UTF_8).replace("\u0000", "").trim();
                // Commands the app sealed for this camera (EncryptUtils, keyed by the UID) are
                // opened; one sealed for another key cannot be read and gets no answer.
                if (text.startsWith("v1.")) text = ImageDecryptLib.decodeCommand(text, uid);
                if (text != null) command(link, text);
                break;
            }
            default:
                break;
        }
    }

    private void startVideo(Link link) {
        synchronized (link) {
            if (!link.video) {
                link.video = true;
                link.videoStart = System.currentTimeMillis();
                link.videoFrames = 0;
            }
        }
    }

    private void command(Link link, String text) {
        if (text.isEmpty()) return;
        int comma = text.indexOf(',');
        String name = comma < 0 ? text : text.substring(0, comma);
        String args = comma < 0 ? "" : text.substring(comma + 1);
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("REQUEST_CMD", name);
        switch (name) {
            case "HEART_TUTK":
                return;
            case "start":
                startVideo(link);
                return;
            case "stop":
            case "suspend":
                synchronized (link) {
                    link.video = false;
                    link.playback = 0;
                }
                return;
            case "CHECK_ONLINE":
                answer.putAll(snapshot());
                break;
            default:
                if (name.startsWith("GET_")) {
                    answer.putAll(snapshot());
                } else {
                    String key = name.startsWith("SET_") ? name.substring(4) : name;
                    if (key.equals("CHANGE_RESOLUTION")) key = "RES";
                    if (key.equals("UPGRADE_FIRMWARE")) put("VER", args);
                    put(key, args);
                    answer.put(key, args);
                    if (!key.equals(name)) {
                        put(name, args);
                        answer.put(name, args);
                    }
                }
                break;
        }
        reply(link, new JSONObject(answer).toString());
    }

    /**
     * A playback control (61441): the kind (byte 0: 2 a recorded minute, named by its start in
     * seconds; 1 an event clip, "start.mp4"; 10 the app's follow-up to a deleted event, not
     * answered), the flag (byte 2: 0 play, 1 pause), the offset in seconds (int at 4) and the name
     * (from byte 8). A minute is answered with the file status (61442: 0 found, 1 not found, then
     * six ints), a clip with JSON (801) {"type": "0"} or "1" (not found). What is found is streamed from
     * the offset until a pause, "suspend" or the clip's end.
     */
    private void playback(Link link, byte[] p) {
        if (p.length < 9 || (p[0] != 1 && p[0] != 2)) return;
        int kind = p[0];
        int offset = Packet.byteArrayToInt_Little(p, 4);
        String name = new String(p, 8, p.length - 8, StandardCharsets.US_ASCII).replace("\u0000", "");
        long start;
        try {
            start = Long.parseLong(kind == 1 ? name.replace(".mp4", "") : name);
        } catch (NumberFormatException e) {
            start = -1;
        }
        boolean found;
        synchronized (this) {
            found = "0".equals(settings.get("SD_STATE")) && (kind == 1 ? events.containsKey(start)
                    : start >= recordingSince / 60 * 60 && start <= System.currentTimeMillis() / 1000);
        }
        boolean play = found && p[2] == 0;
        synchronized (link) {
            if (play || link.playback != 0) link.video = play;
            link.playback = play ? kind : 0;
            link.playbackFirst = offset * VIDEO_FPS;
            link.videoStart = System.currentTimeMillis();
            link.videoFrames = 0;
        }
        if (p[2] != 0) return;
        if (kind == 1) {
            reply(link, "{\"type\":\"" + (found ? 0 : FILE_NOT_FOUND) + "\"}");
        } else {
            byte[] resp = new byte[28];
            Packet.intToByteArray_Little(found ? 0 : FILE_NOT_FOUND, resp, 0);
            link.replies.add(new Reply(PLAYBACK_RESP, resp));
        }
    }

    /**
     * A live frame as frame n of what the link plays back. A clip's frame info says so: 1 at 16,
     * the frame rate at 18, 1 at 19 on the last frame, the frame number and the clip's frame count
     * (shorts) at 20 and 22; the clip ends there. The recording's is 32 bytes: the frame number
     * (short) at 6 and the frame rate (short) at 24.
     */
    private static Object playbackFrame(Link link, Object[] frame, int n) {
        byte[] info = (byte[]) frame[0];
        if (link.playback == 1) {
            int total = CLIP_SECONDS * VIDEO_FPS;
            if (n >= total) {
                link.video = false;
                link.playback = 0;
                return -20012;
            }
            info[16] = 1;
            info[17] = 0;
            info[18] = VIDEO_FPS;
            info[19] = (byte) (n == total - 1 ? 1 : 0);
            info[20] = (byte) n;
            info[21] = (byte) (n >> 8);
            info[22] = (byte) total;
            info[23] = (byte) (total >> 8);
        } else {
            info = java.util.Arrays.copyOf(info, 32);
            info[6] = (byte) n;
            info[7] = (byte) (n >> 8);
            info[24] = VIDEO_FPS;
        }
        return new Object[]{info, frame[1]};
    }

    private static void reply(Link link, String text) {
        if (text.length() <= PART_SIZE) {
            link.replies.add(new Reply(TEXT_RESP, text.getBytes(StandardCharsets.UTF_8)));
            return;
        }
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < text.length(); i += PART_SIZE) {
            parts.add(text.substring(i, Math.min(text.length(), i + PART_SIZE)));
        }
        for (int i = 0; i < parts.size(); i++) {
            String head = i == 0 ? "start," + parts.size() + "," : (i + 1) + ",";
            link.replies.add(new Reply(TEXT_PART, (head + parts.get(i)).getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * The SD card's record file: a SQLite database with a row in video_1min for each minute the
     * camera has recorded (every minute since it came on, while SD_STATE is "0", the card in; timestamp in
     * seconds, gm_zone in hours) and a row in video_event for each event it detected.
     */
    byte[] recordFile() {
        java.io.File file = null;
        try {
            file = java.io.File.createTempFile("standin-record", ".db");
            file.delete();
            android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
            try {
                db.execSQL("CREATE TABLE video_1min (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, gm_zone REAL)");
                db.execSQL("CREATE TABLE video_event (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, event_type TEXT, details TEXT)");
                long now = System.currentTimeMillis() / 1000;
                if ("0".equals(setting("SD_STATE"))) {
                    for (long minute = recordingSince / 60 * 60; minute <= now; minute += 60) {
                        float zone = java.util.TimeZone.getDefault().getOffset(minute * 1000) / 3600000f;
                        db.execSQL("INSERT INTO video_1min (timestamp, gm_zone) VALUES (?, ?)", new Object[]{minute, zone});
                    }
                }
                synchronized (this) {
                    for (Map.Entry<Long, String> event : events.entrySet()) {
                        db.execSQL("INSERT INTO video_event (timestamp, event_type, details) VALUES (?, ?, '')",
                                new Object[]{event.getKey(), event.getValue()});
                    }
                }
            } finally {
                db.close();
            }
            return java.nio.file.Files.readAllBytes(file.toPath());
        } catch (java.io.IOException | RuntimeException e) {
            return new byte[0];
        } finally {
            if (file != null) file.delete();
        }
    }

    private synchronized void put(String key, String value) {
        settings.put(key, value);
    }

    private synchronized Map<String, String> snapshot() {
        return new LinkedHashMap<>(settings);
    }

    synchronized int width() {
        String res = settings.get("RES");
        if ("360".equals(res)) return 640;
        if ("1080".equals(res)) return 1920;
        return 1280;
    }

    private Object[] videoFrame(int n, long timestamp) {
        boolean key = n % GOP == 0;
        boolean hevc = "1".equals(setting("ENCODE_H265"));
        int width = width();
        byte[] info = new byte[24];
        info[0] = (byte) (hevc ? CODEC_H265 : CODEC_H264);
        info[2] = (byte) (key ? 1 : 0);
        info[4] = 1;
        Packet.intToByteArray_Little((int) timestamp, info, 8);
        Packet.intToByteArray_Little(n, info, 12);
        Packet.intToByteArray_Little(width, info, 16);
        info[20] = (byte) roomTemperature;
        info[21] = (byte) (roomTemperature >> 8);
        info[22] = (byte) roomHumidity;
        info[23] = (byte) (roomHumidity >> 8);
        byte[] data;
        if (hevc) {
            data = key ? concat(nal(0x40, 0x01, 0x0c, 0x01), nal(0x42, 0x01, 0x01, 0x01, (byte) (width >> 8), (byte) width),
                    nal(0x44, 0x01, 0xc1, 0x72), nal(0x4e, 0x01, 0x05, 0x01, 0x80), slice(0x26, 0x01, n))
                    : slice(0x02, 0x01, n);
        } else {
            data = key ? concat(nal(0x67, 0x42, 0x00, 0x1f, (byte) (width >> 8), (byte) width), nal(0x68, 0xce, 0x3c, 0x80),
                    nal(0x06, 0x05, 0x01, 0x00, 0x80), slice(0x65, 0x88, n))
                    : slice(0x41, 0x9a, n);
        }
        return new Object[]{info, data};
    }

    /** A NAL unit after a 4-byte start code. */
    private static byte[] nal(int... bytes) {
        byte[] out = new byte[4 + bytes.length];
        out[3] = 1;
        for (int i = 0; i < bytes.length; i++) out[4 + i] = (byte) bytes[i];
        return out;
    }

    /** A slice NAL unit of 64 bytes: start code, the two header bytes, the frame number. */
    private static byte[] slice(int head0, int head1, int n) {
        byte[] slice = new byte[64];
        slice[3] = 1;
        slice[4] = (byte) head0;
        slice[5] = (byte) head1;
        slice[6] = (byte) n;
        return slice;
    }

    private static Object[] audioFrame(int n, long timestamp) {
        byte[] info = new byte[24];
        info[0] = (byte) CODEC_G711A;
        info[2] = (2 << 2) | (1 << 1);
        info[4] = 1;
        Packet.intToByteArray_Little((int) timestamp, info, 8);
        Packet.intToByteArray_Little(n, info, 12);
        byte[] data = new byte[AUDIO_FRAME_BYTES];
        java.util.Arrays.fill(data, (byte) 0xD5);   // A-law silence
        return new Object[]{info, data};
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] p : parts) length += p.length;
        byte[] out = new byte[length];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }
}
