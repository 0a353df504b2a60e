/*
 * Request model holding cmd, cmd_id, ota_url and hw as mutable strings, extending BaseCmdReq.
 */
package com.bridarex.mqtt.aliyun.magicbox.model

import cmd.BaseCmdReq
import java.io.Serializable

data class CmdReqOta(
    var cmd: String,
    var cmd_id: String,
    var ota_url:String,
    var hw:String
) : BaseCmdReq(), Serializable
