/*
 * Device information model: a nested detail object with per-device settings and identifiers, plus
 * device state, time zone and electric value on the outer bean.
 */
package com.bridarex.reminder.bean

import com.bridarex.baselib.bean.BaseBean

class ReminderDeviceInfoBean : BaseBean() {
    /**
     * Outside code can read these but not assign them, and nothing in this class assigns them.
     * They keep their defaults (null or 0) unless set by reflection.
     */
    var reminderConfigModel: ReminderDeviceInfoBeanDetail? = null
        private set
    var deviceState: String? = null
        private set
    private var timeZone: String? = null
    var electric = 0
        private set

    class ReminderDeviceInfoBeanDetail {
        var deviceId: String? = null
        var deviceType = 0
        var playDuration = 0
        var volume = 0
        var state = 0
        var seting: String? = null
        var model: String? = null
        var ssid: String? = null
        var mac: String? = null
        var version: String? = null
        var wifiSignal: String? = null
        var wifiQuality: String? = null
        var workTime: String? = null
        var timeZone: String? = null
        var lastTime: String? = null
        var createTime: String? = null


    }

}
