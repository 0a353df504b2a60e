// Part of the vendor HTTP API stand-in (VendorApiServer): the time diary: the moments the account
// liked, by day (event/pic/v2/getUserLikeData), and the time capsules (order/warm/): the milestone
// videos and warm pictures an account saved, each with its cover, type (1 full moon, 0 hundred days,
// 6 half year, 12 one year) and the accounts that see it.
// The pictures liked since a baby's birth date are a capsule's material (event/pic/getLikeTimeData).
package vendorapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import vendorapi.VendorApiServer.Answer;

public final class TimeDiaryRoutes {

    /** What the server keeps of the capsules; one list per Store, newest last. */
    private static final Map<Store, List<Map<String, Object>>> CAPSULES = new WeakHashMap<>();
    private static int nextId = 1;

    private TimeDiaryRoutes() {
    }

    public static synchronized List<Map<String, Object>> of(Store store) {
        return CAPSULES.computeIfAbsent(store, s -> new ArrayList<>());
    }

    static void register() {
        VendorApiServer.route("event/pic/v2/getUserLikeData", TimeDiaryRoutes::likedDays);
        VendorApiServer.route("order/warm/saveWarmVideo", TimeDiaryRoutes::save);
        // The pictures the user liked since the baby's birth date (startTime), oldest first: a time capsule's material.
        VendorApiServer.route("event/pic/getLikeTimeData", r -> new Answer(1, "ok", CloudRoutes.of(r.store).moments.stream()
                .filter(m -> m.liked && m.userId.equals(r.user.userId) && m.createTime.compareTo(r.get("startTime", "")) >= 0)
                .sorted(Comparator.comparing((CloudRoutes.Moment m) -> m.createTime))
                .map(m -> {
                    Map<String, Object> info = likeInfo(m);
                    info.put("marvellousTime", m.createTime);
                    return info;
                }).collect(Collectors.toList())));
        // The capsules of the accounts named (own id, then the paired one), of the kind asked, newest first.
        VendorApiServer.route("order/warm/findWarmVideo", r -> {
            List<String> users = Arrays.asList(r.get("userIds", "").split(","));
            List<Map<String, Object>> found = kind(r).stream()
                    .filter(c -> users.contains(c.get("createId")) || users.contains(c.get("userId")))
                    .collect(Collectors.toList());
            java.util.Collections.reverse(found);
            return new Answer(1, "ok", found);
        });
        // The capsules of one type this account made: an empty list tells the app none is made yet.
        VendorApiServer.route("order/warm/findHistoryVideo", r -> new Answer(1, "ok", kind(r).stream()
                .filter(c -> r.get("createId", "").equals(c.get("createId")) && r.get("type", "").equals(String.valueOf(c.get("type"))))
                .collect(Collectors.toList())));
        VendorApiServer.route("order/warm/delWarmVideoById", r -> {
            boolean removed = of(r.store).removeIf(c -> r.get("warmId", "").equals(c.get("warmId")) && r.user.userId.equals(c.get("createId")));
            return removed ? new Answer(1, "ok", null) : Answer.fail(UserRoutes.PARAMETER_ERROR, "no such capsule");
        });
    }

    /** One page of days (newest first) of the moments the user liked, in the month "time" names when given. */
    private static Answer likedDays(VendorApiServer.Request r) {
        int pageNum = Math.max(1, Integer.parseInt(r.get("pageNum", "1")));
        int pageSize = Math.max(1, Integer.parseInt(r.get("pageSize", "2")));
        String month = r.get("time", "");
        Map<String, List<Map<String, Object>>> days = new LinkedHashMap<>();
        CloudRoutes.of(r.store).moments.stream()
                .filter(m -> m.liked && m.userId.equals(r.user.userId) && m.createTime.startsWith(month))
                .sorted(Comparator.comparing((CloudRoutes.Moment m) -> m.createTime).reversed())
                .forEach(m -> days.computeIfAbsent(m.createTime.substring(0, 10), d -> new ArrayList<>()).add(likeInfo(m)));
        List<Map<String, Object>> page = days.entrySet().stream().skip((long) (pageNum - 1) * pageSize).limit(pageSize)
                .map(e -> {
                    Map<String, Object> day = new LinkedHashMap<>();
                    day.put("date", e.getKey());
                    day.put("info", e.getValue());
                    day.put("title", null);
                    return day;
                }).collect(Collectors.toList());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("data", page);
        data.put("total", days.size());
        return new Answer(1, "ok", data);
    }

    static Map<String, Object> likeInfo(CloudRoutes.Moment m) {
        Map<String, Object> info = new LinkedHashMap<>();
        for (String[] field : new String[][]{{"babyId", m.babyId}, {"createSortTime", m.createTime}, {"createTime", m.createTime},
                {"createUser", m.userId}, {"deviceId", m.deviceId}, {"eventTime", m.createTime}, {"img", m.img},
                {"likeDate", m.createTime.substring(0, 10)}, {"likeId", m.babyId}, {"praiseAnalysis", "1"},
                {"secretName", m.secretName}, {"status", "1"}, {"thumbnail", m.thumbnail}, {"uploadTime", m.createTime},
                {"userId", m.userId}, {"video", m.video}}) {
            info.put(field[0], field[1]);
        }
        info.put("cloudImg", 0);
        info.put("cloudVideo", 0);
        info.put("permissionStatus", "0");
        return info;
    }

    private static List<Map<String, Object>> kind(VendorApiServer.Request r) {
        String kind = r.get("warmVO", "video");
        return of(r.store).stream().filter(c -> kind.equals(c.get("warmVO"))).collect(Collectors.toList());
    }

    private static synchronized Answer save(VendorApiServer.Request r) {
        Map<String, Object> capsule = new LinkedHashMap<>();
        capsule.put("warmId", String.valueOf(nextId++));
        capsule.put("warmVO", r.get("warmVO", "video"));
        capsule.put("createId", r.user.userId);
        capsule.put("userId", r.get("userIds", r.user.userId));
        capsule.put("createTime", r.get("createTime", Store.now()));
        capsule.put("uploadTime", Store.now());
        capsule.put("type", Integer.parseInt(r.get("type", "1")));
        capsule.put("cover", r.get("cover"));
        capsule.put("video", r.get("video"));
        capsule.put("pic", r.get("pic"));
        of(r.store).add(capsule);
        return new Answer(1, "ok", null);
    }
}
