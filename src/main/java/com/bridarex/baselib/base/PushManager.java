/*
 * Static helpers that send push-related requests through the shared OkHttp3Utils instance: a share
 * notice, a bound-device lookup and a push registration id upload. Each one builds a string map of
 * parameters, resolves its endpoint with ServerConfig.getServerPath and posts asynchronously, so
 * every method returns before the server replies. registerPushIdFromCache reads the account id and
 * the registration id from SpUtils and passes them to uploadRegisterId, which skips the request
 * when the account is empty. Only queryBoundDevice hands its result back, through a callback.
 */
package com.bridarex.baselib.base;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.bean.PushDeviceBean;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.UrlParamUtil;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.RequestParamBuilder;
import com.bridarex.baselib.util.SpUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import okhttp3.Call;

import app.config.ServerConfig;

public class PushManager {
    /**
     * Sent with postSigned; the reply is not passed back to the caller, and the empty onError
     * drops network failures.
     */
    public static void pushNoticeShare(String userId, String deviceId, String shareName) {
        String postUrl = ServerConfig.getServerPath("/user/api/auth/v1/pushNoticePrimaryAccountNum", 0);
        //1、请求参数
        Map<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("deviceId", deviceId);
        // A null or empty shareName is sent as an empty string, so this key never maps to null;
        // userId and deviceId are put as given.
        String shareNameStr = TextUtils.isEmpty(shareName
        ) ? "" : shareName;
        params.put("shareName", shareNameStr);
        OkHttp3Utils.getInstance().postSigned(postUrl, params, new JsonCallback<BaseBean>() {
            @Override
            public void onSuccess(BaseBean o) {
                new StringBuilder().append(o.getIs_success()).append(" == ").append(o.getMessage());
            }

            @Override
            public void onError(Call call, IOException e) {

            }
        });
    }


    /**
     * 获取设备列表
     */
    public static void queryBoundDevice(String userUid, String macId, Function<PushDeviceBean, Object> callback) {
        //1、请求地址
        String postUrl = ServerConfig.getServerPath("bind/baby/second/getDeviceByUserId", 0);
        //2、请求参数
        Map<String, String> params = new HashMap<>();
        params.put("userId", userUid);
        params.put("deviceId", macId);
        // Signed post with the flag argument set to true. The callback runs once, with the parsed
        // bean on success or with null on an IOException.
        OkHttp3Utils.getInstance().postSignedWithFlag(postUrl, params, true, new JsonCallback<PushDeviceBean>() {
            @Override
            public void onSuccess(PushDeviceBean pushDeviceBean) {
                callback.apply(pushDeviceBean);
            }

            @Override
            public void onError(Call call, IOException e) {
                // The caller's function must accept null, which here stands for a network failure.
                callback.apply(null);
            }
        });
    }

    public static void registerPushIdFromCache(Context context) {
        // Both values come from SpUtils under fixed keys; a missing account makes uploadRegisterId
        // return without sending anything.
        String account = SpUtils.getString(context, "USERUID");
        String registerId = SpUtils.getString(context, "jpush_regist_id");
        uploadRegisterId(account, registerId);
    }

    /**
     * 更新registerid
     */
    public static void uploadRegisterId(String account, String registerId) {
        // No request is made for a null or empty account; registerId is not checked and may be
        // empty.
        if (TextUtils.isEmpty(account)) {
            return;
        }
        new StringBuilder().append("token = registerId = ").append(registerId);
        String postUrl;
        postUrl = ServerConfig.getServerPath("user/api/auth/v1/v20210309/updateRegisterId", 0);
        // The parameters are first built as a single string and then split back into a map by
        // UrlParamUtil before posting.
        String registerParams = RequestParamBuilder.buildRegisterParams(account, registerId);
        final Map<String, String> params = UrlParamUtil.toDataMap(registerParams);
        // Unlike the other two requests, this one uses postAsync rather than a signed post.
        OkHttp3Utils.getInstance().postAsync(postUrl, params, new JsonCallback<BaseBean>() {
            @Override
            public void onSuccess(BaseBean bean) {
                // An is_success of 1 means success, following the 0/1 convention noted in
                // BaseBean. Both outcomes and network errors are only logged.
                if (1 == bean.getIs_success()) {
                    LogUtils.i("successful>>>>>" + bean.getMessage());
                } else {
                    LogUtils.i("failed>>>>>" + bean.getMessage());
                }
            }

            @Override
            public void onError(Call call, IOException e) {
                LogUtils.i("failed>>>>>" + e.getMessage());
            }
        });
    }
}
