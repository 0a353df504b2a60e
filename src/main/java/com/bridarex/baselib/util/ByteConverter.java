/*
 * Converts between numbers and little-endian byte arrays, with index 0 holding the lowest byte;
 * bytesToFloat reads the IEEE 754 bits that bytesToInt assembles.
 */
package com.bridarex.baselib.util;

/**
 * 字节转换工具类
 *
 */
public class ByteConverter {

    public static float bytesToFloat(byte[] bytes) {
        int intValue = bytesToInt(bytes);
        return Float.intBitsToFloat(intValue);
    }

    public static int bytesToInt(byte[] bytes) {
        // Masks undo sign extension, and at least four bytes are needed; e.g. {0x01, 0x02, 0, 0}
        // gives 0x0201 = 513.
        int b3 = (bytes[0] & 0xFF);
        int b2 = ((bytes[1] << 8) & 0xFF00);
        int b1 = ((bytes[2] << 16) & 0xFF0000);
        int b0 = ((bytes[3] << 24) & 0xFF000000);
        return b0 | b1 | b2 | b3;
    }

    /** Lowest byte first, as bytesToInt reads it. */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** Lowest byte first. */
    public static byte[] shortToBytes(short value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }
}
