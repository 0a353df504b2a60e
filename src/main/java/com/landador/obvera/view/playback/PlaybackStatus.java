/*
 * Names the playback states, from loading and success to pause, recording, missing records or
 * card, and lost connection.
 */
package com.landador.obvera.view.playback;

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
    FLAG_DISCONNECTED
}
