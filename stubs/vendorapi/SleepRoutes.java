// Part of the vendor HTTP API stand-in (VendorApiServer): the sleep report of a baby camera. The
// camera reports each sleep of the baby (falling asleep, waking), its deep and light stretches, and
// the moments it cried or moved; the API answers the report of a day (08:00 to 08:00 the next day)
// and the sleep totals of a week from them. The medal rules are the vendor's settings.
package vendorapi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import vendorapi.VendorApiServer.Answer;

public final class SleepRoutes {

    /** A stretch the camera reported, times "yyyy-MM-dd HH:mm:ss"; type 1 is deep sleep (0 for a whole sleep). */
    public static final class Stretch {
        public final String deviceId;
        public final String start;
        public final String end;
        public final int type;

        public Stretch(String deviceId, String start, String end, int type) {
            this.deviceId = deviceId;
            this.start = start;
            this.end = end;
            this.type = type;
        }
    }

    /** A cry or a movement the camera reported. */
    public static final class Moment {
        public final String deviceId;
        public final String time;
        public final boolean cry;

        public Moment(String deviceId, String time, boolean cry) {
            this.deviceId = deviceId;
            this.time = time;
            this.cry = cry;
        }
    }

    public static final class Sleeps {
        public final List<Stretch> sleeps = new ArrayList<>();
        public final List<Stretch> quality = new ArrayList<>();
        public final List<Moment> moments = new ArrayList<>();
        public final Map<String, String> formula = new LinkedHashMap<>(Map.of(
                "SUPER_SLEEP_BABY", ">12", "SUPER_VOICE_BABY", ">10", "ANGER_BABY", ">4", "VITALITY_BABY", ">20"));
    }

    private static final Map<Store, Sleeps> SLEEPS = new WeakHashMap<>();

    public static synchronized Sleeps of(Store store) {
        return SLEEPS.computeIfAbsent(store, s -> new Sleeps());
    }

    private SleepRoutes() {
    }

    static void register() {
        VendorApiServer.route("event/app/baby/20210331/getBabyReport", SleepRoutes::dayReport);
        VendorApiServer.route("event/app/baby/20210331/getWeekSleepInfo", SleepRoutes::weekSleep);
    }

    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    private static long millis(String time) {
        try {
            return new SimpleDateFormat(TIME, Locale.ROOT).parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            return -1;
        }
    }

    private static boolean bound(VendorApiServer.Request r, String deviceId) {
        return r.user.devices.stream().anyMatch(d -> deviceId.equals(String.valueOf(d.get("deviceId"))));
    }

    /** The sleeps that began in [begin, end), their stretches, cries and movements. */
    private static Object dayReport(VendorApiServer.Request r) {
        String deviceId = r.get("deviceId", "");
        if (!bound(r, deviceId)) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such device");
        }
        long begin = millis(r.get("begin")), end = millis(r.get("end"));
        Sleeps all = of(r.store);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("formula", all.formula);
        List<Map<String, Object>> sleepInfos = new ArrayList<>();
        int id = 0;
        for (Stretch s : all.sleeps) {
            long start = millis(s.start);
            if (s.deviceId.equals(deviceId) && start >= begin && start < end) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("sleepId", String.valueOf(++id));
                item.put("asleepSleepTime", s.start);
                item.put("wakeSleepTime", s.end);
                item.put("sleepDuration", (int) ((millis(s.end) - start) / 1000));
                sleepInfos.add(item);
            }
        }
        data.put("sleepInfos", sleepInfos);
        List<Map<String, Object>> quality = new ArrayList<>();
        for (Stretch s : all.quality) {
            long start = millis(s.start);
            if (s.deviceId.equals(deviceId) && start >= begin && start < end) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("inTime", s.start);
                item.put("outTime", s.end);
                item.put("timeNumber", (int) ((millis(s.end) - start) / 1000));
                item.put("type", s.type);
                quality.add(item);
            }
        }
        data.put("sleepQualityResults", quality);
        List<String> cries = new ArrayList<>(), moves = new ArrayList<>();
        for (Moment m : all.moments) {
            long t = millis(m.time);
            if (m.deviceId.equals(deviceId) && t >= begin && t < end) {
                (m.cry ? cries : moves).add(m.time);
            }
        }
        data.put("cryTimes", cries);
        data.put("movingTimes", moves);
        return data;
    }

    /** For each day of weekTimes (yyyy-MM-dd, comma-separated): its sleep in seconds, cries and movements. */
    private static Object weekSleep(VendorApiServer.Request r) {
        String deviceId = r.get("deviceId", "");
        if (!bound(r, deviceId)) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such device");
        }
        Sleeps all = of(r.store);
        List<Map<String, Object>> list = new ArrayList<>();
        for (String day : r.get("weekTimes", "").split(",")) {
            if (day.isEmpty()) {
                continue;
            }
            long begin = millis(day + " 08:00:00"), end = begin + 24 * 3600_000L;
            int seconds = 0, cries = 0, moves = 0;
            for (Stretch s : all.sleeps) {
                long start = millis(s.start);
                if (s.deviceId.equals(deviceId) && start >= begin && start < end) {
                    seconds += (int) ((millis(s.end) - start) / 1000);
                }
            }
            for (Moment m : all.moments) {
                long t = millis(m.time);
                if (m.deviceId.equals(deviceId) && t >= begin && t < end) {
                    if (m.cry) {
                        cries++;
                    } else {
                        moves++;
                    }
                }
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("x", day);
            item.put("y", seconds);
            item.put("cryNumber", cries);
            item.put("movingNumber", moves);
            list.add(item);
        }
        return list;
    }
}
