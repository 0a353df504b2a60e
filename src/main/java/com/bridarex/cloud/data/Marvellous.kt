/*
 * Wraps a single MarvellousData value together with an integer is_success field.
 */
package com.bridarex.cloud.data

data class Marvellous(
    val data: MarvellousData,
    val is_success: Int
)
