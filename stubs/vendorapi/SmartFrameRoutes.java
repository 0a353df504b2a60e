// Part of the vendor HTTP API stand-in (VendorApiServer): the smart photo frame (types 202/203).
// The server keeps, per frame, what the app sent it: the attributes the app set while the frame
// was out of Bluetooth reach (bind/screen/), the album pictures the app uploaded (their OSS key and
// MD5), which one the frame shows, and the frame's voice messages (ota/screen/). The diary's liked
// pictures come one page of moments at a time (event/pic/v4/getUserLikeData).
package vendorapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import vendorapi.VendorApiServer.Answer;

public final class SmartFrameRoutes {

    /** One frame as the server knows it: its attributes as the frame or the app last sent them (none yet: null). */
    public static final class Frame {
        public JsonObject attributes;
        public String bindTimeLast = String.valueOf(System.currentTimeMillis());
        public final List<Map<String, Object>> album = new ArrayList<>();
        public final List<Map<String, Object>> voices = new ArrayList<>();
    }

    private static final Map<Store, Map<String, Frame>> FRAMES = new WeakHashMap<>();
    private static int nextId = 1;

    private SmartFrameRoutes() {
    }

    /** The frames of the store by deviceId. */
    public static synchronized Map<String, Frame> of(Store store) {
        return FRAMES.computeIfAbsent(store, s -> new LinkedHashMap<>());
    }

    static void register() {
        VendorApiServer.route("bind/bind/screen/getDeviceStatus", r -> withFrame(r, f -> {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("deviceId", r.get("deviceId"));
            data.put("bindTimeLast", f.bindTimeLast);
            data.put("deviceAttributes", f.attributes == null ? "" : f.attributes.toString());
            return data;
        }));
        VendorApiServer.route("bind/bind/screen/deviceStatusSetting", r -> withFrame(r, f -> {
            f.attributes = JsonParser.parseString(r.get("deviceAttributes", "{}")).getAsJsonObject();
            return null;
        }));
        VendorApiServer.route("ota/ota/screen/getImgs", r -> withFrame(r, f -> f.album));
        VendorApiServer.route("ota/ota/screen/uploadImgs", SmartFrameRoutes::upload);
        // The picture the frame shows: the one chosen, and no other.
        VendorApiServer.route("ota/ota/screen/choseImg", r -> withFrame(r, f -> {
            String id = r.get("id", "");
            if (f.album.stream().noneMatch(p -> id.equals(p.get("id")))) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such picture");
            }
            f.album.forEach(p -> p.put("isShow", id.equals(p.get("id")) ? 1 : 0));
            return null;
        }));
        VendorApiServer.route("ota/ota/screen/getVoiceByDeviceId", r -> withFrame(r, f -> f.voices));
        VendorApiServer.route("ota/ota/screen/removeVoice", r -> withFrame(r, f ->
                f.voices.removeIf(v -> r.get("id", "").equals(v.get("id"))) ? null
                        : Answer.fail(UserRoutes.PARAMETER_ERROR, "no such voice")));
        // The moments the user liked, newest first, a page at a time.
        VendorApiServer.route("event/pic/v4/getUserLikeData", r -> {
            int pageNum = Math.max(1, Integer.parseInt(r.get("pageNum", "1")));
            int pageSize = Math.max(1, Integer.parseInt(r.get("pageSize", "10")));
            List<CloudRoutes.Moment> liked = CloudRoutes.of(r.store).moments.stream()
                    .filter(m -> m.liked && m.userId.equals(r.user.userId))
                    .sorted(Comparator.comparing((CloudRoutes.Moment m) -> m.createTime).reversed())
                    .collect(Collectors.toList());
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("data", liked.stream().skip((long) (pageNum - 1) * pageSize).limit(pageSize)
                    .map(TimeDiaryRoutes::likeInfo).collect(Collectors.toList()));
            data.put("total", liked.size());
            return data;
        });
    }

    private interface FrameAnswer {
        Object answer(Frame frame);
    }

    /** Answers for a frame bound to the signed-in user; the server learns of a bound frame on first use. */
    private static Object withFrame(VendorApiServer.Request r, FrameAnswer answer) {
        String deviceId = r.get("deviceId", "");
        boolean bound = r.user.devices.stream().anyMatch(d -> deviceId.equals(String.valueOf(d.get("deviceId"))));
        if (!bound) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such device");
        }
        return answer.answer(of(r.store).computeIfAbsent(deviceId, id -> new Frame()));
    }

    /** The pictures the app uploaded (a list of UploadData) join the album of their frame. */
    private static synchronized Object upload(VendorApiServer.Request r) {
        if (r.json == null || !r.json.has("list") || r.json.getAsJsonArray("list").size() == 0) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no pictures");
        }
        for (JsonElement e : r.json.getAsJsonArray("list")) {
            JsonObject sent = e.getAsJsonObject();
            Object added = withFrame(new VendorApiServer.Request(r.method, r.path, Map.of("deviceId", text(sent, "deviceId")),
                    null, r.user, r.store), f -> {
                Map<String, Object> picture = new LinkedHashMap<>();
                picture.put("deviceId", text(sent, "deviceId"));
                picture.put("fileMd5", text(sent, "fileMd5"));
                picture.put("id", String.valueOf(nextId++));
                picture.put("img", text(sent, "img"));
                picture.put("isShow", number(sent, "isShow"));
                picture.put("rotate", number(sent, "rotate"));
                picture.put("sort", f.album.size());
                picture.put("isPick", number(sent, "isPick"));
                picture.put("isClick", number(sent, "isClick"));
                picture.put("uploadTime", Store.now());
                f.album.add(picture);
                return picture;
            });
            if (added instanceof Answer) {
                return added;
            }
        }
        return null;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int number(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }
}
