/*
 * Mutable ring and LED settings model; numeric fields default to 0 and strings to empty.
 */
package com.bridarex.reminder.bean

import com.bridarex.baselib.bean.BaseBean

class ReminderRingBean : BaseBean() {
    var musicNum = 0

    var state = 0

    var ledState = 0

    var everBright = 0
    var ledColour = ""
    var eventType = ""
}
