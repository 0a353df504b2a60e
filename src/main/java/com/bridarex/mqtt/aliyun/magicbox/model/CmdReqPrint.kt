/*
 * Request model holding cmd, cmd_id and id as mutable strings, extending BaseCmdReq.
 */
package com.bridarex.mqtt.aliyun.magicbox.model

import cmd.BaseCmdReq
import java.io.Serializable

data class CmdReqPrint(
    var cmd: String,
    var cmd_id: String,
    var id: String
) : BaseCmdReq(), Serializable
