/*
 * Access record response with a success flag and a nullable list of record details.
 */
package com.bridarex.device.data

data class AccessRecord(
    val is_success: Int,
    val data: List<AccessRecordDetail>?
)
