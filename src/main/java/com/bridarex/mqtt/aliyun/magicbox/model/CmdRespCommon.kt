/*
 * Immutable reply pairing cmd and cmd_id with an integer code, without extending BaseCmdReq.
 */
package com.bridarex.mqtt.aliyun.magicbox.model

import java.io.Serializable

data class CmdRespCommon(
    val cmd: String,
    val cmd_id: String,
    val code: Int
) : Serializable
