/*
 * Response holding a baby's latest measurement record. Every value is a nullable string, except
 * isAlert, an integer that defaults to 0.
 */
package com.bridarex.height_weight.bean

import com.bridarex.baselib.bean.BaseBean

class LastRecordByBabyBean : BaseBean() {

    var data: DataBean? = null

    class DataBean {

        var uploadTime: String? = null
        var deviceId: String? = null
        var hid: String? = null
        var babyId: String? = null
        var babyWeight: String? = null
        var babyHeight: String? = null
        var time: String? = null
        var isAlert = 0
    }
}
