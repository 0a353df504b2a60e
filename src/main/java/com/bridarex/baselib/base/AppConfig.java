package com.bridarex.baselib.base;

/**
 * App配置统一管理类，纯静态变量
 */
public class AppConfig {

    /**
     * Public and non-final, so any class can reassign it at runtime.
     */
    public static String appKey = "YOUR_APP_KEY";


}
