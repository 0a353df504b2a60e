/*
 * Same fields as CmdReqReport, but data-class equality keeps the two types apart.
 */
package com.bridarex.mqtt.aliyun.magicbox.model

import cmd.BaseCmdReq
import java.io.Serializable

data class CmdReqUnbind(
    var cmd: String,
    var cmd_id: String
) : BaseCmdReq(), Serializable
