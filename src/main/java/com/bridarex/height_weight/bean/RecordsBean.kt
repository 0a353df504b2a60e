/*
 * Response with a mutable list of upload records; unlike LastRecordByBabyBean, weight and height
 * here are doubles defaulting to 0.0.
 */
package com.bridarex.height_weight.bean

import com.bridarex.baselib.bean.BaseBean

class RecordsBean : BaseBean() {

    var data: MutableList<DataBean>? = null

    class DataBean {
        var uploadTime: String? = null
        var deviceId: String? = null
        var hid: String? = null
        var wid: String? = null
        var babyWeight = 0.0
        var babyHeight = 0.0

    }
}
