/*
 * Nests a paged list of message events in three levels: the outer data, a DataBean with a total
 * count and the event list, and DataBean1 entries; defaults are non-null empty values so readers
 * need no null checks below DataBean.
 */
package com.bridarex.baby2plus.bean

import com.bridarex.baselib.bean.BaseBean

class MessageEventsBean:BaseBean(){
    var data: DataBean? = null

    class DataBean {
        /**
         * A plain count held beside the list; nothing here ties it to data.size.
         */
        var total = 0
        /**
         * Starts as an empty mutable list, never null, so callers can add entries or iterate
         * without a check.
         */
        var data: MutableList<DataBean1> = ArrayList()

        class DataBean1 {
            // Unlike the documented string fields below, this is an Int defaulting to 0.
            var type=0

            /**
             * eventId : 事件ID
             * deviceId : 设备ID
             * eventName : 事件名字
             * secretEventName : 事件加密名字
             * eventTime : 事件时间
             * eventType : 事件类型
             * faceId : 人脸ID
             */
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
