/*
 * Groups two optional property beans; either may be null, so callers must check each before
 * reading it.
 */
package com.bridarex.tencent_iot.data

data class Data(
    val _sys_xp2p_info: SysXp2pInfoBean?,
    val record_enable: RecordEnableBean?
)
