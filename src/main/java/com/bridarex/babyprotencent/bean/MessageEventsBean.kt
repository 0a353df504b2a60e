/*
 * Model for a paged event list. data holds a total count and a mutable list of event records, each
 * with a numeric type and string ids, names, time and event type that start out as zero or empty.
 */
package com.bridarex.babyprotencent.bean

import com.bridarex.baselib.bean.BaseBean

class MessageEventsBean : BaseBean() {

    var data: DataBean? = null

    class DataBean {

        var total = 0

        var data: MutableList<DataBean1> = ArrayList()

        class DataBean1 {
            var type = 0
            var eventId = ""
            var deviceId = ""
            var eventName = ""
            var secretEventName = ""
            var eventTime = ""
            var eventType = ""
            var faceId = ""
        }
    }
}
