// Part of the vendor HTTP API stand-in (VendorApiServer): the user's devices and the home page's
// device groups (bind/), the rooms (scenes) a device can be placed in and its renaming, the baby's
// nickname and birth date and the push switch of a camera, a device's unbinding (bind/bind/unBabyBindDevice; the device host's afterUnBind then says it is bound to no
// account, in the field is_succcess that the app reads there), and the access log of a device (event/operation/log/: who connected to it or
// used its intercom or gimbal, as the app reports it).
package vendorapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import vendorapi.VendorApiServer.Answer;

public final class DeviceRoutes {

    /** The access log of each server: the records the app sent, oldest first. */
    private static final Map<Store, List<Map<String, Object>>> ACCESS_LOGS = new WeakHashMap<>();

    public static synchronized List<Map<String, Object>> accessLog(Store store) {
        return ACCESS_LOGS.computeIfAbsent(store, s -> new ArrayList<>());
    }

    /** The rooms the server offers: id, simplified and traditional Chinese name (the app shows one by locale). */
    private static final String[][] SCENES = {
            {"1", "默认", "預設"}, {"2", "卧室", "臥室"}, {"3", "客厅", "客廳"}, {"4", "厨房", "廚房"},
            {"5", "餐厅", "餐廳"}, {"6", "门口", "門口"}, {"7", "休闲室", "休閒室"}};

    private DeviceRoutes() {
    }

    private static Answer unbind(VendorApiServer.Request r) {
        String deviceId = r.get("deviceId", "");
        if (!r.user.devices.removeIf(d -> deviceId.equals(String.valueOf(d.get("deviceId"))))) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "not a device of this account");
        }
        return null;
    }

    static void register() {
        VendorApiServer.route("bind/bind/getDeviceByUserId", r -> {
            // The list goes in data; the server's time rides along as cloudTime.
            return new Answer(1, "success", r.user.devices).extra("cloudTime", String.valueOf(System.currentTimeMillis()));
        });
        // The device a push names, asked when the push is opened: data 1 when the account has it (0
        // else), a Tencent camera's link (productId, p2pDeviceName, deviceSecrect) in attach.
        VendorApiServer.route("bind/baby/second/getDeviceByUserId", r -> {
            String deviceId = r.get("deviceId", "");
            Map<String, Object> device = r.user.devices.stream()
                    .filter(d -> deviceId.equals(String.valueOf(d.get("deviceId")))).findFirst().orElse(null);
            Map<String, Object> attach = new LinkedHashMap<>();
            for (String key : new String[] {"productId", "p2pDeviceName", "deviceSecrect"}) {
                if (device != null && device.containsKey(key)) {
                    attach.put(key, device.get(key));
                }
            }
            return new Answer(1, "success", device == null ? 0 : 1).extra("attach", attach);
        });
        VendorApiServer.route("bind/device/group/getDeviceGroupList", r -> r.user.groups);
        VendorApiServer.route("user/scene/list", r -> {
            List<Map<String, Object>> scenes = new ArrayList<>();
            for (String[] scene : SCENES) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("sceneId", scene[0]);
                row.put("sceneName", scene[1]);
                row.put("twSceneName", scene[2]);
                scenes.add(row);
            }
            return scenes;
        });
        VendorApiServer.route("bind/bind/setDevcies", DeviceRoutes::rename);
        // The baby's nickname and birth date, and the push switch, kept on the device's row.
        VendorApiServer.route("bind/bind/app/updateNicknameAndDateBirth", r -> keep(r, "nickname", "dateBirth"));
        VendorApiServer.route("bind/bind/settingDevice", r -> keep(r, "pushSwitch"));
        VendorApiServer.route("bind/device/group/updateSort", DeviceRoutes::updateSort);
        VendorApiServer.route("bind/bind/unBabyBindDevice", DeviceRoutes::unbind);
        // The smart frame's card unbinds its frame here (with its deviceType and uId).
        VendorApiServer.route("bind/bind/deviceBaseUnbind", DeviceRoutes::unbind);
        VendorApiServer.route("afterUnBind", r -> {
            String deviceId = r.get("deviceId", "");
            boolean bound = r.store.usersByPhone.values().stream().anyMatch(u -> u.devices.stream()
                    .anyMatch(d -> deviceId.equals(String.valueOf(d.get("deviceId")))));
            return new Answer(1, "success", null).extra("is_succcess", bound ? 0 : 1);
        });
        VendorApiServer.route("event/operation/log/connectSave", DeviceRoutes::saveAccess);
        VendorApiServer.route("event/operation/log/intercomSave", DeviceRoutes::saveAccess);
        VendorApiServer.route("event/operation/log/getRecordLists", r -> {
            // The device's records, newest first.
            List<Map<String, Object>> records = new ArrayList<>();
            for (Map<String, Object> record : accessLog(r.store)) {
                if (record.get("deviceId").equals(r.get("deviceId", ""))) {
                    records.add(0, record);
                }
            }
            return records;
        });
    }

    /** Gives one of the user's devices the name (when sent) and the room it was given. */
    private static Object rename(VendorApiServer.Request r) {
        String deviceId = r.get("deviceId", "");
        Map<String, Object> device = r.user.devices.stream()
                .filter(d -> deviceId.equals(String.valueOf(d.get("deviceId")))).findFirst().orElse(null);
        if (device == null) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "not a device of this account");
        }
        if (!r.get("deviceName", "").isEmpty()) {
            device.put("deviceName", r.get("deviceName"));
        }
        device.put("sceneName", r.get("sceneName", ""));
        return null;
    }

    /** Puts the values sent under keys on one of the user's devices. */
    private static Object keep(VendorApiServer.Request r, String... keys) {
        String deviceId = r.get("deviceId", "");
        Map<String, Object> device = r.user.devices.stream()
                .filter(d -> deviceId.equals(String.valueOf(d.get("deviceId")))).findFirst().orElse(null);
        if (device == null) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "not a device of this account");
        }
        for (String key : keys) {
            device.put(key, r.get(key, ""));
        }
        return null;
    }

    private static Object saveAccess(VendorApiServer.Request r) {
        Map<String, Object> record = new LinkedHashMap<>();
        for (String key : new String[]{"deviceId", "deviceType", "originalUid", "phone", "userId", "model", "appVersion", "remarks", "createTime"}) {
            record.put(key, r.get(key, ""));
        }
        accessLog(r.store).add(record);
        return null;
    }

    /** Puts the groups in the order of deviceGroupSort ("id,id,..."), which must name them all. */
    private static Object updateSort(VendorApiServer.Request r) {
        List<Store.Group> sorted = new ArrayList<>();
        for (String id : r.get("deviceGroupSort", "").split(",")) {
            r.user.groups.stream().filter(g -> g.dgId.equals(id.trim())).findFirst().ifPresent(sorted::add);
        }
        if (sorted.size() != r.user.groups.size()) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "deviceGroupSort must name every group once");
        }
        r.user.groups.clear();
        r.user.groups.addAll(sorted);
        return null;
    }
}
