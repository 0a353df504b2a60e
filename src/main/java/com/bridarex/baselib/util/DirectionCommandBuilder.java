/*
 * Builds a direction command string: a fixed prefix, then a direction word chosen from direction,
 * reverse and whether deviceType is in a fixed set of types, then, for that set, a comma and
 * speed.
 */
package com.bridarex.baselib.util;

import android.text.TextUtils;

/**
 * 指令下发辅助类，负责生成方向指令字符串。
 *
 */
public class DirectionCommandBuilder {

    /**
     * 根据设备类型与方向，生成最终下发指令。
     *
     * @param deviceType 设备类型
     * @param direction  方向标识（上下左右）
     * @param speed      附加参数，仅特定设备类型时追加在逗号后
     * @param reverse    倒向标记
     * @return 指令字符串
     */
    public static String buildDirectionCommand(String deviceType, String direction, String speed, String reverse) {
        // An empty or null reverse counts as not reversed; any value other than "0" counts as
        // reversed.
        if (TextUtils.isEmpty(reverse)) reverse = "0";

        StringBuilder command = new StringBuilder("UYTKZ,");
        // An empty direction returns only the prefix, with no speed even for the listed types.
        if (TextUtils.isEmpty(direction)) {
            return command.toString();
        }

        // For these types reverse never changes the word: UP stays UP, DOWN stays DOWN, and
        // LEFT/RIGHT are written in full.
        boolean isMotorized = (String.valueOf(5).equals(deviceType)
                || String.valueOf(32).equals(deviceType)
                || String.valueOf(9).equals(deviceType)
                || String.valueOf(30).equals(deviceType)
                || String.valueOf(34).equals(deviceType)
                || String.valueOf(31).equals(deviceType)
                || String.valueOf(33).equals(deviceType)
                || String.valueOf(37).equals(deviceType));

        // An unknown direction appends nothing here, but listed types still get the speed, e.g.
        // "X" for type "5" with speed "3" gives "UYTKZ,,3".
        switch (direction) {
            case "UP":
                if ("0".equals(reverse)) {
                    command.append("UP");
                } else {
                    command.append(isMotorized ? "UP" : "DOWN");
                }
                break;
            case "DOWN":
                if ("0".equals(reverse)) {
                    command.append("DOWN");
                } else {
                    command.append(isMotorized ? "DOWN" : "UP");
                }
                break;
            case "LEFT":
                // Other types use L/R, swapped when reversed; e.g. RIGHT with reverse "1" gives
                // "UYTKZ,L".
                if (isMotorized) {
                    command.append("LEFT");
                } else {
                    command.append("0".equals(reverse) ? "L" : "R");
                }
                break;
            case "RIGHT":
                if (isMotorized) {
                    command.append("RIGHT");
                } else {
                    command.append("0".equals(reverse) ? "R" : "L");
                }
                break;
        }

        if (isMotorized) {
            command.append(',').append(speed);
        }

        return command.toString();
    }
}
