/*
 * Wraps a list of PrintRecordFavoriteData as the non-null data payload of a serializable BaseBean
 * response.
 */
package com.bridarex.magicbox.data

import com.bridarex.baselib.bean.BaseBean

import java.io.Serializable

data class PrintRecordFavoriteListRespData(
    val data: List<PrintRecordFavoriteData>
) : BaseBean(), Serializable
