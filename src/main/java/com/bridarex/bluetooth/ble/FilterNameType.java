package com.bridarex.bluetooth.ble;

/**
 * Rule used to compare filterName with a scanned device name.
 */
public enum FilterNameType {
    /**
     * 完全匹配
     */
    FULL,
    /**
     * 前缀匹配
     */
    HEAD,
    /**
     * 完全 + 前缀匹配
     */
    FULL_OR_HEAD,
    /**
     * 包含关键字
     */
    CONTAIN;
}
