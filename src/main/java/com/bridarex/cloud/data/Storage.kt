/*
 * Wraps a StorageData payload with a success flag.
 */
package com.bridarex.cloud.data

/**
 * is_success is an Int, so callers compare its value.
 */
data class Storage(
    val `data`: StorageData,
    val is_success: Int
)
