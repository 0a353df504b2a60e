/*
 * One page of the print list together with its total count and paging values.
 */
package com.bridarex.magicbox.data

import java.io.Serializable

data class PrintPageData(
    val total: Int,
    val pageNum: Int,
    val pageSize: Int,
    val list: List<PrintData>
) : Serializable
