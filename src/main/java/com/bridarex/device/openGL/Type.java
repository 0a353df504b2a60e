/*
 * Three background modes; all() builds a new array of them on each call.
 */
package com.bridarex.device.openGL;

public class Type {

    public enum BgType {

        NONE,
        BLUR,
        COLOR;

        public static BgType[] all() {
            return new BgType[]{NONE, BLUR, COLOR};
        }
    }
}
