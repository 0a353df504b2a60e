/*
 * Names the playback states: loading, success, pause, timeline update and recording, plus no
 * records, no SD card, offline and disconnected.
 */
package com.bridarex.babypro2.view.playback;

public enum PlaybackStatus {
    FLAG_LOADING,
    FLAG_LOADING_BY_DRAG,
    FLAG_LOADING_FIRST_SUCCESS,
    FLAG_SUCCESSFUL,
    FLAG_PAUSE,
    FLAG_UPDATE_VIDEO_LINE,
    FLAG_RECORDING,
    FLAG_NO_RECORDS,
    FLAG_NO_SD_CARD,
    FLAG_OFFLINE,
    FLAG_DISCONNECTED;

    // 获取所有状态值
    public static PlaybackStatus[] getAllStatuses() {
        // Returns the same constants in declaration order, as a new array on each call.
        return new PlaybackStatus[]{
                FLAG_LOADING,
                FLAG_LOADING_BY_DRAG,
                FLAG_LOADING_FIRST_SUCCESS,
                FLAG_SUCCESSFUL,
                FLAG_PAUSE,
                FLAG_UPDATE_VIDEO_LINE,
                FLAG_RECORDING,
                FLAG_NO_RECORDS,
                FLAG_NO_SD_CARD,
                FLAG_OFFLINE,
                FLAG_DISCONNECTED
        };
    }
}
