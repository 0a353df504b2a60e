// Part of the vendor HTTP API stand-in (VendorApiServer): sharing a device with another account
// (bind/bind/*Share*, bind/share/*), the devices shared with the user (getShareInfo), the unbind
// notice the share pages send first (pushed to the account through the JPush stand-in), and the
// accounts the user's devices are shared with, whom the membership pages invite (getLittleByDeviceIds).
package vendorapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import vendorapi.VendorApiServer.Answer;

final class ShareRoutes {

    /**
     * Codes of a share the server refuses, as the app names them: no such account, shared with this
     * account already, the owner's own account, five shares already.
     */
    static final int USER_NOT_EXIST = 60021, DEVICE_HAS_SHARED = 60022, SHARE_YOURSELF = 500692, SHARED_REPEATEDLY = 507692;

    private ShareRoutes() {
    }

    static void register() {
        VendorApiServer.route("bind/bind/checkShareAccount", ShareRoutes::checkAccount);
        VendorApiServer.route("bind/bind/setShareDevice", ShareRoutes::share);
        VendorApiServer.route("bind/bind/getShareManage", r -> sharesOf(r, r.get("deviceId", "")));
        VendorApiServer.route("bind/bind/getShareInfo", ShareRoutes::sharedWithUser);
        // The devices the account owns (not those shared with it), as the share list offers them.
        VendorApiServer.route("bind/bind/getDeviceInfo", r -> r.user.devices.stream()
                .filter(d -> rowOf(r.store, String.valueOf(d.get("deviceId")), r.user.userId) == null)
                .collect(java.util.stream.Collectors.toList()));
        VendorApiServer.route("bind/bind/setSharePermission", ShareRoutes::setPermission);
        VendorApiServer.route("bind/bind/delShareDevice", ShareRoutes::unshare);
        VendorApiServer.route("bind/share/saveShareHistory", r -> null);
        VendorApiServer.route("push/jpush/pushMessage", ShareRoutes::pushNotice);
        VendorApiServer.route("bind/bind/getLittleByDeviceIds", ShareRoutes::sharedAccounts);
    }

    /** The devices shared with the user, each with its owner's name (userName) and what it may do. */
    private static Object sharedWithUser(VendorApiServer.Request r) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : r.store.shares) {
            if (r.user.userId.equals(row.get("uId"))) {
                Map<String, Object> device = new LinkedHashMap<>(row);
                Store.User owner = userById(r.store, String.valueOf(row.get("ownerUid")));
                device.put("userName", owner == null ? "" : owner.userName);
                list.add(device);
            }
        }
        return list;
    }

    /** An event of a device (eventType, as unBindSubAccount) to the account userId, on its phone's push id. */
    private static Object pushNotice(VendorApiServer.Request r) {
        Store.User to = userById(r.store, r.get("userId", ""));
        if (to != null) {
            Map<String, String> extras = new LinkedHashMap<>();
            for (String key : new String[] {"deviceId", "eventType", "eventTime"}) {
                extras.put(key, r.get(key, ""));
            }
            JPushInterface.notify(to.registerId, "", r.get("eventType", ""), VendorApiServer.GSON.toJson(extras));
        }
        return null;
    }

    /** The accounts the user shares any of deviceIds with, each once (ShareAccountData). */
    private static Object sharedAccounts(VendorApiServer.Request r) {
        List<String> deviceIds = Arrays.asList(r.get("deviceIds", "").split(","));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : r.store.shares) {
            if (deviceIds.contains(String.valueOf(row.get("deviceId"))) && r.user.userId.equals(row.get("ownerUid"))
                    && list.stream().noneMatch(x -> x.get("phone").equals(row.get("phone")))) {
                Map<String, Object> account = new LinkedHashMap<>();
                account.put("img", row.get("img"));
                account.put("shareName", row.get("shareName"));
                account.put("phone", row.get("phone"));
                list.add(account);
            }
        }
        return list;
    }

    /** The account (a phone) must be another user's; its user id comes back as attach. */
    private static Object checkAccount(VendorApiServer.Request r) {
        Store.User other = r.store.usersByPhone.get(r.get("account", ""));
        if (other == null) {
            return Answer.fail(USER_NOT_EXIST, "no account with this phone");
        }
        if (other == r.user) {
            return Answer.fail(SHARE_YOURSELF, "the user's own account");
        }
        return new Answer(1, "success", null).extra("attach", other.userId);
    }

    private static Object share(VendorApiServer.Request r) {
        String deviceId = r.get("deviceId", "");
        Map<String, Object> device = deviceOf(r.user, deviceId);
        Store.User other = userById(r.store, r.get("shareUid", ""));
        if (device == null) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "not a device of this account");
        }
        if (other == null) {
            return Answer.fail(USER_NOT_EXIST, "no such account");
        }
        if (other == r.user) {
            return Answer.fail(SHARE_YOURSELF, "the user's own account");
        }
        if (rowOf(r.store, deviceId, other.userId) != null) {
            return Answer.fail(DEVICE_HAS_SHARED, "shared with this account already");
        }
        if (sharesOf(r, deviceId).size() >= 5) {
            return Answer.fail(SHARED_REPEATEDLY, "shared five times already");
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("deviceId", deviceId);
        row.put("deviceName", device.get("deviceName"));
        row.put("deviceType", device.get("deviceType"));
        row.put("ownerUid", r.user.userId);
        row.put("uId", other.userId);
        row.put("userName", other.userName);
        row.put("phone", other.phone);
        row.put("img", other.img);
        row.put("bindTime", Store.now());
        row.put("lastBindTime", Long.parseLong(r.get("bindTimeLast", "0")));
        row.put("permissionStatus", Integer.parseInt(r.get("permissionStatus", "0")));
        for (String key : new String[] {"permissionAudio", "permissionReview", "permissionControl", "permissionPush"}) {
            row.put(key, Integer.parseInt(r.get(key, "0")));
        }
        row.put("settings", r.get("settings", ""));
        row.put("shareName", r.get("shareName", ""));
        r.store.shares.add(row);
        Map<String, Object> shared = new LinkedHashMap<>(device);
        shared.put("permissionStatus", row.get("permissionStatus"));
        shared.put("settings", row.get("settings"));
        // Its row for the other account: that account's id as uId, the owner's as originalUid.
        shared.put("uId", other.userId);
        shared.put("originalUid", r.user.userId);
        other.devices.add(shared);
        return null;
    }

    /** The owner changes what the account may do (uId is the shared account here). */
    private static Object setPermission(VendorApiServer.Request r) {
        Map<String, Object> row = rowOf(r.store, r.get("deviceId", ""), r.get("uId", ""));
        if (row == null || !r.user.userId.equals(row.get("ownerUid"))) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such share of this owner");
        }
        for (String key : new String[] {"permissionAudio", "permissionReview", "permissionControl", "permissionPush"}) {
            if (r.get(key) != null) {
                row.put(key, Integer.parseInt(r.get(key)));
            }
        }
        row.put("settings", r.get("settings", String.valueOf(row.get("settings"))));
        row.put("shareName", r.get("shareName", String.valueOf(row.get("shareName"))));
        return null;
    }

    /** The owner takes the device back from the account shareUid. */
    private static Object unshare(VendorApiServer.Request r) {
        String deviceId = r.get("deviceId", "");
        Map<String, Object> row = rowOf(r.store, deviceId, r.get("shareUid", ""));
        if (row == null || !r.user.userId.equals(row.get("ownerUid"))) {
            return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such share of this owner");
        }
        r.store.shares.remove(row);
        Store.User other = userById(r.store, String.valueOf(row.get("uId")));
        if (other != null) {
            other.devices.removeIf(d -> deviceId.equals(String.valueOf(d.get("deviceId"))));
        }
        return null;
    }

    private static List<Map<String, Object>> sharesOf(VendorApiServer.Request r, String deviceId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : r.store.shares) {
            if (deviceId.equals(row.get("deviceId")) && r.user.userId.equals(row.get("ownerUid"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static Map<String, Object> rowOf(Store store, String deviceId, String uid) {
        return store.shares.stream()
                .filter(s -> deviceId.equals(s.get("deviceId")) && uid.equals(s.get("uId")))
                .findFirst().orElse(null);
    }

    private static Map<String, Object> deviceOf(Store.User user, String deviceId) {
        return user.devices.stream()
                .filter(d -> deviceId.equals(String.valueOf(d.get("deviceId"))))
                .findFirst().orElse(null);
    }

    private static Store.User userById(Store store, String uid) {
        return store.usersByPhone.values().stream().filter(u -> u.userId.equals(uid)).findFirst().orElse(null);
    }
}
