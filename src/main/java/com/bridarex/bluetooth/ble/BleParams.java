/*
 * Holds the settings for one BLE setup as public, mutable fields with defaults. These cover the
 * service, write and notification characteristic UUIDs, the MTU, logging, device-name filtering,
 * scan caching and rate limiting, connect and write retries, and the timeouts and delays between
 * operations. There is no logic: callers change fields after construction, and other code reads
 * them directly. Implementing Serializable lets a configured instance go through Java
 * serialization, which every field type here supports.
 */
package com.bridarex.bluetooth.ble;

import android.bluetooth.le.ScanSettings;

import java.io.Serializable;
import java.util.UUID;

import config.BleDefaults;

public class BleParams implements Serializable {
    /**
     * The three UUIDs are not final, so a caller can point the same code at a device whose service
     * or characteristic identifiers differ.
     */
    public UUID UUID_SERVICE =
            UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public UUID UUID_WRITE_CHARACTERISTIC =
            UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public UUID UUID_NOTIFICATION_CHARACTERISTIC =
            UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    /**
     * Requested MTU in bytes, 512 by default.
     */
    public int MTU = 512;
    public boolean logBleEnable = false;
    public String logTAG = BleDefaults.LOG_TAG;
    /**
     * Null by default. It pairs with filterNameType below, which holds one of the four
     * FilterNameType match rules (full, prefix, full or prefix, contains).
     */
    public String filterName;//需要过滤的设备名称
    public boolean isScanTargetStop = false;
    public FilterNameType filterNameType = FilterNameType.FULL;
    /**
     * 设备发送消息丢包重试次数
     */
    public int writeDataRetryCount = 10;
    /**
     * 是否需要监听数据返回
     */
    public boolean enableReadData = true;
    /**
     * 是否在下发数据后才开始读取返回数据
     */
    public boolean startReadDataAfterWrite = false;
    /**
     * 是否过滤掉重复的数据回调
     */
    public boolean filterSameReadData = false;
    /**
     * 每次开始扫描时是否清空设备缓存
     * 默认true
     */
    public boolean clearDeviceMapOnScanStart = true;
    /**
     * 扫描设备缓存的有效期（毫秒）
     * 默认0
     */
    public long scanDeviceCacheTimeoutMs = 0;
    /**
     * BLE连接失败重试开关
     * 默认true
     */
    public boolean enableConnectRetry = true;
    /**
     * BLE连接失败最大重试次数
     * 默认3次
     */
    public int connectRetryCount = 3;
    /**
     * 是否启用扫描频率限制
     * 默认false
     */
    public boolean enableScanRateLimit = false;
    /**
     * 扫描频率限制窗口大小（毫秒）
     * 默认30000ms (30秒)，与maxScanCountPerWindow配合使用
     */
    public long scanWindowSizeMs = 30000;
    /**
     * 每个时间窗口内最大扫描次数
     * 默认5次
     */
    public int maxScanCountPerWindow = 5;

    /**
     * 扫描持续时间（毫秒）
     * 默认10000ms (10秒)
     */
    public long scanPeriodMs = 10000;

    /**
     * 扫描休息间隔（毫秒）- 扫描后的休息时间
     * 默认1000ms (1秒)
     */
    public long scanRestPeriodMs = 1000;

    /**
     * 扫描频率限制的等待基础时长（毫秒）
     * 默认3000ms (3秒)
     */
    public long scanRateLimitBaseDelayMs = 3000;
    /**
     * 扫描模式
     * ScanSettings.SCAN_MODE_LOW_POWER = 0：省电模式
     * ScanSettings.SCAN_MODE_BALANCED = 1：平衡模式
     * ScanSettings.SCAN_MODE_LOW_LATENCY = 2：低延迟模式（默认）
     */
    public int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;

    /**
     * CCCD关闭后的系统稳定等待时间（毫秒）
     * 默认450ms
     */
    public long cccdStabilizationDelay = 450;

    /**
     * BLE连接超时时间（毫秒）
     * 默认10000ms (10秒)
     */
    public long connectTimeout = 10000;

    /**
     * BLE断开超时时间（毫秒）
     * 默认5000ms (5秒)
     */
    public long disconnectTimeout = 5000;

    /**
     * BLE服务发现超时时间（毫秒）
     * 默认10000ms (10秒)
     */
    public long serviceDiscoveryTimeout = 10000;

    /**
     * 写入重试延迟（毫秒）
     * 默认300ms
     */
    public long writeRetryDelay = 300;

    /**
     * WRITE_NO_RESPONSE模式下的写入间隔（毫秒）
     * 默认200ms
     */
    public long writeNoResponseDelay = 200;

    /**
     * 标准模式下的写入间隔（毫秒）
     * 默认100ms
     */
    public long writeDefaultDelay = 100;

    /**
     * 分片写入延迟（毫秒）- WRITE_NO_RESPONSE模式
     * 默认100ms
     */
    public long fragmentationNoResponseDelay = 100;

    /**
     * 分片写入延迟（毫秒）- 标准模式
     * 默认50ms
     */
    public long fragmentationDefaultDelay = 50;
}
