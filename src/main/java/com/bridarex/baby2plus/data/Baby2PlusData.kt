package com.bridarex.baby2plus.data

import com.bridarex.tencent_iot.data.BabyCameraData

/** The state of the baby camera of type 31 as its replies carry it. */
class Baby2PlusData : BabyCameraData() {
    var P2P_IP: String = ""
}
