/*
 * Flattens any object into a one-level string map by turning it into a Gson tree and making each
 * top-level value a string.
 */
@file:JvmName("BaseReqDataKt")

package com.bridarex.baselib.bean

import com.google.gson.Gson
import com.google.gson.JsonElement

/**
 * 把对象转成 Map<String, String>
 * 这里会返回“flat(一级) map”
 */
fun <T : Any> T.reqDataToMapString(): Map<String, String> {
    val gson = Gson()
    val jsonElement: JsonElement = gson.toJsonTree(this)

    // A receiver that is not serialized as a JSON object, such as a String, gives an empty map.
    if (!jsonElement.isJsonObject) {
        return emptyMap()
    }

    return jsonElement.asJsonObject
        .entrySet()
        .associate { (key, value) ->
            key to when {
                // Strings are taken without quotes, and nested values become JSON text:
                // {"a":"x","b":1,"c":[2]} gives a=x, b=1, c=[2].
                value.isJsonNull -> "null"
                value.isJsonPrimitive -> {
                    val p = value.asJsonPrimitive
                    if (p.isString) p.asString else p.toString()
                }
                else -> value.toString()
            }
        }
}
