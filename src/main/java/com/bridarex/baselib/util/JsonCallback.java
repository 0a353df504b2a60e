/*
 * Adapts an OkHttp Callback so subclasses get a parsed entity or an IOException on the main
 * thread. A 200 response is read as UTF-8 text, parsed by Gson into the subclass's type argument
 * and handed to onSuccess. Any other status code goes to onError with the code as the message, and
 * any exception while reading or parsing goes to onError with a fixed message. Transport failures
 * reach onError as well and then show a toast when no network is connected.
 */
package com.bridarex.baselib.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.bridarex.baselib.R;
import com.bridarex.baselib.base.BaseApplication;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

/**
 * 基础封装类，将返回的JSON解析为泛型实体后在主线程回调
 */
public abstract class JsonCallback<T> implements Callback {

    @Override
    public void onFailure(final Call call, final IOException e) {
        new StringBuilder().append("onFailure e=").append(e.getMessage());
        // Posting to the main Looper makes onError and the toast run on the UI thread instead of
        // OkHttp's worker thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            handleFailure(call, e);
        });
    }

    @Override
    public void onResponse(final Call call, Response response) throws IOException {
        try {
            ResponseBody body = response.body();
            // A null body returns without calling either onSuccess or onError.
            if (body == null) return;

            //获得返回的值
            BufferedSource source = body.source();
            // Reading from a clone leaves the source's own buffer unread.
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            Buffer buffer = source.getBuffer();
            Buffer clone = buffer.clone();
            String json = clone.readUtf8();

            // Only exactly 200 counts as success; other 2xx codes such as 204 take the error path.
            if (200 == response.code()) {
                //获得泛型的字节码
                Type genType = getClass().getGenericSuperclass();
                Type[] params = new Type[0];
                if (genType != null) {
                    params = ((ParameterizedType) genType).getActualTypeArguments();
                }
                Gson gson = new Gson();
                //将返回值转换成实体类，回调给onSuccess方法
                final Object t = gson.fromJson(json, params[0]);

                new Handler(Looper.getMainLooper()).post(() -> {
                    handleSuccess(t);
                });
            } else {
                new Handler(Looper.getMainLooper()).post(() -> {
                    handleHttpError(call, response);
                });
            }
            // Reached only when nothing above threw.
            body.close();
            call.cancel();
        } catch (Exception e) {
            LogUtils2.debugTagged("GsonObjectCallback", "解析onResponse出现异常【" + e.getMessage() + "】 code=【" + response.code() + "】 message=【" + response.message() + "】");
            new Handler(Looper.getMainLooper()).post(() -> {
                handleParseError(call);
            });
        }
    }

    @SuppressWarnings("unchecked")
    public final void handleSuccess(Object t) {
        onSuccess((T) t);
    }

    public final void handleHttpError(Call call, Response response) {
        onError(call, new IOException("" + response.code()));
    }

    public final void handleParseError(Call call) {
        onError(call, new IOException("解析onResponse出现异常"));
    }

    public final void handleFailure(final Call call, final IOException e) {
        onError(call, e);

        // 错误toast处理
        showNoNetworkToast();
    }

    public final void showNoNetworkToast() {
        // 网络异常检查（在主线程中执行）
        if (!ScreenUtils.isNetworkConnected(BaseApplication.getContext())) {
            Context context = BaseApplication.getContext();
            ToastUtil.showDefault(context, context.getResources().getString(R.string.no_net));
        }
    }

    public abstract void onError(Call call, IOException e);

    public abstract void onSuccess(T t);
}
