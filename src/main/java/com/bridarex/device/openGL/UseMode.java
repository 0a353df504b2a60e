/*
 * Two use modes; all() returns a new array of both on each call.
 */
package com.bridarex.device.openGL;

public enum UseMode {
    PLAY,
    MUXER;

    public static UseMode[] all() {
        return new UseMode[]{PLAY, MUXER};
    }
}
