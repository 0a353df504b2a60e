/*
 * Matches PrintRemoveFavoriteListOptData field for field, except favoriteIds and printRecordIds
 * are nullable Longs rather than strings.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class PrintRemoveFavoriteOptData(
    val deletedCount: Int,
    val imageUrl: String?,
    val favoriteIds: Long?,
    val printRecordIds: Long?
) : Serializable
