/*
 * Holds a parsed response that lists message events, with a total count and a list of event
 * entries.
 */
package com.bridarex.device.bean

import com.bridarex.baselib.bean.BaseBean
import java.util.ArrayList

class MessageEventsBean : BaseBean() {

    /**
     * Stays null unless the parsed response supplies a data object.
     */
    var data: DataBean? = null

    class DataBean {

        var total: Int = 0
        var data: List<DataBean1> = ArrayList()

        class DataBean1 {

            var type: Int = 0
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
