package util;

import java.nio.charset.StandardCharsets;

/**
 * 字节工具：设备数据为小端序。
 */
public class ByteUtils {

    /** The little-endian int at offset, e.g. bytes 00 05 00 00 give 1280. */
    public static int bytesToInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    /** The bytes as UTF-8 text, up to the first zero byte. */
    public static String bytesToString(byte[] data) {
        int end = 0;
        while (end < data.length && data[end] != 0) end++;
        return new String(data, 0, end, StandardCharsets.UTF_8);
    }

    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
