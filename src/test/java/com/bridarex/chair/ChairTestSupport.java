package com.bridarex.chair;

import com.DalleNex.IOTC.MyCamera;
import com.bridarex.baselib.util.ScreenUtils;
import com.bridarex.cn.aiothd.AppTestSupport;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import vendorapi.ChairRoutes;
import vendorapi.Store;
import vendorapi.VendorApiServer;

/** A high chair (type 22) bound to a signed-in account, as the home page lists it. */
final class ChairTestSupport {

    static final String DEVICE_ID = "CHAIR0001";
    static final String DEVICE_NAME = "Kitchen chair";
    static final String TUTK_ID = "CHAIRTUTKUID000000001";

    private ChairTestSupport() {
    }

    static Store.User signedInWithChair(String phone) {
        Store.User user = AppTestSupport.signedIn(phone, "pwd12345");
        Store store = VendorApiServer.shared().store;
        synchronized (store) {
            Map<String, Object> device = new LinkedHashMap<>();
            device.put("deviceId", DEVICE_ID);
            device.put("deviceName", DEVICE_NAME);
            device.put("deviceType", 22);
            device.put("tutkId", TUTK_ID);
            user.devices.add(device);
            ChairRoutes.of(store).meals.removeIf(meal -> meal.deviceId.equals(DEVICE_ID)); // another test's meals
        }
        return user;
    }

    /** A meal the chair reports for today, from hour:minute, lasting the given minutes. */
    static void chairReportsMealToday(int hour, int minute, int minutes) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, minute);
        start.set(Calendar.SECOND, 0);
        long startSeconds = start.getTimeInMillis() / 1000;
        Store store = VendorApiServer.shared().store;
        synchronized (store) {
            ChairRoutes.of(store).meals.add(new ChairRoutes.Meal(DEVICE_ID, startSeconds, startSeconds + minutes * 60L));
        }
    }

    /** The camera of the chair as the home page builds it from the device's row (BabyChairFragment). */
    static MyCamera chairCamera(String permissionReview) {
        return new MyCamera.CameraBuilder()
                .withUid(DEVICE_NAME)
                .withDeviceNickname(DEVICE_ID)
                .withIpAddress(TUTK_ID)
                .withServerName(ScreenUtils.generatePassword(DEVICE_ID, TUTK_ID))
                .withOnlineStatus(22)
                .withDeviceVersion(permissionReview)
                .build();
    }
}
