/*
 * Wraps one non-null PrintRemoveFavoriteOptData as the data payload of a serializable BaseBean
 * response.
 */
package com.bridarex.magicbox.data

import com.bridarex.baselib.bean.BaseBean

import java.io.Serializable

data class PrintRemoveFavoriteRespData(
    val data: PrintRemoveFavoriteOptData
) : BaseBean(), Serializable
