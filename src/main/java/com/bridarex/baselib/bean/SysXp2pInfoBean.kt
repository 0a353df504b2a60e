/*
 * Data class holding a nullable String Value and a nullable Long LastUpdate.
 */
package com.bridarex.baselib.bean

data class SysXp2pInfoBean(val Value: String?, val LastUpdate: Long?)
