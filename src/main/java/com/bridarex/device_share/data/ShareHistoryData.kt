/*
 * Response model for a paged share history, where data wraps the page counters and a nullable list
 * of share records.
 */
package com.bridarex.device_share.data

import com.bridarex.baselib.bean.BaseBean

class ShareHistoryData : BaseBean() {
    var data: DataBean? = null

    /**
     * Page counters default to 0 and records to null when a value is not set.
     */
    data class DataBean(
        var total: Int = 0,
        var size: Int = 0,
        var current: Int = 0,
        var isSearchCount: Boolean = false,
        var pages: Int = 0,
        var records: List<RecordsBean>? = null
    )

    /**
     * shareTime is a Long defaulting to 0, while createTime stays a nullable string.
     */
    data class RecordsBean(
        var shareId: String? = null,        // 分享记录id
        var userId: String? = null,         // 该分享关联的用户id
        var deviceName: String? = null,      // 设备名称
        var account: String? = null,         // 设备对应account
        var logoUrl: String? = null,         // logo地址
        var deviceType: String? = null,      // 设备型号
        var createTime: String? = null,      // 创建时间
        var shareTime: Long = 0,          // 分享时间
        var createAccount: String? = null    // 用户创建者的account
    )
}
