// Part of the vendor HTTP API stand-in (VendorApiServer): the height and weight scales' records
// (bind/recorder/): each measure the account's scale took (type 0 height in cm, 1 weight in kg),
// first with no baby, then marked as a baby's (confirmMarks); the baby's records, newest first. The
// growth tips of the scales' page and the parenting tab (bind/recorder/ and bind/weights/getGrowList)
// are the server's content (ContentFile, or a test: addGrowTip), one a month of age in order.
package vendorapi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import vendorapi.VendorApiServer.Answer;

public final class HeightWeightRoutes {

    /** One measure of a scale. */
    public static final class Measure {
        public final String id;
        public final int type;
        public final String userId;
        public final String deviceId;
        public final double value;
        public final String uploadTime;
        public String babyId = "";

        public Measure(String id, int type, String userId, String deviceId, double value, String uploadTime) {
            this.id = id;
            this.type = type;
            this.userId = userId;
            this.deviceId = deviceId;
            this.value = value;
            this.uploadTime = uploadTime;
        }
    }

    private static final Map<Store, List<Measure>> MEASURES = new WeakHashMap<>();
    private static final Map<Store, List<Map<String, Object>>> TIPS = new WeakHashMap<>();

    private HeightWeightRoutes() {
    }

    public static synchronized List<Measure> of(Store store) {
        return MEASURES.computeIfAbsent(store, s -> new ArrayList<>());
    }

    /** The account's scale reports a measure it took (type 0 height in cm, 1 weight in kg): no baby's yet. */
    public static void reported(Store store, String userId, String deviceId, int type, double value) {
        synchronized (store) {
            of(store).add(new Measure(java.util.UUID.randomUUID().toString().replace("-", ""), type, userId,
                    deviceId, value, Store.now()));
        }
    }

    /** The value of the baby's newest measure of this type (0 height in cm, 1 weight in kg), or null. */
    static Double latest(Store store, String userId, String babyId, int type) {
        synchronized (store) {
            return of(store).stream().filter(m -> m.userId.equals(userId) && m.type == type && m.babyId.equals(babyId))
                    .reduce((a, b) -> b.uploadTime.compareTo(a.uploadTime) >= 0 ? b : a).map(m -> m.value).orElse(null);
        }
    }

    /** The growth tip of the next month of age (GrowTipsDetailBean's fields). */
    public static void addGrowTip(Store store, String month, String content, String link) {
        Map<String, Object> tip = new LinkedHashMap<>();
        tip.put("month", month);
        tip.put("content", content);
        tip.put("link", link);
        tip.put("createTime", Store.now());
        synchronized (store) {
            tips(store).add(tip);
        }
    }

    private static synchronized List<Map<String, Object>> tips(Store store) {
        return TIPS.computeIfAbsent(store, s -> new ArrayList<>());
    }

    static void register() {
        VendorApiServer.route("bind/recorder/getBabyWhList", r -> {
            int pageNum = Math.max(1, Integer.parseInt(r.get("pageNum", "1")));
            int pageSize = Math.max(1, Integer.parseInt(r.get("pageSize", "10")));
            List<Measure> all = ofBaby(r);
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("records", all.stream().skip((long) (pageNum - 1) * pageSize).limit(pageSize)
                    .map(HeightWeightRoutes::json).collect(Collectors.toList()));
            page.put("total", all.size());
            page.put("size", pageSize);
            page.put("current", pageNum);
            page.put("pages", (all.size() + pageSize - 1) / pageSize);
            return new Answer(1, "ok", page);
        });
        VendorApiServer.route("bind/recorder/getBabyWhData", r -> new Answer(1, "ok",
                ofBaby(r).stream().map(HeightWeightRoutes::json).collect(Collectors.toList())));
        VendorApiServer.route("bind/recorder/getLastRecordByBabyId", r -> new Answer(1, "ok",
                ofBaby(r).stream().findFirst().map(HeightWeightRoutes::json).orElse(null)));
        // The scale's measures of the kind that no baby has yet: the app asks whose they are.
        VendorApiServer.route("bind/recorder/lastWhRecords", r -> new Answer(1, "ok", measures(r)
                .filter(m -> m.babyId.isEmpty()).map(HeightWeightRoutes::json).collect(Collectors.toList())));
        VendorApiServer.route("bind/recorder/confirmMarks", r -> {
            Measure measure = find(r, r.get("marks", ""));
            if (measure == null) return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such record");
            measure.babyId = r.get("babyId", "");
            return new Answer(1, "ok", null);
        });
        VendorApiServer.route("bind/recorder/delBabyWh", r -> {
            Measure measure = find(r, r.get("id", ""));
            if (measure == null) return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such record");
            of(r.store).remove(measure);
            return new Answer(1, "ok", null);
        });
        VendorApiServer.route("bind/recorder/getGrowList", r -> new Answer(1, "ok", new ArrayList<>(tips(r.store))));
        VendorApiServer.route("bind/weights/getGrowList", r -> new Answer(1, "ok", new ArrayList<>(tips(r.store))));
        VendorApiServer.route("bind/bind/choseBaby", r -> new Answer(1, "ok", null));
    }

    private static java.util.stream.Stream<Measure> measures(VendorApiServer.Request r) {
        String type = r.get("type", "0");
        return of(r.store).stream().filter(m -> m.userId.equals(r.user.userId) && String.valueOf(m.type).equals(type))
                .sorted(Comparator.comparing((Measure m) -> m.uploadTime).reversed());
    }

    private static List<Measure> ofBaby(VendorApiServer.Request r) {
        String babyId = r.get("babyId", "");
        return measures(r).filter(m -> m.babyId.equals(babyId)).collect(Collectors.toList());
    }

    private static Measure find(VendorApiServer.Request r, String id) {
        return of(r.store).stream().filter(m -> m.id.equals(id) && m.userId.equals(r.user.userId)).findFirst().orElse(null);
    }

    private static Map<String, Object> json(Measure m) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put(m.type == 0 ? "hid" : "wid", m.id);
        json.put("babyId", m.babyId);
        json.put("deviceId", m.deviceId);
        json.put(m.type == 0 ? "babyHeight" : "babyWeight", m.value);
        json.put("uploadTime", m.uploadTime);
        json.put("time", m.uploadTime);
        json.put("isAlert", 0);
        return json;
    }
}
