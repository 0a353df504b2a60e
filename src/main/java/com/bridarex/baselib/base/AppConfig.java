package com.bridarex.baselib.base;

/**
 * App配置统一管理类，纯静态变量
 */
public class AppConfig {

    /**
     * Public and non-final, so any class can reassign it at runtime.
     */
    public static String appKey = "YOUR_APP_KEY";

    /**
     * Large-font (elderly) mode: screens apply a 1.5 font scale while it is on.
     */
    public static boolean largeFont = false;

    public static boolean isLargeFont() {
        return largeFont;
    }

}
