/*
 * Holds a cloud backup outcome: a nullable list of failed file names and a success count.
 */
package com.bridarex.cloud.data

data class CloudBackupData(
    val failureFiles: List<String>?,
    val successCount: Int,
)
