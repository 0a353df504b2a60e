/*
 * Holds a VIP service status, with its deadline and timestamp kept as strings.
 */
package com.bridarex.vip.data

data class PermissionData(
    val hasVipService: Boolean,
    val deadlineDay: String,
    val forUid: String,
    val systemTimestamp: String
)
