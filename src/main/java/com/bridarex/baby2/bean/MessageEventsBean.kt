/*
 * Nests a total count and a list of DataBean1 event records under a nullable data field; below
 * that level the list and event strings are non-null types starting empty, so callers iterating
 * them need no null checks.
 */
package com.bridarex.baby2.bean

import com.bridarex.baselib.bean.BaseBean

class MessageEventsBean : BaseBean() {
    var data: DataBean? = null

    class DataBean {
        var total: Int = 0
        var data: MutableList<DataBean1> = mutableListOf()

        class DataBean1 {
            var type : Int = 0
            var eventId : String = ""
            var deviceId : String = ""
            var eventName : String = ""
            var secretEventName : String = ""
            var eventTime : String = ""
            var eventType : String = ""
            var faceId : String = ""
        }
    }
}
