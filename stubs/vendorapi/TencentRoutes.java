// Part of the vendor HTTP API stand-in (VendorApiServer): the P2P info of a Tencent IoT video
// camera (types 30-38), which the app needs to open its link. A camera answers once it is registered
// with the camera stand-in (com.tencent.xnet.XP2PCamera) under the productId and deviceName that the
// device list hands the app; the value is what the camera published when it last came on.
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
    }
}
