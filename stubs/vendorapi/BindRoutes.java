// Part of the vendor HTTP API stand-in (VendorApiServer): pairing a camera by Wi-Fi (QR code or the
// device's hotspot). Before the app shows the camera its Wi-Fi, it asks for a bind key
// (bind/bind/bindBefore) with the name, scene, picture and time zone the user chose; the key goes
// into the QR code or to the device, which later binds itself to the account with it. The stand-in
// keeps each key with what the app sent, for the device side to find: a camera binds itself with it
// (deviceBinds, called by the camera stand-ins of stubs/pairing). The baby screen (type 6) is
// set up over its own hotspot instead: the app hands it the Wi-Fi and the key at its address
// (api/v1/bindBabyScreen, pointed here by the setting app.server), and this stand-in of the screen
// joins the home Wi-Fi at once and binds itself to the account the key was handed out to.
package vendorapi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import vendorapi.VendorApiServer.Answer;

public final class BindRoutes {

    private static final Map<Store, List<Map<String, Object>>> PENDING = new WeakHashMap<>();

    /** The bind keys handed out and not yet used, each with the account and the names sent. */
    public static synchronized List<Map<String, Object>> pending(Store store) {
        return PENDING.computeIfAbsent(store, s -> new ArrayList<>());
    }

    private BindRoutes() {
    }

    static void register() {
        VendorApiServer.route("bind/bind/bindBefore", BindRoutes::bindBefore);
        VendorApiServer.open("api/v1/bindBabyScreen", BindRoutes::bindBabyScreen);
    }

    private static Object bindBefore(VendorApiServer.Request r) {
        if (!r.user.userId.equals(r.get("userId"))) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "userId is not the signed-in user");
        }
        String key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Map<String, Object> bind = new LinkedHashMap<>();
        bind.put("bindKey", key);
        bind.put("userId", r.user.userId);
        bind.put("deviceName", r.get("deviceName", ""));
        bind.put("sceneName", r.get("sceneName", ""));
        bind.put("logoName", r.get("logoName", ""));
        bind.put("timeZone", r.get("timeZome", ""));
        bind.put("createTime", Store.now());
        // A new key replaces the account's earlier one (the page asks again when its code expires).
        pending(r.store).removeIf(b -> r.user.userId.equals(b.get("userId")));
        pending(r.store).add(bind);
        return key;
    }

    /** The baby screen's answer to the app on its hotspot: state "1" and its id once bound. */
    private static Object bindBabyScreen(VendorApiServer.Request r) {
        JsonObject sent = JsonParser.parseString(new String(Base64.getDecoder().decode(r.get("data", "")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String key = sent.has("bindKey") ? sent.get("bindKey").getAsString() : "";
        Map<String, Object> bind = pending(r.store).stream().filter(b -> key.equals(b.get("bindKey")))
                .findFirst().orElse(null);
        if (bind == null || !sent.has("cmd") || !"config_net".equals(sent.get("cmd").getAsString())
                || !sent.has("userID") || !bind.get("userId").equals(sent.get("userID").getAsString())) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such bind key");
        }
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("deviceId", "SCREEN" + key.substring(0, 8).toUpperCase());
        device.put("deviceType", sent.get("deviceType").getAsInt());
        deviceBinds(r.store, key, device);
        return new Answer(1, "success", null).extra("state", "1").extra("deviceID", device.get("deviceId"));
    }

    /**
     * A device binds itself with a key it was handed: it joins the account the key was handed out
     * to, as the device row given (its own id, type and link ids), under the name and room the user
     * chose. A device bound before (its Wi-Fi set up again) takes its new row. Gives the account's
     * id, or null for a key the server did not hand out or that was used already.
     */
    public static String deviceBinds(Store store, String bindKey, Map<String, Object> device) {
        synchronized (store) {
            Map<String, Object> bind = pending(store).stream().filter(b -> b.get("bindKey").equals(bindKey))
                    .findFirst().orElse(null);
            Store.User user = bind == null ? null : store.usersByPhone.values().stream()
                    .filter(u -> u.userId.equals(bind.get("userId"))).findFirst().orElse(null);
            if (user == null) {
                return null;
            }
            pending(store).remove(bind);
            device.put("deviceName", bind.get("deviceName"));
            device.put("sceneName", bind.get("sceneName"));
            device.put("deviceState", "on");
            device.put("bindTime", Store.now());
            // The account's own device: its id as uId, no other owner (originalUid).
            device.put("uId", user.userId);
            user.devices.removeIf(d -> d.get("deviceId").equals(device.get("deviceId")));
            user.devices.add(device);
            return user.userId;
        }
    }
}
