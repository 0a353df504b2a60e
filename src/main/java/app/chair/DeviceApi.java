/*
 * Wraps two signed HTTP calls for a chair device: a status GET mapped to four ints and a
 * keep-alive POST reduced to a 1 or 0 result. Each builds a URL through ServerConfig, sends the
 * deviceId as a parameter and reports through one of the small callback interfaces declared here.
 */
package app.chair;

import android.content.Context;

import com.bridarex.baselib.base.Router;
import com.bridarex.baselib.bean.BaseBean;
import com.bridarex.baselib.bean.ChairDeviceStatueBean;
import com.bridarex.baselib.net.OkHttp3Utils;
import com.bridarex.baselib.util.BaseCallback;
import com.bridarex.baselib.util.ToastUtil;
import com.bridarex.chair.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.config.ServerConfig;
import okhttp3.Call;

/**
 * 摇椅设备相关请求。
 */
public class DeviceApi {

    public interface DeviceStatusCallback {

        /**
         * online is 1 only when the device state is "on", else 0.
         */
        void onStatus(int online, int battery, int runningTime, int statLastTime);
    }

    public interface ResultCallback {

        void onResult(int result);
    }

    /**
     * 拉取设备状态，映射为 online/battery/runningTime/statLastTime。
     */
    public static void getDeviceStatus(String deviceId, final DeviceStatusCallback callback) {
        String url = ServerConfig.getServerPath("message/getDeviceInfo", 1365);
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        OkHttp3Utils.getInstance().getSignedWithFlag(url, params, false, new BaseCallback<ChairDeviceStatueBean>() {
            @Override
            public void onSuccess(ChairDeviceStatueBean bean) {
                int online = 0;
                // Only is_success values 1 and 0 reach the callback; any other code, and every
                // network error, leaves it uncalled.
                if ((1 == bean.getIs_success() || bean.getIs_success() == 0) && callback != null) {
                    ChairDeviceStatueBean.DataBean dataBean = bean.getData();
                    if (dataBean == null) {
                        // A response without data is reported as all zeros, the same as an offline
                        // device with nothing recorded.
                        callback.onStatus(0, 0, 0, 0);
                    } else {
                        // The exact, case-sensitive string "on" means online; any other value or
                        // null gives 0.
                        if ("on".equals(dataBean.getDeviceState())) {
                            online = 1;
                        }
                        // Battery comes from getElectric, running time from getMealTime and last
                        // stat time from getLastMealTime.
                        callback.onStatus(online, dataBean.getElectric(), dataBean.getMealTime(), dataBean.getLastMealTime());
                    }
                }
            }

            @Override
            public void onError(Call call, IOException e) {
            }
        });
    }

    /**
     * 发送保活消息，返回服务端保活结果。
     */
    public static void sendKeepAlive(Context ctx, String deviceId, final ResultCallback callback) {
        String url = ServerConfig.getServerPath("message/sendMessageToDevice", 1365);
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", deviceId);
        // The message body is a fixed text sent with every call.
        params.put("msg", "zrtalive");

        OkHttp3Utils.getInstance().postSignedWithFlag(url, params, false, new BaseCallback<BaseBean>() {
            @Override
            public void onSuccess(BaseBean entity) {
                // A null body shows a toast and returns without calling the callback.
                if (entity == null) {
                    ToastUtil.showCenter(ctx, ctx.getResources().getString(R.string.failed_to_get_data));
                    return;
                }
                // Code 500713 opens the login screen without a callback; codes other than 500713,
                // 1 and 0 produce nothing at all.
                if (500713 == entity.getIs_success()) {
                    Router.jumpToLogin(ctx, true, true);
                } else if (1 == entity.getIs_success()) {
                    if (callback != null) {
                        callback.onResult(1);
                    }
                } else if (entity.getIs_success() == 0) {
                    if (callback != null) {
                        callback.onResult(0);
                    }
                }
            }

            @Override
            public void onError(Call call, IOException e) {
                // A network failure is reported as 0, the same result the server's 0 gives.
                if (callback != null) {
                    callback.onResult(0);
                }
            }
        });
    }
}
