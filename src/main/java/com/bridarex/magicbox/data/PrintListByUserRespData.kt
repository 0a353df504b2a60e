/*
 * Response wrapper; its nullable data holds one page of the print list.
 */
package com.bridarex.magicbox.data

import com.bridarex.baselib.bean.BaseBean
import java.io.Serializable

data class PrintListByUserRespData(
    val data: PrintPageData?
) : BaseBean(), Serializable
