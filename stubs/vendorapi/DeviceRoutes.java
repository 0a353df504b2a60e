// Part of the vendor HTTP API stand-in (VendorApiServer): the user's devices and the home page's
// device groups (bind/).
package vendorapi;

import java.util.ArrayList;
import java.util.List;

import vendorapi.VendorApiServer.Answer;

final class DeviceRoutes {

    private DeviceRoutes() {
    }

    static void register() {
        VendorApiServer.route("bind/bind/getDeviceByUserId", r -> {
            // The list goes in data; the server's time rides along as cloudTime.
            return new Answer(1, "success", r.user.devices).extra("cloudTime", String.valueOf(System.currentTimeMillis()));
        });
        VendorApiServer.route("bind/device/group/getDeviceGroupList", r -> r.user.groups);
        VendorApiServer.route("bind/device/group/updateSort", DeviceRoutes::updateSort);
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
