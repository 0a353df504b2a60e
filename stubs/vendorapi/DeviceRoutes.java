// Part of the vendor HTTP API stand-in (VendorApiServer): the user's devices and the home page's
// device groups (bind/), and the access log of a device (event/operation/log/: who connected to it or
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

    private DeviceRoutes() {
    }

    static void register() {
        VendorApiServer.route("bind/bind/getDeviceByUserId", r -> {
            // The list goes in data; the server's time rides along as cloudTime.
            return new Answer(1, "success", r.user.devices).extra("cloudTime", String.valueOf(System.currentTimeMillis()));
        });
        VendorApiServer.route("bind/device/group/getDeviceGroupList", r -> r.user.groups);
        VendorApiServer.route("bind/device/group/updateSort", DeviceRoutes::updateSort);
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
