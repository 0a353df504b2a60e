package com.bridarex.time_diary.data

class ObmeTixVideoHistoryBean {
    var is_success = 0
    var data: List<DataBean>? = null

    /**
     * Unlike ObmeTixBean, status and warmId here are non-null numbers, so an unset value reads
     * as 0.
     */
    class DataBean {
        var userId: String? = null
        var uploadTime: String? = null
        var type = 0
        var status = 0

        var createTime: String? = null
        var createId: String? = null
        var video: String? = null
        var cover: String? = null

        var warmId: Long = 0
    }
}
