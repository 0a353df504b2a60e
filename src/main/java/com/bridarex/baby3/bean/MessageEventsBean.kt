/*
 * Nests a page of events: data holds a total count and a list of DataBean1 records whose fields
 * default to 0 or empty strings.
 */
package com.bridarex.baby3.bean

import com.bridarex.baselib.bean.BaseBean

/**
 * 消息事件
 * @packageName com.bridarex.baby3.bean
 */
class MessageEventsBean :BaseBean(){
    var data: DataBean? = null

    class DataBean {
        var total:Int=0
        /**
         * Starts as an empty list rather than null, so callers can iterate without a null check.
         */
        var data: MutableList<DataBean1> = mutableListOf()

        class DataBean1{
            var type: Int=0
            var eventId: String = ""
            var deviceId: String = ""
            var eventName: String = ""
            var secretEventName: String = ""
            var eventTime: String  = ""
            var eventType: String = ""
            var faceId: String = ""
        }
    }


}
