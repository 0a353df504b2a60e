/*
 * Lists Wi-Fi security modes: WEP, WPA, open, and an invalid marker.
 */
package com.bridarex.wifi.bean;

public enum WifiCipherType {
    /**
     * WEP模式
     */
    WIFICIPHER_WEP,

    /**
     * WPA模式
     */
    WIFICIPHER_WPA,

    /**
     * 无密码
     */
    WIFICIPHER_NOPASS,

    /**
     * 无效值
     */
    WIFICIPHER_INVALID
}
