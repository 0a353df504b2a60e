// Part of the vendor HTTP API stand-in (VendorApiServer): the events a baby camera reports (crying,
// sleep, fence, ...), as the camera's message pages ask for them: a device's events of one day,
// newest first, ten to a page, with the count of them all; the days a device has events on (the
// calendar's green dots); and the deletion of a device's events by id.
package vendorapi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class CameraEventRoutes {

    /** One event as the camera reports it; eventTime "yyyy-MM-dd HH:mm:ss". */
    public static final class Event {
        public final String eventId;
        public final String deviceId;
        public final String eventType;
        public final String eventName;
        public final String eventTime;

        public Event(String eventId, String deviceId, String eventType, String eventName, String eventTime) {
            this.eventId = eventId;
            this.deviceId = deviceId;
            this.eventType = eventType;
            this.eventName = eventName;
            this.eventTime = eventTime;
        }
    }

    private static final Map<Store, List<Event>> EVENTS = new WeakHashMap<>();

    public static synchronized List<Event> of(Store store) {
        return EVENTS.computeIfAbsent(store, s -> new ArrayList<>());
    }

    private CameraEventRoutes() {
    }

    static void register() {
        VendorApiServer.route("event/event/v2/getBabyEventsByDeviceId", r -> {
            String deviceId = r.get("deviceId", "");
            String day = r.get("findDate", "");
            List<Event> found = new ArrayList<>();
            for (Event e : of(r.store)) {
                if (e.deviceId.equals(deviceId) && e.eventTime.startsWith(day)) found.add(e);
            }
            found.sort(Comparator.comparing((Event e) -> e.eventTime).reversed());
            int size = Integer.parseInt(r.get("pageSize", "10"));
            int from = Math.min(found.size(), (Integer.parseInt(r.get("pageNum", "1")) - 1) * size);
            List<Map<String, Object>> page = new ArrayList<>();
            for (Event e : found.subList(from, Math.min(found.size(), from + size))) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("eventId", e.eventId);
                row.put("deviceId", e.deviceId);
                row.put("eventType", e.eventType);
                row.put("eventName", e.eventName);
                row.put("eventTime", e.eventTime);
                page.add(row);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("total", found.size());
            data.put("data", page);
            return data;
        });
        VendorApiServer.route("event/event/getBabyGreenPionts", r -> {
            java.util.Set<String> days = new java.util.TreeSet<>();
            for (Event e : of(r.store)) {
                if (e.deviceId.equals(r.get("deviceId", ""))) days.add(e.eventTime.substring(0, 10));
            }
            return new ArrayList<>(days);
        });
        VendorApiServer.Route delete = r -> {
            String deviceId = r.get("deviceId", "");
            List<String> ids = java.util.Arrays.asList(r.get("eventIds", "").split(","));
            of(r.store).removeIf(e -> e.deviceId.equals(deviceId) && ids.contains(e.eventId));
            return null;
        };
        VendorApiServer.route("event/app/baby/delBabyEventByEventIds", delete);
        VendorApiServer.route("event/event/delEventByEventIds", delete);
    }
}
