/*
 * Turns request arguments into key/value maps and hands each map to
 * UrlParamUtil.INSTANCE.toQueryString for the query text; buildUidBabyMap is the exception and
 * returns the map itself. Each method fills a fresh HashMap, whose iteration order is not the
 * order of the put calls. Arguments are stored as given, null included, apart from the empty
 * checks in buildDeviceBabyParams and buildRegisterParams. Several methods take the device value
 * as imei but send it under the deviceId key.
 */
package com.bridarex.baselib.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求参数构造工具类
 *
 */
public class RequestParamBuilder {

    /**
     * 构造设备与宝宝的参数。
     *
     * @param deviceIdOrIds 设备 ID，多个时以逗号分隔
     * @param babyId        宝宝 ID
     */
    public static String buildDeviceBabyParams(String deviceIdOrIds, String babyId) {
        HashMap<String, String> params = new HashMap<>();
        // A comma picks the plural key: "a,b" goes under deviceIds, "a" goes under deviceId, and
        // an empty or null value adds neither.
        if (!TextUtils.isEmpty(deviceIdOrIds)) {
            if (deviceIdOrIds.contains(",")) {
                params.put("deviceIds", deviceIdOrIds);
            } else {
                params.put("deviceId", deviceIdOrIds);
            }
        }
        // babyIds is added in every case, under the plural key even for a single ID.
        params.put("babyIds", babyId);
        return UrlParamUtil.INSTANCE.toQueryString(params);
    }

    /**
     * 构造设备-宝宝绑定参数（允许多设备）。
     *
     * @param deviceIds 设备 ID 列表
     * @param babyId    宝宝 ID
     */
    public static String buildDevicesBabyParams(String deviceIds, String babyId) {
        HashMap<String, String> params = new HashMap<>();
        // Unlike buildDeviceBabyParams, the value always goes under deviceIds, with no comma
        // check.
        params.put("deviceIds", deviceIds);
        params.put("babyIds", babyId);
        return UrlParamUtil.INSTANCE.toQueryString(params);
    }

    public static String buildBabyInfoParams(String dob, String nickname, int sex, String userId,
                                             String deviceId, String babyId, String avatar, String gender) {
        HashMap<String, String> params = new HashMap<>();
        params.put("dateBirth", dob);
        params.put("nickname", nickname);
        // sex is sent as its decimal text, alongside the separate babyGenderName text.
        params.put("sex", String.valueOf(sex));
        params.put("userId", userId);
        params.put("deviceId", deviceId);
        // The babyId argument goes under the key id.
        params.put("id", babyId);
        params.put("img", avatar);
        params.put("babyGenderName", gender);
        return UrlParamUtil.INSTANCE.toQueryString(params);
    }

    public static String buildDeviceParams(String deviceId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        return UrlParamUtil.INSTANCE.toQueryString(params);
    }

    public static String buildUserDeviceTypeParams(String userId, String deviceType) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("deviceType", deviceType);
        return UrlParamUtil.INSTANCE.toQueryString(params);
    }

    public static String buildPagedDeviceUserParams(String deviceId, String pageNum, String pageSize, String userId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        // pageNum and pageSize pass through as strings, unchecked.
        params.put("pageNum", pageNum);
        params.put("pageSize", pageSize);
        params.put("userId", userId);
        return UrlParamUtil.INSTANCE.toQueryString(params);
    }

    public static String buildPagedDataTypeParams(String deviceId, String pageNum, String pageSize,
                                                  String userId, String dataType) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("pageNum", pageNum);
        params.put("pageSize", pageSize);
        params.put("userId", userId);
        // Same keys as buildPagedDeviceUserParams, plus dataType.
        params.put("dataType", dataType);
        return UrlParamUtil.INSTANCE.toQueryString(params);
    }

    public static String buildPagedTimeParams(String deviceId, String pageNum, String pageSize,
                                              String userId, String time) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("pageNum", pageNum);
        params.put("pageSize", pageSize);
        params.put("userId", userId);
        // Same keys as buildPagedDeviceUserParams, plus time.
        params.put("time", time);
        return UrlParamUtil.INSTANCE.toQueryString(params);
    }

    public static String buildDeviceTypeParams(int deviceType) {
        HashMap<String, String> params = new HashMap<>();
        // The int is turned into its decimal text.
        params.put("deviceType", deviceType + "");
        return UrlParamUtil.INSTANCE.toQueryString(params);
    }

    public static Map<String, String> buildUidBabyMap(String uid, String babyId) {
        HashMap<String, String> map = new HashMap<>();
        // The keys are uId and babyId, and the map is returned without a query string being built.
        map.put("uId", uid);
        map.put("babyId", babyId);
        return map;
    }

    public static String buildDeviceInfoParams(String imei, String userId, String info, String addTime) {
        HashMap<String, String> params = new HashMap<>();
        // The imei argument is sent under deviceId.
        params.put("deviceId", imei);
        params.put("userId", userId);
        params.put("info", info);
        params.put("addTime", addTime);
        return UrlParamUtil.INSTANCE.toQueryString(params);
    }

    public static String buildDeviceEventParams(String imei, String time, String event, String userId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", imei);
        // The time and event arguments go under eventTime and eventType.
        params.put("eventTime", time);
        params.put("eventType", event);
        params.put("userId", userId);
        return UrlParamUtil.INSTANCE.toQueryString(params);
    }

    public static String buildRegisterParams(String userId, String registerId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", userId);
        // registerId is left out when empty or null, so the query carries userId alone.
        if (!TextUtils.isEmpty(registerId))
            params.put("registerId", registerId);
        return UrlParamUtil.INSTANCE.toQueryString(params);
    }

    public static String buildUserParams(String userId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", userId);
        return UrlParamUtil.INSTANCE.toQueryString(params);
    }

    public static String buildDeviceBabyProfileParams(String imei, String userId, String nickname, String dob) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", imei);
        params.put("userId", userId);
        params.put("nickname", nickname);
        // dob goes under dateBirth, the same key buildBabyInfoParams uses.
        params.put("dateBirth", dob);
        return UrlParamUtil.INSTANCE.toQueryString(params);
    }
}
