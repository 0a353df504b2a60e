package com.bridarex.cn.aiothd.bean

import com.bridarex.baselib.bean.BaseBean

/**
 * The home page's device groups in the user's order (bind/device/group/getDeviceGroupList).
 */
class DeviceGroupBean : BaseBean() {
    val data: MutableList<DataBean>? = null

    /** One group: its id, title and the device types it holds, as "3,5,32". */
    class DataBean(val dgId: String, val deviceGroupTitle: String, val deviceType: String)
}
