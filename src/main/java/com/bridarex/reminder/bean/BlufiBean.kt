/*
 * Immutable data class carrying device type, command, SSID, password, bind key and area. Its
 * hand-written toString replaces the generated one, so printed output follows the format below and
 * not Kotlin's default.
 */
package com.bridarex.reminder.bean

data class BlufiBean(
    val deviceType: Int,
    val cmd: String,
    val ssid: String,
    val passWD: String,
    val bindKey: String,
    val area: String,
) {
    override fun toString(): String {
        return "SelsaRiaBean{" +
                "deviceType=" + deviceType +
                ", cmd='" + cmd + '\'' +
                ", ssid='" + ssid + '\'' +
                ", passWD='" + passWD + '\'' +
                ", bindKey='" + bindKey + '\'' +
                '}'
    }
}
