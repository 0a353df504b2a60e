/*
 * Response wrapper whose data field holds a device info bean, and is null until assigned.
 */
package com.bridarex.reminder.bean

import com.bridarex.baselib.bean.BaseBean

class ReminderDeviceInfoResBean : BaseBean() {
    @JvmField
    var data: ReminderDeviceInfoBean? = null
}
