/*
 * Each check returns true only when the value lies within its closed interval, both ends included;
 * NaN fails every check.
 */
package com.bridarex.baselib.util;

/**
 * 生命体征范围验证工具类
 */
public class VitalRangeCheck {

    public static boolean isValidBodyTemperature(float value) {
        return value >= 35.0f && value <= 42.0f;
    }
    
    public static boolean isValidPercentage(float value) {
        return value >= 0.0f && value <= 100.0f;
    }
    
    public static boolean isValidAmbientTemperature(float value) {
        return value >= -20.0f && value <= 55.0f;
    }
}
