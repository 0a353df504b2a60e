/*
 * A plain class rather than a data class, so there is no generated equals or copy, and both fields
 * may be null.
 */
package com.bridarex.tencent_iot.data

class RecordEnableBean(
    val Value: Int?,
    val LastUpdate: Long?
)
