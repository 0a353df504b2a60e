/*
 * Lists the playback view's eleven states; getAllStatuses returns all of them.
 */
package com.bridarex.babypro.view.playback;

public enum  PlaybackStatus {
   

    FLAG_LOADING,
    FLAG_LOADING_BY_DRAG,
    FLAG_LOADING_FIRST_SUCCESS,
    FLAG_SUCCESSFUL,
    FLAG_PAUSE, FLAG_UPDATE_VIDEO_LINE,
    FLAG_RECORDING,
    FLAG_NO_RECORDS, FLAG_NO_SD_CARD, FLAG_OFFLINE,
    FLAG_DISCONNECTED;


    PlaybackStatus() {
    }

    /**
     * Builds a new array on each call, in declaration order.
     */
    public static PlaybackStatus[] getAllStatuses() {
        return new PlaybackStatus[] { FLAG_LOADING,FLAG_LOADING_BY_DRAG,FLAG_LOADING_FIRST_SUCCESS,
                FLAG_SUCCESSFUL,FLAG_PAUSE,FLAG_UPDATE_VIDEO_LINE,FLAG_RECORDING,
                FLAG_NO_RECORDS,FLAG_NO_SD_CARD,FLAG_OFFLINE,FLAG_DISCONNECTED};
    }

}
