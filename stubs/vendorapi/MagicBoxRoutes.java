// Part of the vendor HTTP API stand-in (VendorApiServer): the magic box (the photo printer box, device
// type 201). The temporary MQTT sign-in for the boxes' topics (printer/api/mqtt/applyToken), which the
// MQTT broker of the tests and the start command checks (validToken); the box's print settings; print
// records made by the app (createRaw), listed, deleted and kept as favourites; binding a box with a
// bind key (bindBox, called by the box stand-in once it is on the Wi-Fi) and unbinding it; and the
// server's content for the box, from the content file or a test (addFirmware, addEnlightenmentDir,
// addEnlightenmentItem, addMemoLabel). The server's drawing of words (text to image) and its sketch of a
// photo are made here: the words drawn on a picture, the photo in grey.
package vendorapi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import vendorapi.VendorApiServer.Answer;

/**
 * Keeps one State per Store in a weak map; the request handlers act only on the caller's own
 * boxes, found among its devices by device id and deviceType 201, before they touch settings or
 * records, while the public add and bind methods lock the Store; records, folders, items, labels
 * and favourites all take their ids from the one nextId counter of the State.
 */
public final class MagicBoxRoutes {

    /** What the stand-in keeps of the magic boxes of one server. */
    public static final class State {
        /** Each MQTT token handed out, with the topics it may use. */
        public final Map<String, String> tokens = new LinkedHashMap<>();
        public final List<Map<String, Object>> records = new ArrayList<>();
        public final List<Map<String, Object>> favorites = new ArrayList<>();
        public final List<Map<String, Object>> firmware = new ArrayList<>();
        public final List<Map<String, Object>> dirs = new ArrayList<>();
        public final List<Map<String, Object>> items = new ArrayList<>();
        public final List<Map<String, Object>> memoLabels = new ArrayList<>();
        long nextId = 1;
    }

    private static final Map<Store, State> STATES = new WeakHashMap<>();

    public static synchronized State of(Store store) {
        return STATES.computeIfAbsent(store, s -> new State());
    }

    private MagicBoxRoutes() {
    }

    static void register() {
        VendorApiServer.route("printer/api/mqtt/applyToken", MagicBoxRoutes::applyToken);
        VendorApiServer.route("bind/bind/unBindDevice", MagicBoxRoutes::unbind);
        VendorApiServer.route("printer/api/device/params", r -> {
            Map<String, Object> box = box(r, r.get("deviceId"));
            return box == null ? Answer.fail(UserRoutes.PARAMETER_ERROR, "no such device") : box.get("settings");
        });
        VendorApiServer.route("printer/api/device/setupParams", MagicBoxRoutes::setupParams);
        VendorApiServer.route("printer/api/record/createRaw", MagicBoxRoutes::createRaw);
        VendorApiServer.route("printer/api/record/listByUser", MagicBoxRoutes::listByUser);
        VendorApiServer.route("printer/api/record/delete", r -> {
            boolean removed = of(r.store).records.removeIf(rec -> rec.get("id").toString().equals(r.get("id"))
                    && r.user.userId.equals(rec.get("userId")));
            return removed ? new Answer(1, "deleted", null) : Answer.fail(UserRoutes.PARAMETER_ERROR, "no such record");
        });
        VendorApiServer.route("printer/api/favorite/add", MagicBoxRoutes::addFavorite);
        VendorApiServer.route("printer/api/favorite/remove", MagicBoxRoutes::removeFavorite);
        VendorApiServer.route("printer/api/favorite/list", r -> of(r.store).favorites.stream()
                .filter(f -> r.user.userId.equals(f.get("userId"))).collect(Collectors.toList()));
        VendorApiServer.route("printer/api/favorite/isFavorite", r -> {
            Map<String, Object> fav = findFavorite(r);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("isFavorited", fav != null);
            data.put("id", fav != null ? fav.get("printRecordId") : 0);
            data.put("favoriteId", fav != null ? fav.get("id") : 0);
            return data;
        });
        VendorApiServer.route("printer/api/ota/version", r -> of(r.store).firmware.stream()
                .filter(f -> f.get("hwType").toString().equals(r.get("hwType")))
                .reduce((a, b) -> b).<Object>map(f -> f)
                .orElse(new Answer(1, "No new version", null)));
        VendorApiServer.route("printer/api/enlightenment/dirList", r -> of(r.store).dirs.stream()
                .filter(d -> d.get("parentId").toString().equals(r.get("parentId", "0"))).collect(Collectors.toList()));
        VendorApiServer.route("printer/api/enlightenment/dirContent", MagicBoxRoutes::dirContent);
        VendorApiServer.route("printer/api/memo/imageLabelList", r -> page(of(r.store).memoLabels, r));
        VendorApiServer.route("printer/api/image/sticker", r -> textToImage(r, new Color(0xFF, 0xD5, 0x4F)));
        VendorApiServer.route("printer/api/image/drawing", r -> textToImage(r, new Color(0x9C, 0xCC, 0x65)));
        VendorApiServer.route("printer/api/image/sketch", MagicBoxRoutes::sketch);
    }

    /** Whether token is one handed out for the topic (the broker's check). */
    public static synchronized boolean validToken(Store store, String token, String topic) {
        String topics = of(store).tokens.get(token);
        return topics != null && (topic == null || List.of(topics.split(",")).contains(topic));
    }

    /** The box with this bind key goes on the account the key was handed out to; gives its device id, or null. */
    public static String bindBox(Store store, String bindKey, String deviceId) {
        synchronized (store) {
            Map<String, Object> bind = BindRoutes.pending(store).stream().filter(b -> bindKey.equals(b.get("bindKey")))
                    .findFirst().orElse(null);
            if (bind == null) {
                return null;
            }
            BindRoutes.pending(store).remove(bind);
            Store.User user = store.usersByPhone.values().stream().filter(u -> u.userId.equals(bind.get("userId")))
                    .findFirst().orElseThrow();
            Map<String, Object> box = box(deviceId, (String) bind.get("deviceName"));
            box.put("uId", user.userId);
            user.devices.add(box);
            return deviceId;
        }
    }

    /** A box as the device list gives it (the fields DataBean reads), with its print settings. */
    public static Map<String, Object> box(String deviceId, String name) {
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("deviceId", deviceId);
        device.put("deviceType", 201);
        device.put("deviceName", name);
        device.put("productId", "5d9da380dabb2026052531");
        device.put("permissionStatus", 0);
        device.put("settings", "{\"styleId\":1,\"textStyleId\":3}");
        device.put("bindTime", Store.now());
        return device;
    }

    public static void addFirmware(Store store, int hwType, String versionNum, String url) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("versionNum", versionNum);
        f.put("url", url);
        f.put("hwType", hwType);
        synchronized (store) {
            of(store).firmware.add(f);
        }
    }

    public static int addEnlightenmentDir(Store store, int parentId, String name) {
        synchronized (store) {
            State s = of(store);
            Map<String, Object> dir = new LinkedHashMap<>();
            int id = (int) s.nextId++;
            dir.put("id", id);
            dir.put("parentId", parentId);
            dir.put("level", parentId == 0 ? 1 : 2);
            dir.put("name", name);
            dir.put("sort", s.dirs.size());
            dir.put("isEnabled", 1);
            dir.put("childCount", 0);
            dir.put("imageCount", 0);
            dir.put("coverUrl", null);
            dir.put("createTime", Store.now());
            dir.put("updateTime", Store.now());
            s.dirs.stream().filter(d -> d.get("id").equals(parentId)).forEach(d -> d.put("childCount", (int) d.get("childCount") + 1));
            s.dirs.add(dir);
            return id;
        }
    }

    public static void addEnlightenmentItem(Store store, int dirId, String title, String url) {
        synchronized (store) {
            State s = of(store);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", (int) s.nextId++);
            item.put("dirId", dirId);
            item.put("title", title);
            item.put("url", url);
            item.put("thumbUrl", "");
            item.put("sort", s.items.size());
            item.put("isEnabled", 1);
            item.put("isInverted", 0);
            item.put("createTime", Store.now());
            item.put("updateTime", Store.now());
            s.items.add(item);
            s.dirs.stream().filter(d -> d.get("id").equals(dirId)).forEach(d -> d.put("imageCount", (int) d.get("imageCount") + 1));
        }
    }

    public static void addMemoLabel(Store store, String title, String url) {
        synchronized (store) {
            State s = of(store);
            Map<String, Object> label = new LinkedHashMap<>();
            label.put("id", s.nextId++);
            label.put("title", title);
            label.put("url", url);
            label.put("sort", s.memoLabels.size());
            label.put("isEnabled", 1);
            label.put("isInverted", 0);
            label.put("createTime", Store.now());
            label.put("updateTime", Store.now());
            s.memoLabels.add(label);
        }
    }

    private static Object applyToken(VendorApiServer.Request r) {
        String topics = r.get("deviceId", "");
        for (String topic : topics.split(",")) {
            String[] parts = topic.split("/");
            if (parts.length < 2 || box(r, parts[1]) == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "not your device: " + topic);
            }
        }
        long seconds = Long.parseLong(r.get("expireSeconds", "900"));
        String token = UUID.randomUUID().toString().replace("-", "");
        of(r.store).tokens.put(token, topics);
        Map<String, Object> cred = new LinkedHashMap<>();
        cred.put("clientId", "GID_PRINTER@@@" + r.user.userId);
        cred.put("expireTime", String.valueOf(System.currentTimeMillis() + seconds * 1000));
        cred.put("resources", topics);
        cred.put("userName", "Token|" + r.user.userId);
        cred.put("actions", r.get("actions", "R,W"));
        cred.put("token", token);
        return cred;
    }

    private static Map<String, Object> box(VendorApiServer.Request r, String deviceId) {
        return r.user.devices.stream().filter(d -> d.get("deviceId").equals(deviceId) && Integer.valueOf(201).equals(d.get("deviceType")))
                .findFirst().orElse(null);
    }

    private static Object unbind(VendorApiServer.Request r) {
        boolean removed = r.user.devices.removeIf(d -> d.get("deviceId").equals(r.get("deviceId")));
        return removed ? new Answer(1, "Unbound", null) : Answer.fail(UserRoutes.PARAMETER_ERROR, "no such device");
    }

    private static Object setupParams(VendorApiServer.Request r) {
        Map<String, Object> box = box(r, r.get("deviceId"));
        if (box == null) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such device");
        }
        JsonObject sent = JsonParser.parseString(r.get("settings", "{}")).getAsJsonObject();
        JsonObject kept = JsonParser.parseString((String) box.get("settings")).getAsJsonObject();
        sent.entrySet().forEach(e -> kept.add(e.getKey(), e.getValue()));
        box.put("settings", kept.toString());
        if (!r.get("deviceName", "").isEmpty()) {
            box.put("deviceName", r.get("deviceName"));
        }
        return new Answer(1, "Saved", null);
    }

    private static Object createRaw(VendorApiServer.Request r) {
        if (box(r, r.get("deviceId")) == null) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such device");
        }
        State s = of(r.store);
        Map<String, Object> rec = new LinkedHashMap<>();
        long id = s.nextId++;
        rec.put("id", id);
        rec.put("deviceId", r.get("deviceId"));
        rec.put("userQuery", nullable(r.get("userQuery")));
        rec.put("imageType", Integer.parseInt(r.get("imageType", "1")));
        rec.put("imageTypeQy", Integer.parseInt(r.get("imageTypeQy", "1")));
        rec.put("originUrl", nullable(r.get("originUrl")));
        rec.put("answerImage", null);
        rec.put("isSuccess", 1);
        rec.put("printStatus", 0);
        rec.put("isReprint", Integer.parseInt(r.get("isReprint", "0")));
        rec.put("errorCode", null);
        rec.put("errorMessage", null);
        rec.put("createTime", Store.now());
        rec.put("createTimestamp", System.currentTimeMillis());
        rec.put("userId", r.user.userId);
        rec.put("url", nullable(r.get("url")));
        rec.put("styleName", nullable(r.get("styleName")));
        rec.put("durationMs", 0);
        rec.put("isFavorited", false);
        s.records.add(0, rec);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", id);
        return data;
    }

    private static Object nullable(String v) {
        return v == null || "null".equals(v) ? null : v;
    }

    private static Object listByUser(VendorApiServer.Request r) {
        String deviceId = (String) nullable(r.get("deviceId"));
        String query = (String) nullable(r.get("userQuery"));
        List<Map<String, Object>> mine = of(r.store).records.stream()
                .filter(rec -> r.user.userId.equals(rec.get("userId")))
                .filter(rec -> deviceId == null || deviceId.equals(rec.get("deviceId")))
                .filter(rec -> query == null || String.valueOf(rec.get("userQuery")).contains(query))
                .collect(Collectors.toList());
        return page(mine, r);
    }

    private static Map<String, Object> page(List<Map<String, Object>> all, VendorApiServer.Request r) {
        int num = Integer.parseInt(r.get("pageNum", "1"));
        int size = Integer.parseInt(r.get("pageSize", "10"));
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("total", all.size());
        page.put("pageNum", num);
        page.put("pageSize", size);
        page.put("list", all.subList(Math.min(all.size(), (num - 1) * size), Math.min(all.size(), num * size)));
        return page;
    }

    private static Object dirContent(VendorApiServer.Request r) {
        State s = of(r.store);
        String dirId = r.get("dirId", "0");
        Map<String, Object> dir = s.dirs.stream().filter(d -> d.get("id").toString().equals(dirId)).findFirst().orElse(null);
        if (dir == null) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such folder");
        }
        List<Map<String, Object>> items = s.items.stream().filter(i -> i.get("dirId").toString().equals(dirId)).collect(Collectors.toList());
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("dir", dir);
        content.put("path", List.of(dir));
        content.put("children", s.dirs.stream().filter(d -> d.get("parentId").toString().equals(dirId)).collect(Collectors.toList()));
        content.put("list", page(items, r).get("list"));
        return new Answer(1, "success", content).extra("total", items.size()).extra("attach", "").extra("cloudTime", System.currentTimeMillis());
    }

    private static Map<String, Object> findFavorite(VendorApiServer.Request r) {
        String recordId = r.get("printRecordId");
        String url = r.get("imageUrl");
        return of(r.store).favorites.stream().filter(f -> r.user.userId.equals(f.get("userId")))
                .filter(f -> (recordId != null && recordId.equals(String.valueOf(f.get("printRecordId"))))
                        || (url != null && url.equals(f.get("imageUrl"))))
                .findFirst().orElse(null);
    }

    private static Object addFavorite(VendorApiServer.Request r) {
        if (findFavorite(r) != null) {
            return new Answer(1, "Already a favourite", null);
        }
        State s = of(r.store);
        String recordId = r.get("printRecordId");
        Map<String, Object> rec = s.records.stream().filter(x -> x.get("id").toString().equals(recordId)).findFirst().orElse(null);
        String url = r.get("imageUrl", rec != null ? String.valueOf(rec.get("url")) : null);
        if (rec == null && url == null) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "nothing to keep");
        }
        Map<String, Object> fav = new LinkedHashMap<>();
        fav.put("id", s.nextId++);
        fav.put("printRecordId", rec != null ? rec.get("id") : 0);
        fav.put("userId", r.user.userId);
        fav.put("deviceId", rec != null ? rec.get("deviceId") : "");
        fav.put("imageUrl", url);
        fav.put("createTime", Store.now());
        fav.put("createTimestamp", System.currentTimeMillis());
        fav.put("record", rec);
        s.favorites.add(fav);
        if (rec != null) {
            rec.put("isFavorited", true);
        }
        return new Answer(1, "Added to favourites", null);
    }

    private static Object removeFavorite(VendorApiServer.Request r) {
        State s = of(r.store);
        List<String> ids = new ArrayList<>();
        if (r.get("favoriteIds") != null) {
            ids.addAll(List.of(r.get("favoriteIds").split(",")));
        }
        if (r.get("favoriteRecordId") != null) {
            ids.add(r.get("favoriteRecordId"));
        }
        Map<String, Object> one = ids.isEmpty() ? findFavorite(r) : null;
        List<Map<String, Object>> gone = s.favorites.stream().filter(f -> r.user.userId.equals(f.get("userId")))
                .filter(f -> f == one || ids.contains(String.valueOf(f.get("id")))).collect(Collectors.toList());
        s.favorites.removeAll(gone);
        gone.forEach(f -> s.records.stream().filter(x -> x.get("id").equals(f.get("printRecordId"))).forEach(x -> x.put("isFavorited", false)));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("deletedCount", gone.size());
        data.put("imageUrl", r.get("imageUrl"));
        data.put("favoriteIds", r.get("favoriteIds"));
        data.put("printRecordIds", null);
        return data;
    }

    /** The words drawn on a picture, kept in the printer's storage; gives its key. */
    private static Object textToImage(VendorApiServer.Request r, Color paper) {
        String text = r.get("text", "");
        if (text.isEmpty()) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no words");
        }
        BufferedImage image = new BufferedImage(768, 576, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(paper);
        g.fillRect(0, 0, 768, 576);
        g.setColor(Color.BLACK);
        g.drawString(text, 40, 288);
        g.dispose();
        String key = "print-record/" + r.user.userId + "/text_" + UUID.randomUUID() + ".png";
        VendorApiServer.shared().oss.put(OssObjects.BUCKET, key, png(image));
        return key;
    }

    /** The photo at url (a key of the printer's storage) in grey, as base64 PNG. */
    private static Object sketch(VendorApiServer.Request r) {
        byte[] photo = VendorApiServer.shared().oss.get(OssObjects.BUCKET, r.get("url", ""));
        try {
            BufferedImage image = photo == null ? null : ImageIO.read(new ByteArrayInputStream(photo));
            if (image == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such picture");
            }
            BufferedImage grey = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            grey.getGraphics().drawImage(image, 0, 0, null);
            return Base64.getEncoder().encodeToString(png(grey));
        } catch (IOException e) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "not a picture");
        }
    }

    private static byte[] png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
