/*
 * Singleton front for HTTP calls that hands every request to HttpClient. GET variants append a
 * query built by UrlParamUtil.buildRequestQuery to the URL, and form POST variants send a map,
 * optionally encoded by UrlParamUtil.encodeParams. JSON POSTs serialise the map with Gson. The
 * "signed" variants are the ones that route through UrlParamUtil with paramType 2. Each method
 * returns the OkHttp Call, so the caller can cancel it, except request(Method, ...), which drops
 * it.
 */
package com.bridarex.baselib.net;

import com.bridarex.baselib.util.UrlParamUtil;
import com.google.gson.Gson;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;

public class OkHttp3Utils {
    public enum Method {
        GET,
        POST
    }

    /**
     * Holder idiom: INSTANCE is built when InstanceHolder is first touched, which happens in
     * getInstance, and JVM class initialisation makes that lazy and thread-safe with no explicit
     * lock.
     */
    public static final class InstanceHolder {
        public static final OkHttp3Utils INSTANCE = new OkHttp3Utils();
    }

    public static OkHttp3Utils getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Call getAsync(String url, Callback callback) {
        return HttpClient.Companion.getInstance().get(url, callback);
    }

    /**
     * The URL passed on is url joined to whatever buildRequestQuery returns, with no separator
     * added here, so any "?" or "&" must come from that string.
     */
    public Call getAsyncWithParams(String url, Map<String, String> params, int paramType, boolean replaceParams, Callback callback) {
        return getAsync(url + UrlParamUtil.buildRequestQuery(params, paramType, replaceParams), callback);
    }

    public Call getSigned(String url, Map<String, String> params, Callback callback) {
        return getSignedWithFlag(url, params, true, callback);
    }

    public Call getSignedWithFlag(String url, Map<String, String> params, boolean replaceParams, Callback callback) {
        // The signed variants always pass paramType 2 to UrlParamUtil, and getSigned and
        // postSigned fix replaceParams to true.
        return getAsyncWithParams(url, params, 2, replaceParams, callback);
    }

    /**
     * Only POST goes to postSigned; GET and a null method both fall through to getSigned. The Call
     * each branch returns is discarded.
     */
    public void request(Method method, String url, Map<String, String> params, Callback callback) {
        if (Method.POST == method) {
            postSigned(url, params, callback);
        } else {
            getSigned(url, params, callback);
        }
    }

    // The short names the screens call: get and request(url) fetch a ready URL, post sends signed
    // form data (getWithParams as a signed query), postParams and postForm send data that is
    // signed already, postJson sends the map as JSON.

    public Call get(String url, Callback callback) {
        return getAsync(url, callback);
    }

    public Call request(String url, Callback callback) {
        return getAsync(url, callback);
    }

    public Call post(String url, Map<String, String> params, Callback callback) {
        // A map that UrlParamUtil.toDataMap has signed already (its one "data" entry) goes as it is.
        if (params.size() == 1 && params.containsKey("data")) {
            return postAsync(url, params, callback);
        }
        return postSigned(url, params, callback);
    }

    public Call postParams(String url, Map<String, String> params, Callback callback) {
        return postAsync(url, params, callback);
    }

    public Call postForm(String url, Map<String, String> params, Callback callback) {
        return postAsync(url, params, callback);
    }

    public Call getWithParams(String url, Map<String, String> params, Callback callback) {
        return getSigned(url, params, callback);
    }

    public Call postJson(String url, Map<String, String> params, boolean encrypt, Callback callback) {
        // A new Gson is made on each call, and the map becomes a flat JSON object of string
        // values. The encrypt flag reaches HttpClient.postJson as its compress argument.
        return postRawAsync(url, new Gson().toJson(params), encrypt, callback);
    }

    public Call postAsync(String url, Map<String, String> params, Callback callback) {
        return HttpClient.Companion.getInstance().postForm(url, params, callback);
    }

    public Call postRawAsync(String url, String jsonString, boolean compress, Callback callback) {
        return HttpClient.Companion.getInstance().postJson(url, jsonString, compress, callback);
    }

    public Call postWithParams(String url, Map<String, String> params, int paramType, boolean replaceParams, Callback callback) {
        // The map that encodeParams returns, not the caller's map, is what HttpClient sends as the
        // form body.
        return postAsync(url, UrlParamUtil.encodeParams(params, paramType, replaceParams), callback);
    }

    public Call postSigned(String url, Map<String, String> params, Callback callback) {
        return postSignedWithFlag(url, params, true, callback);
    }

    public Call postSignedWithFlag(String url, Map<String, String> params, boolean replaceParams, Callback callback) {
        return postWithParams(url, params, 2, replaceParams, callback);
    }
}
