/*
 * Wraps one non-null PrintRemoveFavoriteListOptData as the data payload of a serializable BaseBean
 * response.
 */
package com.bridarex.magicbox.data

import com.bridarex.baselib.bean.BaseBean

import java.io.Serializable

data class PrintRemoveFavoriteListRespData(
    val data: PrintRemoveFavoriteListOptData
) : BaseBean(), Serializable
