/*
 * Lists the states a playback view can be in, covering loading, playing, paused and recording,
 * plus the reasons for having nothing to show: no recordings, no SD card, the device offline, or
 * the connection lost.
 */
package com.bridarex.chair.widget.playback;

public enum PlaybackStatus {
    /**
     * 加载中
     */
    FLAG_LOADING,
    /**
     * 正在拖动加载数据
     */
    FLAG_LOADING_BY_DRAG,
    /**
     * 由loading状态切换至加载成功
     */
    FLAG_LOADING_FIRST_SUCCESS,
    /**
     * 加载成功
     */
    FLAG_SUCCESSFUL,
    /**
     * 暂停中
     */
    FLAG_PAUSE,
    /**
     * 录像中
     */
    FLAG_RECORDING,
    /**
     * 无录像
     */
    FLAG_NO_RECORDS,
    /**
     * 没有SD卡
     */
    FLAG_NO_SD_CARD,
    /**
     * 设备断网
     */
    FLAG_OFFLINE,
    /**
     * 断开连接
     */
    FLAG_DISCONNECTED;

    // 获取所有状态
    public static PlaybackStatus[] getAllStatuses() {
        // Holds all ten constants in declaration order, the same order as values(). A new array is
        // built on each call, so callers may change it freely.
        PlaybackStatus[] statuses = {FLAG_LOADING, FLAG_LOADING_BY_DRAG, FLAG_LOADING_FIRST_SUCCESS, FLAG_SUCCESSFUL, FLAG_PAUSE,
                FLAG_RECORDING, FLAG_NO_RECORDS, FLAG_NO_SD_CARD, FLAG_OFFLINE, FLAG_DISCONNECTED};
        return statuses;
    }
}
