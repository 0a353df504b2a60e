// Part of the vendor HTTP API stand-in (VendorApiServer): a device's wonderful moments
// (event/marvellous/): the time album's days, the moment lists by kind, likes and deletion. The
// moments are the ones the drives keep (CloudRoutes.Drives.moments), as the devices recorded them.
package vendorapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import vendorapi.CloudRoutes.Moment;

public final class MomentRoutes {

    private MomentRoutes() {
    }

    static void register() {
        // The album: pageSize days of the device's moments per page, newest day first, up to the
        // day given as time (when given).
        VendorApiServer.route("event/marvellous/v5/getMarvellousInfo", r -> {
            String until = r.get("time", "");
            return page(r, m -> ofDevice(r, m) && (until.isEmpty() || day(m).compareTo(day(until)) <= 0), true);
        });
        // The moments page: pageSize moments per page; dataType 1 the videos, any other the pictures.
        VendorApiServer.route("event/marvellous/v2/getMarvellousInfo", r -> page(r, m -> ofDevice(r, m), false));
        // The same for the devices of deviceIds ("id,id"), and the liked moments of the device or of deviceIds (the chair's).
        VendorApiServer.route("event/marvellous/v3/getMarvellousInfo", r -> page(r, m -> Arrays.asList(r.get("deviceIds", "").split(",")).contains(m.deviceId), false));
        VendorApiServer.route("event/pic/getMealDeskLikes", r -> page(r, m -> (ofDevice(r, m)
                || Arrays.asList(r.get("deviceIds", "").split(",")).contains(m.deviceId)) && m.liked, false));
        VendorApiServer.route("event/marvellous/v4/getMarvellousInfo", r -> {
            boolean videos = "1".equals(r.get("dataType", "0"));
            return page(r, m -> ofDevice(r, m) && m.video.isEmpty() != videos, false);
        });
        VendorApiServer.route("event/marvellous/deleteLists", MomentRoutes::delete);
        VendorApiServer.route("event/marvellous/v2/deleteLists", MomentRoutes::delete);
        // A like (status 1) or its undoing (status 2) of one moment by the user.
        VendorApiServer.route("event/pic/like", r -> {
            String status = r.get("status", "");
            Moment moment = moments(r).stream().filter(m -> m.babyId.equals(r.get("babyId", ""))
                    && m.deviceId.equals(r.get("deviceId", ""))).findFirst().orElse(null);
            if (moment == null || !("1".equals(status) || "2".equals(status))) {
                return VendorApiServer.Answer.fail(UserRoutes.PARAMETER_ERROR, "no such moment");
            }
            moment.liked = "1".equals(status);
            return null;
        });
    }

    private static List<Moment> moments(VendorApiServer.Request r) {
        return CloudRoutes.of(r.store).moments;
    }

    private static boolean ofDevice(VendorApiServer.Request r, Moment m) {
        return m.deviceId.equals(r.get("deviceId", ""));
    }

    private static String day(Moment m) {
        return day(m.createTime);
    }

    private static String day(String time) {
        return time.length() > 10 ? time.substring(0, 10) : time;
    }

    /** Removes the named moments (babyIds) of the device, or of the devices (deviceIds). */
    private static Object delete(VendorApiServer.Request r) {
        List<String> devices = Arrays.asList(r.get("deviceIds", r.get("deviceId", "")).split(","));
        List<String> ids = Arrays.asList(r.get("babyIds", "").split(","));
        moments(r).removeIf(m -> devices.contains(m.deviceId) && ids.contains(m.babyId));
        return null;
    }

    /** One page of the chosen moments grouped by day (newest first); pageSize counts days or moments. */
    private static Object page(VendorApiServer.Request r, Predicate<Moment> which, boolean pageByDays) {
        int pageNum = Math.max(1, Integer.parseInt(r.get("pageNum", "1")));
        int pageSize = Math.max(1, Integer.parseInt(r.get("pageSize", "7")));
        List<Moment> list = moments(r).stream().filter(which)
                .sorted(Comparator.comparing((Moment m) -> m.createTime).reversed())
                .collect(Collectors.toList());
        Map<String, List<Map<String, Object>>> days = new LinkedHashMap<>();
        if (pageByDays) {
            List<String> pageDays = list.stream().map(MomentRoutes::day).distinct()
                    .skip((long) (pageNum - 1) * pageSize).limit(pageSize).collect(Collectors.toList());
            list.stream().filter(m -> pageDays.contains(day(m)))
                    .forEach(m -> days.computeIfAbsent(day(m), d -> new ArrayList<>()).add(info(r, m)));
        } else {
            list.stream().skip((long) (pageNum - 1) * pageSize).limit(pageSize)
                    .forEach(m -> days.computeIfAbsent(day(m), d -> new ArrayList<>()).add(info(r, m)));
        }
        List<Map<String, Object>> dates = new ArrayList<>();
        days.forEach((day, info) -> {
            Map<String, Object> date = new LinkedHashMap<>();
            date.put("date", day);
            date.put("title", day);
            date.put("info", info);
            dates.add(date);
        });
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("data", dates);
        data.put("total", list.size());
        return data;
    }

    private static Map<String, Object> info(VendorApiServer.Request r, Moment m) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("babyId", m.babyId);
        info.put("deviceId", m.deviceId);
        info.put("userId", m.userId);
        info.put("createUser", m.userId);
        info.put("createTime", m.createTime);
        info.put("createSortTime", m.createTime);
        info.put("eventTime", m.createTime);
        info.put("uploadTime", m.createTime);
        info.put("img", m.img);
        info.put("video", m.video);
        info.put("thumbnail", m.thumbnail);
        info.put("secretName", m.secretName);
        info.put("permissionStatus", 0);
        // A liked moment carries the like (its id is the moment's) and status 1; others status 2.
        info.put("likeId", m.liked ? m.babyId : "");
        info.put("status", m.liked ? "1" : "2");
        info.put("praiseAnalysis", m.liked ? "1" : "0");
        return info;
    }
}
