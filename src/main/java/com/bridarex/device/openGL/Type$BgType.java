/*
 * Three background modes; all() builds a new array of them on each call.
 */
package com.bridarex.device.openGL;

public enum Type$BgType {

    NONE,
    BLUR,
    COLOR;

    public static Type$BgType[] all() {
        return new Type$BgType[]{NONE, BLUR, COLOR};
    }
}
