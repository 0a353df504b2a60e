/*
 * Static navigation helpers over ARouter. They open the device rename and Wi-Fi set-up route with
 * its extras, send the user to the login screen after clearing stored session data, and return to
 * the main screen. getLoginActivityName resolves the login route's class without opening it by
 * tagging the postcard, which TestInterceptor recognises and interrupts. jumpToLogin compares that
 * class with the top activity to skip a redundant jump.
 */
package com.bridarex.baselib.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.exception.InitException;
import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Interceptor;
import com.alibaba.android.arouter.facade.callback.InterceptorCallback;
import com.alibaba.android.arouter.facade.template.IInterceptor;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SPUtils;
import com.bridarex.baselib.R;
import com.bridarex.baselib.util.AppManager;
import com.bridarex.baselib.util.SpUtils;
import com.bridarex.baselib.util.ToastUtil;

import db.KeyValueStore;

import app.config.AppConstants;
import app.reminder.KeyValueSlot;

import org.greenrobot.eventbus.EventBus;

import com.alibaba.android.arouter.launcher.ARouter;

public class Router {

    /**
     * Starts the rename route for a result under REQUEST_CODE; FLAG_AROUT carries "updateName"
     * here, while the Wi-Fi overloads put the device category under the same key.
     */
    public static void navigateToRenameDevice(Activity activity, int deviceType, String deviceCategory,
                                                  String deviceId, String deviceName, String configType, int REQUEST_CODE) {
            ARouter.getInstance()
                    .build("/app/DeviceRenameNewActivity")
                    .withString("intent_device_name", deviceName)
                    .withString("FLAG_AROUT", "updateName")
                    .withString("intent_device_scene", configType)
                    .withString("title", deviceCategory)
                    .withString("deviceId", deviceId)
                    .withInt("deviceType", deviceType)
                    .withTransition(R.anim.push_left_in, R.anim.push_left_out)
                    .navigation(activity, REQUEST_CODE);
    }

    /** The same rename screen, its result handed to the launcher the calling screen registered. */
    public static void navigateToRenameDevice(Activity activity, int deviceType, String deviceCategory, String deviceId,
                                              String deviceName, String configType, ActivityResultLauncher<Intent> launcher) {
        Postcard postcard = ARouter.getInstance()
                .build("/app/DeviceRenameNewActivity")
                .withString("intent_device_name", deviceName)
                .withString("FLAG_AROUT", "updateName")
                .withString("intent_device_scene", configType)
                .withString("title", deviceCategory)
                .withString("deviceId", deviceId)
                .withInt("deviceType", deviceType);
        // completion fills the postcard's destination class and extras from ARouter's route table
        // without navigating, so the launcher can start a plain Intent; no transition animation is
        // set on this path.
        LogisticsCenter.completion(postcard);
        launcher.launch(new Intent(activity, postcard.getDestination()).putExtras(postcard.getExtras()));
    }

    public static void navigateToWifiRename(AppCompatActivity activity, String deviceWifiName, String deviceWifiPw,
                                                String deviceCategory, String deviceProductSmallImg, int deviceType, boolean bluetoothType, int REQUEST_CODE) {
        ARouter.getInstance()
                .build("/app/DeviceRenameNewActivity")
                .withString("wifiName", deviceWifiName)
                .withString("wifiPW", deviceWifiPw)
                .withString("FLAG_AROUT", deviceCategory)
                .withString("smallImg", deviceProductSmallImg)
                .withBoolean("BLUETOOTH_TYPE", bluetoothType)
                .withInt("deviceType", deviceType)
                .withTransition(R.anim.push_left_in, R.anim.push_left_out)
                .navigation(activity, REQUEST_CODE);
    }

    /**
     * navigation() without an activity starts the route from ARouter's own context, so no result
     * comes back and there is no request code.
     */
    public static void navigateToWifiDevice(String deviceWifiName, String deviceWifiPw, String deviceCategory, String deviceProductSmallImg) {
        ARouter.getInstance()
                .build("/app/DeviceRenameNewActivity")
                .withString("wifiName", deviceWifiName)
                .withString("wifiPW", deviceWifiPw)
                .withString("FLAG_AROUT", deviceCategory)
                .withString("smallImg", deviceProductSmallImg)
                .withTransition(R.anim.push_left_in, R.anim.push_left_out)
                .navigation();
    }

    /*  General navigation */

    public static void jumpToLogin(Context context, boolean isTokenFailure, boolean isShowToast) {
        // Prevent rapid successive calls to jumpToLogin within short time
        long lastJumpTime = KeyValueStore.getLong("lastJumpLoginPageTime");
        // For example, with a stored 10000 and a current time of 10600 the gap is 600 ms, under
        // 1000, so the call returns. A stored value that is not positive never blocks.
        if (lastJumpTime > 0 && System.currentTimeMillis() - lastJumpTime < 1000) {
            return;
        }
        // The time is written before the remaining checks, so a call that stops at the
        // login-screen check below still restarts the one-second window.
        KeyValueStore.putLong("lastJumpLoginPageTime", System.currentTimeMillis());
        Activity activity = ActivityUtils.getTopActivity();
        // getLoginActivityName can return null; the comparison is then false and the jump goes on.
        if (activity != null && activity.getClass().getName().equals(getLoginActivityName())) {
            return;
        }
        if (context == null) {
            context = Utils.getApp();
        }
        // Only a token failure clears the stored account keys and the files in the cache directory
        // and records the is_token_failure_logout flag; USERUID is removed below in either case.
        if (isTokenFailure) {
            if (isShowToast) {
                ToastUtil.showDefault(context, context.getResources().getString(R.string.Log_in_again));
            }
            SpUtils.remove(context, "HEAD");
            SpUtils.remove(context, "USERNAME");
            SpUtils.remove(context, "ACCOUNT");
            SpUtils.remove(context, "USERUID");
            SpUtils.remove(context, "jpush_regist_id");
            FileUtils.deleteAllInDir(AppConstants.cacheDir);
            SPUtils.getInstance().put("is_token_failure_logout", true);
        }
        SpUtils.remove(context, "USERUID");
        try {
            ARouter.init(Utils.getApp());
            // FLAG_ACTIVITY_CLEAR_TOP closes any screens above an existing login screen in the
            // task.
            ARouter.getInstance()
                    .build("/app/LoginActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .withTransition(R.anim.push_left_in, R.anim.push_left_out)
                    .navigation();
        } catch (InitException e) {
            throw new InitException("ARouter::Init::Invoke init(context) first!");
        }

        // Called after the login route has been requested.
        AppManager.getInstance().finishAll();
    }

    /**
     * TestInterceptor stops the tagged navigation, but ARouter fills in the destination before
     * interceptors run, so its class name can be read. An unknown route leaves it null, and null
     * is returned.
     */
    public static String getLoginActivityName() {
        ARouter mARouter = ARouter.getInstance();
        Postcard mPostcard = mARouter.build("/app/LoginActivity");
        mPostcard.setTag("tag_get_activity");
        mPostcard.navigation();
        if (mPostcard.getDestination() != null) {
            return mPostcard.getDestination().getName();
        }
        return null;
    }

    @Interceptor(priority = 8)
    public static class TestInterceptor implements IInterceptor {
        @Override
        public void init(Context context) {
            // Intentionally empty
        }

        @Override
        public void process(Postcard postcard, InterceptorCallback callback) {
            // Check for the tag used to look up a route's destination class
            if (postcard.getTag() != null && TextUtils.equals(String.valueOf(postcard.getTag()), "tag_get_activity")) {
                // A postcard carrying the tag_get_activity tag, as getLoginActivityName sets it,
                // goes no further.
                callback.onInterrupt(null); // Terminate routing when getting class name
            } else {
                callback.onContinue(postcard); // Continue routing
            }
        }
    }

    /** Navigate to MainActivity. */
    public static void navigateToMain() {
        ARouter.getInstance().build("/app/MainActivity")
                .withTransition(R.anim.push_left_in, R.anim.push_left_out)
                .navigation();
    }

    /**
     * Back to MainActivity, the pages above it closed (isClearTop) or in a new task (isNewTask); Home
     * loads the user's devices again, as after the pairing guide (a device unbound is gone from it).
     */
    public static void backToMain(boolean isClearTop, boolean isNewTask) {
        // Flags are added only when asked for; with neither, MainActivity opens with just the
        // slide transition.
        Postcard postcard = ARouter.getInstance().build("/app/MainActivity")
                .withTransition(R.anim.push_left_in, R.anim.push_left_out);
        if (isClearTop) postcard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (isNewTask) postcard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        postcard.navigation();
        // Posted after the navigation request and not sticky, so only subscribers registered at
        // that moment receive NeedRefresh.
        EventBus.getDefault().post(new KeyValueSlot("NeedRefresh", null));
    }
}
