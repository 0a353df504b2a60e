/*
 * One access record entry with a creation time, a phone and nullable remarks.
 */
package com.bridarex.device.data

data class AccessRecordDetail(
    val createTime: String,
    val phone: String,
    val remarks: String?
)
