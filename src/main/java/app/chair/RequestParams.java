/*
 * Builds request parameters for the chair endpoints, each from a fresh HashMap with fixed keys,
 * returned as a query string through UrlParamUtil or, for deviceIdParams, as the map itself. Key
 * order in the string is whatever UrlParamUtil produces from the unordered map.
 */
package app.chair;

import com.bridarex.baselib.util.UrlParamUtil;
import java.util.HashMap;
import java.util.Map;

/**
 * 摇椅模块请求参数构造工具。
 */
public class RequestParams {

    /**
     * 设备维度请求参数。
     */
    public static String deviceParams(String deviceId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        return UrlParamUtil.toQueryString(params);
    }

    /**
     * 返回设备维度请求 Map。
     */
    public static Map<String, String> deviceIdParams(String deviceId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        // The caller gets a new mutable map and can add further keys before sending it.
        return params;
    }

    /**
     * 带 number、page 和 userId 的分页请求参数。
     */
    public static String recordParams(String deviceId, String date, String page, String userId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        // The date argument is sent under the key "number".
        params.put("number", date);
        params.put("page", page);
        params.put("userId", userId);
        return UrlParamUtil.toQueryString(params);
    }

    /**
     * 带 number、page 和 fmId 的分页请求参数。
     */
    public static String fmParams(String deviceId, String userId, String page, String fmId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        // The userId argument is sent under "number", and no user key is added.
        params.put("number", userId);
        params.put("page", page);
        params.put("fmId", fmId);
        return UrlParamUtil.toQueryString(params);
    }

    /**
     * 设备类型参数。
     */
    public static String deviceTypeParams(String deviceId, String userId, int deviceType) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        // deviceType is sent as a decimal string, so 3 becomes "3".
        params.put("deviceType", String.valueOf(deviceType));
        params.put("userId", userId);
        return UrlParamUtil.toQueryString(params);
    }

    /**
     * 设备 + 用户维度请求参数。
     */
    public static String userParams(String deviceId, String userId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        // The user id goes under "uId", unlike recordParams and deviceTypeParams, which use
        // "userId".
        params.put("uId", userId);
        return UrlParamUtil.toQueryString(params);
    }
}
