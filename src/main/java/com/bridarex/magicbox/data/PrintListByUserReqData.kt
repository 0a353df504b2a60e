/*
 * Request filters for a user's print list; each filter is nullable and defaults to null, while
 * paging defaults to page 1 of 10.
 */
package com.bridarex.magicbox.data

import com.bridarex.baselib.bean.BaseReqData
import java.io.Serializable

data class PrintListByUserReqData(
    var userId: String? = null,
    var deviceId: String? = null,
    var createTime: String? = null,
    var userQuery: String? = null,
    var imageType: Int? = null,
    var pageNum: Int = 1,  // 页码
    var pageSize: Int = 10  // 每页条数
) : BaseReqData(), Serializable
