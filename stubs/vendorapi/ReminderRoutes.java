// Part of the vendor HTTP API stand-in (VendorApiServer): the reminder (device type 7), reached on
// the message host (messageproxy/). The API keeps each reminder's state as the device last reported
// it (online, battery, its settings and its rings) and hands the app's settings on to it:
// "basicSet" changes volume, ring time, the switch or the work time; "eventSet" changes rings,
// matched by their eventType.
package vendorapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import vendorapi.VendorApiServer.Answer;

public final class ReminderRoutes {

    /** One reminder as the device reports itself. */
    public static final class Reminder {
        public boolean online = true;
        public int electric = 100;
        public final JsonObject config = new JsonObject();
        public final JsonArray rings = new JsonArray();

        public Reminder(String deviceId) {
            config.addProperty("deviceId", deviceId);
            config.addProperty("deviceType", 7);
            config.addProperty("volume", 15);
            config.addProperty("playDuration", 30);
            config.addProperty("state", 1);
        }

        /** A ring the device has for an event. */
        public Reminder ring(String eventType, int musicNum, int state, String ledColour) {
            JsonObject ring = new JsonObject();
            ring.addProperty("eventType", eventType);
            ring.addProperty("musicNum", musicNum);
            ring.addProperty("state", state);
            ring.addProperty("ledState", 1);
            ring.addProperty("everBright", 0);
            ring.addProperty("ledColour", ledColour);
            rings.add(ring);
            return this;
        }
    }

    private static final Map<Store, Map<String, Reminder>> REMINDERS = new WeakHashMap<>();

    /** The reminders of the store by deviceId. */
    public static synchronized Map<String, Reminder> of(Store store) {
        return REMINDERS.computeIfAbsent(store, s -> new LinkedHashMap<>());
    }

    /**
     * A reminder bound through pairing comes on and reports itself: online, its battery full, its
     * settings as they left the factory and a ring for each event it rings for.
     */
    public static void comesOn(Store store, String deviceId) {
        Reminder reminder = new Reminder(deviceId);
        for (String event : new String[]{"BabyCrying", "OutOfFence", "DeepSleep", "LightSleep", "BabyAwaken",
                "FaceBolck", "MouthNoseBlock", "HeadFaceBlock", "Fever", "SpitUp", "QuiltOff", "BabyOffbed"}) {
            reminder.ring(event, 0, 1, "16777215");
        }
        synchronized (store) {
            of(store).put(deviceId, reminder);
        }
    }

    private ReminderRoutes() {
    }

    static void register() {
        VendorApiServer.route("message/getDeviceInfo", ReminderRoutes::deviceInfo);
        VendorApiServer.route("message/sendDataToDevice", ReminderRoutes::sendData);
    }

    private static Reminder reminderOf(VendorApiServer.Request r) {
        String deviceId = r.get("deviceId", "");
        boolean bound = r.user.devices.stream().anyMatch(d -> deviceId.equals(String.valueOf(d.get("deviceId"))));
        return bound ? of(r.store).get(deviceId) : null;
    }

    private static Object deviceInfo(VendorApiServer.Request r) {
        Reminder reminder = reminderOf(r);
        if (reminder == null) {
            // Another bound device that reports its state (the baby screen, BindRoutes) answers it.
            String deviceId = r.get("deviceId", "");
            return r.user.devices.stream()
                    .filter(d -> deviceId.equals(String.valueOf(d.get("deviceId"))) && d.containsKey("deviceState"))
                    .findFirst().<Object>map(d -> Map.of("deviceState", d.get("deviceState")))
                    .orElse(Answer.fail(UserRoutes.PARAMETER_ERROR, "no such device"));
        }
        JsonObject config = reminder.config.deepCopy();
        config.addProperty("seting", reminder.rings.toString());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("deviceState", reminder.online ? "on" : "off");
        data.put("electric", reminder.electric);
        data.put("reminderConfigModel", config);
        return data;
    }

    private static Object sendData(VendorApiServer.Request r) {
        Reminder reminder = reminderOf(r);
        if (reminder == null) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such device");
        }
        if (!reminder.online) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "device offline");
        }
        JsonObject data = JsonParser.parseString(r.get("data", "{}")).getAsJsonObject();
        String cmd = data.has("cmd") ? data.get("cmd").getAsString() : "";
        if ("basicSet".equals(cmd)) {
            for (String key : new String[]{"volume", "playDuration", "state", "workTime"}) {
                if (data.has(key) && !data.get(key).isJsonNull()) {
                    reminder.config.add(key, data.get(key));
                }
            }
        } else if ("eventSet".equals(cmd) && data.has("seting") && data.get("seting").isJsonArray()) {
            for (JsonElement change : data.getAsJsonArray("seting")) {
                JsonObject set = change.getAsJsonObject();
                for (JsonElement ring : reminder.rings) {
                    JsonObject existing = ring.getAsJsonObject();
                    if (set.has("eventType") && existing.get("eventType").equals(set.get("eventType"))) {
                        set.entrySet().forEach(e -> existing.add(e.getKey(), e.getValue()));
                    }
                }
            }
        } else {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "unknown command");
        }
        return new LinkedHashMap<>();
    }
}
