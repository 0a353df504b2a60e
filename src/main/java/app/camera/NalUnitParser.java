/*
 * Splits an H.264 byte stream at Annex B start codes into SPS, PPS and IDR sections, or cuts off a
 * prefix stored as VPS, keeping results in static fields shared by all callers. The parsed flag
 * makes both entry points one-shot: after a completed split or extraction, later calls do nothing
 * until reset clears every field.
 */
package app.camera;

import logging.Logger;

import java.util.Arrays;

/**
 * NAL 单元拆分工具，解析结果保存在静态字段中。
 */
public class NalUnitParser {

    public static byte[] spsData;
    public static byte[] ppsData;
    public static byte[] vpsData;
    public static byte[] idrData;
    public static boolean parsed;

    /** 从参数集数据中拆出 SPS/PPS/IDR（H264）。 */
    public static void splitNalUnits(byte[] raw) {
        // -1 means that start code has not been found yet in this scan.
        int spsStart = -1;
        int ppsStart = -1;

        if (parsed) {
            return;
        }

        // Each section runs from its start code, included, up to the next section's start code;
        // for example SPS at 0, PPS at 12, IDR at 20 in a 50-byte array give 12, 8 and 30 bytes.
        for (int i = 0; i < raw.length; i++) {
            if (spsStart == -1 && isSpsStart(raw, i)) {
                spsStart = i;
            }

            // PPS is looked for only after an SPS start, and its index also closes the SPS
            // section.
            if (spsStart >= 0 && ppsStart == -1 && isPpsStart(raw, i)) {
                ppsStart = i;
                int spsLength = i - spsStart;
                spsData = new byte[spsLength];
                System.arraycopy(raw, spsStart, spsData, 0, spsLength);
            }

            // Without an IDR start the loop ends with parsed still false, so the next call scans
            // again and overwrites spsData and ppsData.
            if (ppsStart < 0 || !isIdrStart(raw, i)) {
                continue;
            }

            int ppsLength = i - ppsStart;
            ppsData = new byte[ppsLength];
            System.arraycopy(raw, ppsStart, ppsData, 0, ppsLength);
            idrData = new byte[raw.length - i];
            System.arraycopy(raw, i, idrData, 0, raw.length - i);
            parsed = true;
            return;
        }
    }

    /** 取首个类型为 6 的 NAL 之前的数据作为 VPS。 */
    public static boolean extractVps(byte[] raw) {
        if (parsed) {
            return false;
        }

        int boundary = -1;

        // Only the four-byte start code is matched here; a match at index 30 yields a 30-byte
        // vpsData, and a match at index 0 yields an empty array while still setting parsed.
        for (int i = 0; i < raw.length && i + 4 < raw.length; ++i) {
            if (raw[i] == 0 && raw[i + 1] == 0 && raw[i + 2] == 0 && raw[i + 3] == 1 && (raw[i + 4] & 31) == 6) {
                boundary = i;
                byte[] vpsBuffer = new byte[boundary - 0];
                System.arraycopy(raw, 0, vpsBuffer, 0, vpsBuffer.length);
                vpsData = vpsBuffer;
                parsed = true;
                Logger.log("IOTCamera", "VPS = " + Arrays.toString(vpsData));
                break;
            }
        }

        // False both when no type-6 NAL is found and when an earlier call already set parsed.
        return boundary >= 0;
    }

    public static boolean isIdrStart(byte[] data, int offset) {
        // The bounds check runs before each index is read; since a four-byte code also holds a
        // three-byte one at offset plus 1, the forward scan matches the earlier offset and keeps
        // the leading zero.
        return (offset + 3 < data.length && data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 1 && isIdrNal(data[offset + 3]))
                || (offset + 4 < data.length && data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 0 && data[offset + 3] == 1 && isIdrNal(data[offset + 4]));
    }

    public static boolean isIdrNal(byte nalHead) {
        // The low five bits of the NAL header byte give the unit type, so 0x65 and 0x25 both count
        // as IDR.
        return (nalHead & 31) == 5;
    }

    public static boolean isPpsStart(byte[] data, int offset) {
        return (offset + 3 < data.length && data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 1 && isPpsNal(data[offset + 3]))
                || (offset + 4 < data.length && data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 0 && data[offset + 3] == 1 && isPpsNal(data[offset + 4]));
    }

    public static boolean isPpsNal(byte nalHead) {
        return (nalHead & 31) == 8;
    }

    public static boolean isSpsStart(byte[] data, int offset) {
        return (offset + 3 < data.length && data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 1 && isSpsNal(data[offset + 3]))
                || (offset + 4 < data.length && data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 0 && data[offset + 3] == 1 && isSpsNal(data[offset + 4]));
    }

    public static boolean isSpsNal(byte nalHead) {
        return (nalHead & 31) == 7;
    }

    /** 重置静态解析状态，以便重新解析。 */
    public static void reset() {
        // Clears both the split and the VPS results, so either method can parse a new stream.
        spsData = null;
        ppsData = null;
        vpsData = null;
        idrData = null;
        parsed = false;
    }
}
