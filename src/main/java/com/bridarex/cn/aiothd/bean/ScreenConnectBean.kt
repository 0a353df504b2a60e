package com.bridarex.cn.aiothd.bean

import com.bridarex.baselib.bean.BaseBean

/** The baby screen's answer to a ScreenBindBean: state "1" once it has taken the Wi-Fi, and its id. */
class ScreenConnectBean : BaseBean() {
    var state: String? = null
    var deviceID: String = ""
}
