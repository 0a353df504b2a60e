package com.bridarex.baselib.util;

import android.app.Activity;
import android.view.Window;

import java.lang.reflect.Method;

/**
 * 窗口扩展标记工具类
 *
 */
public class WindowFlagUtils {

    /**
     * 利用反射调用隐藏api {@code Window#addExtraFlags}。
     * @param activity 目标Activity
     * @param flag  添加的Flag
     */
    public static void addWindowExtraFlags(Activity activity, int flag) {
        try {
            // getMethod finds only public methods. Any failure, including a missing method, is
            // swallowed, so the flag may simply not be applied.
            Method method = Window.class.getMethod("addExtraFlags", int.class);
            method.invoke(activity.getWindow(),flag);
        } catch (Exception e) {
            // 方法不可用时忽略
        }
    }
}
