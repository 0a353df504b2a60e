/*
 * Request model holding only cmd and cmd_id, extending BaseCmdReq and Serializable.
 */
package com.bridarex.mqtt.aliyun.magicbox.model

import cmd.BaseCmdReq
import java.io.Serializable

data class CmdReqReport(
    var cmd: String,
    var cmd_id: String
) : BaseCmdReq(), Serializable
