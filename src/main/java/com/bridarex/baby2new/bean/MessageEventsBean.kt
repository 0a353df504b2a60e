/*
 * Nests a total count and a list of DataBean1 events; the list and string fields default to empty
 * rather than null, while data itself may be null.
 */
package com.bridarex.baby2new.bean

import com.bridarex.baselib.bean.BaseBean

class MessageEventsBean : BaseBean() {
    var data: DataBean? = null

    class DataBean {

        var total = 0
        var data: MutableList<DataBean1> = mutableListOf()

        class DataBean1 {

            var type = 0
            var eventId: String = ""
            var deviceId: String = ""
            var eventName: String = ""
            var secretEventName: String = ""
            var eventTime: String = ""
            var eventType: String = ""
            var faceId: String = ""
        }
    }
}
