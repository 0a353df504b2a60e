/*
 * Response wrapper pairing a CloudBackupData payload with an is_success integer.
 */
package com.bridarex.cloud.data

data class CloudBackup(
    val data: CloudBackupData,
    val is_success: Int
)
