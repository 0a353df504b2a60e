/*
 * Pairs optional xp2p info with an optional recording-enable setting.
 */
package com.bridarex.baselib.bean

data class Xp2pInfoBean(
    val _sys_xp2p_info: SysXp2pInfoBean?,
    val record_enable: RecordEnableBean?
)
