/*
 * Pairs a list of strings with an integer success flag named is_success.
 */
package com.bridarex.cloud.data

data class CloudCheckData(
val `data`: List<String>,
val is_success: Int
)
