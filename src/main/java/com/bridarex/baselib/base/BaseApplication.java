/*
 * Application that keeps a static instance and a main-thread handler, installs MultiDex, gives
 * SmartRefreshLayout a default header and footer, and turns visibility changes into delayed calls
 * to a single login listener and a single logout listener. Going to the background
 * (TRIM_MEMORY_UI_HIDDEN) or the screen turning off posts MSG_LOGIN, which calls
 * loginListener.onLogin. The first activity resume after the background, or the screen turning
 * back on, posts MSG_LOGOUT, which calls logoutListener.onLogout. Screens set and clear these
 * listeners, so a message that fires while its slot is null is dropped.
 */
package com.bridarex.baselib.base;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.blankj.utilcode.util.Utils;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bridarex.baselib.bean.DayClipsDetailsBean;

import java.util.ArrayList;

import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import w9.LogoutListener;
import w9.PagAnimationKt;

import androidx.multidex.MultiDex;

public class BaseApplication extends MultiDexApplication {

    /**
     * Set in onCreate; getInstance and getContext return null before that.
     */
    public static BaseApplication instance;
    /**
     * Static and created only once, on the main looper, so the listener callbacks run on the main
     * thread.
     */
    public static Handler mainHandler;
    public PagAnimationKt loginListener;
    public LogoutListener logoutListener;
    public ArrayList<DayClipsDetailsBean> dayClipsList;
    /**
     * Set when all UI is hidden and cleared on the next activity resume; while it is true, screen
     * on and off broadcasts post nothing.
     */
    public boolean inBackground = false;
    public boolean screenOff = false;

    public final int MSG_LOGIN = 1;
    public final int MSG_LOGOUT = 2;

    public static Context getContext() {
        return instance;
    }

    public static synchronized BaseApplication getInstance() {
        return instance;
    }

    static {
        // The static block runs when the class loads, before any layout is built, so layouts
        // without their own header or footer get these creators.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(BaseApplication::createHeader);
        SmartRefreshLayout.setDefaultRefreshFooterCreator(BaseApplication::createFooter);
    }

    public static RefreshHeader createHeader(Context context, RefreshLayout layout) {
        return new ClassicsHeader(context);
    }

    public static RefreshFooter createFooter(Context context, RefreshLayout layout) {
        return new ClassicsFooter(context).setDrawableSize(20.0f);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs after super.attachBaseContext has set the base context.
        MultiDex.install(this);
    }

    public ArrayList<DayClipsDetailsBean> getDayClipsList() {
        return dayClipsList;
    }

    public void setDayClipsList(ArrayList<DayClipsDetailsBean> dayClipsList) {
        this.dayClipsList = dayClipsList;
    }

    public void setLoginListener(PagAnimationKt loginListener) {
        this.loginListener = loginListener;
    }

    public void setLogoutListener(LogoutListener logoutListener) {
        this.logoutListener = logoutListener;
    }

    /**
     * Both pending messages are removed first, so within 500 ms only the latest post fires. For
     * example, if the screen turns off and then on 300 ms later, MSG_LOGIN is queued and then
     * replaced by MSG_LOGOUT, and only onLogout runs.
     */
    public final void postLoginCallback() {
        mainHandler.removeMessages(MSG_LOGIN);
        mainHandler.removeMessages(MSG_LOGOUT);
        mainHandler.sendEmptyMessageDelayed(MSG_LOGIN, 500L);
    }

    public final void postLogoutCallback() {
        mainHandler.removeMessages(MSG_LOGIN);
        mainHandler.removeMessages(MSG_LOGOUT);
        mainHandler.sendEmptyMessageDelayed(MSG_LOGOUT, 500L);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper(), messageCallback);
        }

        Utils.init(this);

        registerActivityCallbacks();
        registerScreenReceiver();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_UI_HIDDEN counts as going to the background; other trim levels change
        // nothing here.
        if (TRIM_MEMORY_UI_HIDDEN == level) {
            inBackground = true;
            postLoginCallback();
        }
    }

    public final void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, final Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only the first resume after the background posts MSG_LOGOUT, because later
                // resumes see inBackground as false.
                if (inBackground) {
                    inBackground = false;
                    postLogoutCallback();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public final void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // screenOff records the last state seen, so a repeated ON or OFF broadcast does
                // nothing; in the background only screenOff changes.
                if (screenOff && TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_ON)) {
                    screenOff = false;
                    if (!inBackground) {
                        postLogoutCallback();
                    }
                } else if (!screenOff && TextUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
                    screenOff = true;
                    if (!inBackground) {
                        postLoginCallback();
                    }
                }
            }
        }, filter);
    }

    /**
     * This is a field initializer, so it is set in the constructor, before onCreate passes it to
     * the handler.
     */
    public final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOGIN:
                    if (null != loginListener) {
                        loginListener.onLogin();
                    }
                    break;
                case MSG_LOGOUT:
                    if (null != logoutListener) {
                        logoutListener.onLogout();
                    }
                    break;
            }
            // Returning false lets the Handler go on to its own handleMessage, which a plain
            // Handler leaves empty.
            return false;
        }
    };
}
