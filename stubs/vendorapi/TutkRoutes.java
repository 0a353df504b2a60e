// Part of the vendor HTTP API stand-in (VendorApiServer): what the server hands on to a TUTK camera
// (the device row's tutkId names it among the TUTK stand-in's cameras, com.tutk.IOTC.StandInDevice)
// or answers from it: a message to the device (the chair's keep-alive) reaches it while it is
// online; the result of a firmware upgrade is what the camera did with its upgrade command.
package vendorapi;

import com.tutk.IOTC.StandInDevice;

import java.util.Map;

import vendorapi.VendorApiServer.Answer;

public final class TutkRoutes {

    private TutkRoutes() {
    }

    static void register() {
        VendorApiServer.route("message/sendMessageToDevice", r -> {
            StandInDevice camera = cameraOf(r);
            if (camera == null) {
                return Answer.fail(UserRoutes.PARAMETER_ERROR, "no such device");
            }
            return camera.isOnline() ? null : Answer.fail(0, "device offline");
        });
        // "1" upgraded (the camera runs the version its upgrade command named), "0" failed (the
        // camera is offline), "2" not yet (no upgrade command has reached it).
        VendorApiServer.route("ota/ota/getOtaIfSuccess", r -> {
            StandInDevice camera = cameraOf(r);
            if (camera == null) {
                return TencentRoutes.otaResult(r);
            }
            String target = camera.setting("UPGRADE_FIRMWARE");
            return !camera.isOnline() ? "0" : target != null && target.equals(camera.setting("VER")) ? "1" : "2";
        });
    }

    /** The TUTK camera of the user's device deviceId, or null. */
    private static StandInDevice cameraOf(VendorApiServer.Request r) {
        String deviceId = r.get("deviceId", "");
        return r.user.devices.stream()
                .filter(d -> deviceId.equals(String.valueOf(d.get("deviceId"))) && d.get("tutkId") != null)
                .findFirst().map((Map<String, Object> d) -> StandInDevice.of(String.valueOf(d.get("tutkId"))))
                .orElse(null);
    }
}
