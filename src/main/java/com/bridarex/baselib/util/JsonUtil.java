/*
 * Reports whether fastjson can parse a string as either a JSON object or a JSON array; null or
 * empty input returns false before any parsing.
 */
package com.bridarex.baselib.util;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.StringUtils;

/**
 * JSON工具类
 *
 * @description JSON字符串验证工具类
 */

public class JsonUtil {

    /**
     * 检查字符串是否为有效的JSON格式
     *
     * @param str 要检查的字符串
     * @return 如果字符串是有效的JSON返回true，否则返回false
     */
    public static boolean isJsonString(String str) {
        if (StringUtils.isEmpty(str)) {
            return false;
        }

        boolean isJsonObject = true;
        boolean isJsonArray = true;

        try {
            JSON.parseObject(str);
        } catch (Exception e) {
            isJsonObject = false;
        }

        try {
            JSON.parseArray(str);
        } catch (Exception e) {
            isJsonArray = false;
        }

        // Both parses always run, and success of either one is enough.
        return isJsonObject || isJsonArray;
    }
}
