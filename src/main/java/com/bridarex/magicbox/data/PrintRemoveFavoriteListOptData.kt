/*
 * Holds a deleted count plus optional image URL, favorite IDs and print record IDs, with both ID
 * fields typed as strings.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class PrintRemoveFavoriteListOptData(
    val deletedCount: Int,
    val imageUrl: String?,
    val favoriteIds: String?,
    val printRecordIds: String?
) : Serializable
