/*
 * Mutable holder for an is_success code and a nullable list of DataBean entries, each with
 * nullable string fields and an integer type.
 */
package com.bridarex.time_diary.data

class ObmeTixBean {
    var is_success = 0
    var data: List<DataBean>? = null

    class DataBean {
        var userId: String? = null
        var createId: String? = null
        var createTime: String? = null
        var uploadTime: String? = null
        var status: String? = null
        /**
         * Unset, this reads as 0, not null.
         */
        var type = 0
        var video: String? = null
        var pic: String? = null

        var cover: String? = null
        var cachePath: String? = null

        var warmId: String? = null
        var warmPicId: String? = null
    }
}
