// Part of the vendor HTTP API stand-in (VendorApiServer): the P2P info of a Tencent IoT video
// camera (types 30-38), which the app needs to open its link. A camera answers once it is registered
// with the camera stand-in (com.tencent.xnet.XP2PCamera) under the productId and deviceName that the
// device list hands the app; the value is what the camera published when it last came on. Besides:
// whether the camera is online (getTencentDeviceStatus), and its firmware from what the account's
// cameras report: the newest one of a device type (ota/ota/app/getNewVersion, "PRODUCT.VERSION.zip")
// and whether a camera's update is done (ota/ota/getOtaIfSuccess, through TutkRoutes: 1 once it runs on its newest);
// a device's main settings as Home reads them (bind/baby/second/mainGetSettings: the care mode the
// camera is in, {"aiMode": N}; none for a device that is no Tencent camera).
package vendorapi;

import com.tencent.xnet.XP2PCamera;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class TencentRoutes {

    private TencentRoutes() {
    }

    static void register() {
        // data is the cloud API's reply as JSON text, its Data field JSON text in turn.
        VendorApiServer.route("bind/bind/getScP2pInfo", r -> {
            XP2PCamera camera = XP2PCamera.find(r.get("productId", ""), r.get("deviceName", ""));
            if (camera == null) {
                return VendorApiServer.Answer.fail(0, "no such device");
            }
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("Value", camera.getXp2pInfo());
            value.put("LastUpdate", System.currentTimeMillis());
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("_sys_xp2p_info", value);
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("Data", VendorApiServer.GSON.toJson(data));
            reply.put("RequestId", UUID.randomUUID().toString());
            return VendorApiServer.GSON.toJson(reply);
        });
        VendorApiServer.route("bind/bind/getTencentDeviceStatus", r -> {
            XP2PCamera camera = XP2PCamera.find(r.get("productId", ""), r.get("deviceName", ""));
            if (camera == null) {
                return VendorApiServer.Answer.fail(0, "no such device");
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("DeviceName", r.get("deviceName"));
            data.put("Online", camera.isOn() ? 1 : 0);
            data.put("RequestId", UUID.randomUUID().toString());
            return VendorApiServer.GSON.toJson(data);
        });
        VendorApiServer.route("bind/baby/second/mainGetSettings", r -> {
            for (Map<String, Object> device : r.user.devices) {
                if (!r.get("deviceId", "").equals(String.valueOf(device.get("deviceId")))) continue;
                XP2PCamera camera = cameraOf(device);
                if (camera == null) return null;
                Map<String, Object> settings = new LinkedHashMap<>();
                settings.put("aiMode", Integer.parseInt(camera.setting("CurAIMode")));
                return VendorApiServer.GSON.toJson(settings);
            }
            return VendorApiServer.Answer.fail(UserRoutes.PARAMETER_ERROR, "not a device of this account");
        });
        VendorApiServer.route("ota/ota/app/getNewVersion", r -> {
            String newest = null;
            String product = null;
            for (Map<String, Object> device : r.user.devices) {
                XP2PCamera camera = cameraOf(device);
                if (camera == null || !r.get("deviceType", "").equals(String.valueOf(device.get("deviceType")))) continue;
                String version = camera.setting("VER").substring(camera.setting("VER").indexOf('/') + 1);
                if (newest == null || Long.parseLong(version) > Long.parseLong(newest)) {
                    newest = version;
                    product = String.valueOf(device.get("productId"));
                }
            }
            return newest == null ? VendorApiServer.Answer.fail(0, "no firmware") : product + "." + newest + ".zip";
        });
    }

    /** ota/ota/getOtaIfSuccess for a Tencent camera (TutkRoutes answers it for TUTK ones). */
    static Object otaResult(VendorApiServer.Request r) {
        for (Map<String, Object> device : r.user.devices) {
            XP2PCamera camera = cameraOf(device);
            if (camera == null || !r.get("deviceId", "").equals(String.valueOf(device.get("deviceId")))) continue;
            // Still installing (off) or not yet on its newest: no result yet.
            String[] ver = camera.setting("VER").split("/");
            return camera.isOn() && "0".equals(camera.setting("FIRMWARE")) && ver[0].equals(ver[ver.length - 1]) ? "1" : null;
        }
        return VendorApiServer.Answer.fail(0, "no such device");
    }

    /** The Tencent camera a device of the list names (productId, p2pDeviceName), if registered. */
    private static XP2PCamera cameraOf(Map<String, Object> device) {
        return XP2PCamera.find(String.valueOf(device.get("productId")), String.valueOf(device.get("p2pDeviceName")));
    }
}
