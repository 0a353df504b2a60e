/*
 * Immutable reply with cmd, cmd_id and code plus string and integer device fields; data-class
 * equals, copy and toString cover them all.
 */
package com.bridarex.mqtt.aliyun.magicbox.model

import java.io.Serializable

data class CmdRespReport(
    val cmd: String,
    val cmd_id: String,
    val code: Int,
    val devid: String,
    val bat: Int,
    val dc: Int,
    val ssid: String,
    val wifi: Int,
    val ver: String,
    val ota: Int,
    val type: String,
    val hw: Int,
    val server: Int
) : Serializable
